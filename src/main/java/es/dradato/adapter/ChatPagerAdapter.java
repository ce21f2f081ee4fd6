/*
 * Drives a ViewPager of chat tabs, each tab a ChatListView that pairs a conversation with its
 * RecyclerView. The tab's RecyclerView is the page itself: instantiateItem adds it to the
 * container and returns it as the page key, and isViewFromObject matches views by identity. Adding
 * or removing a tab calls notifyDataSetChanged so the pager rebuilds its pages.
 */
package es.dradato.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import es.dradato.core.ChatListView;
import es.dradato.model.Conversation;

import java.util.LinkedList;

public class ChatPagerAdapter extends PagerAdapter {
	private LinkedList<ChatListView> tabs;
	private Activity activity;


	public ChatPagerAdapter(Activity activity) {
		this.activity = activity;
		this.tabs = new LinkedList<>();
	}

	/**
	 * Returns null instead of throwing for an index outside the list. adapterByName relies on
	 * this when the name is not found and the index is -1.
	 */
	private ChatListView tabAt(int index) {
		if (index >= 0 && index < tabs.size())
			return this.tabs.get(index);
		return null;
	}

	private MessageAdapter adapterAt(int index) {
		ChatListView tab = tabAt(index);
		return (tab != null) ? tab.getAdapter() : null;
	}

	public Conversation tabModelAt(int index) {
		ChatListView tab = tabAt(index);
		return (tab != null) ? tab.getChat() : null;
	}

	/**
	 * Matching ignores case and returns the first tab whose conversation name matches, or -1 when
	 * none does.
	 */
	public int indexOfName(String name) {
		int size = this.tabs.size();
		for (int i = 0; i < size; i++) {
			if (this.tabs.get(i).chat.getName().equalsIgnoreCase(name))
				return i;
		}
		return -1;
	}

	public MessageAdapter adapterByName(String name) {
		return adapterAt(indexOfName(name));
	}

	public void addTab(Conversation model) {
		this.tabs.add(new ChatListView(this.activity, model));
		refresh();
	}

	public void removeTab(int index) {
		// LinkedList.remove throws IndexOutOfBoundsException for an index outside the list.
		this.tabs.remove(index);
		refresh();
	}

	@Override
	public int getItemPosition(Object obj) {
		// With POSITION_NONE the pager drops the page and instantiates it again after
		// notifyDataSetChanged.
		return this.tabs.contains(obj) ? POSITION_UNCHANGED : POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		RecyclerView listView = this.tabs.get(position).getList();
		container.addView(listView);
		return listView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object obj) {
		container.removeView((View) obj);
	}

	@Override
	public String getPageTitle(int position) {
		Conversation tab = tabModelAt(position);
		if (tab != null) {
			// Conversations of type 3 or type 1 get an upper-case title, and any other type keeps
			// its name as stored. A position with no tab gives an empty title.
			if (tab.getType() == 3) {
				return tab.getName().toUpperCase();
			} else {
				return (tab.getType() == 1) ? tab.getName().toUpperCase() : tab.getName();
			}
		}
		return "";
	}

	@Override
	public int getCount() {
		return this.tabs.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

	private void refresh() {
		notifyDataSetChanged();
	}
}
