/*
 * Builds the scrolling view for one Conversation. A RecyclerView, inflated from a layout when
 * possible, gets a MessageAdapter, a vertical layout manager that stacks from the end, and a small
 * bottom gap under each item. A scroll listener keeps a static flag telling whether the list sits
 * at its end, and isAtBottom returns that flag.
 */
package es.dradato.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.dradato.R;
import es.dradato.adapter.MessageAdapter;
import es.dradato.model.Conversation;

/**
 * Holds the controls that displays a chat.
 */
public class ChatListView {

    /**
     * Static, so one flag is shared by every ChatListView and the list scrolled last decides its
     * value. It starts true.
     */
    public static boolean atBottom = true;

    public Conversation chat;
    public MessageAdapter adapter;
    public RecyclerView list;
    private LinearLayoutManager layoutManager;

    @SuppressLint("WrongConstant")
    public ChatListView(Activity activity, Conversation chat) {
        this.chat = chat;
        this.list = createListView(activity);
        this.adapter = new MessageAdapter(activity, list, chat);
        this.layoutManager = new LinearLayoutManager(activity, LinearLayout.VERTICAL, false);
        // Stacking from the end makes a short conversation fill from the bottom edge instead of
        // the top.
        this.layoutManager.setStackFromEnd(true);
        ItemSpacing itemDecoration = new ItemSpacing(3);
        this.list.setLayoutManager(this.layoutManager);
        this.list.setVerticalScrollBarEnabled(true);
        this.list.addItemDecoration(itemDecoration);
        this.list.setAdapter(this.adapter);
        this.list.setHasFixedSize(true);

        // Tracks whether the list is scrolled to its end
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);

                // canScrollVertically(1) is true while content remains below, so the flag turns
                // false; once nothing is left below, it turns true again. The inner checks only
                // skip writing a value the flag already has.
                if(list.canScrollVertically(1))
                {
                    if(atBottom) {
                        atBottom = false;
                    }
                } else {
                    if(!atBottom) {
                        atBottom = true;
                    }
                }
            }});
    }

    @SuppressLint("InflateParams")
    private RecyclerView createListView(Context context) {
        RecyclerView chatList;
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            View dummy = inflater.inflate(R.layout.item_chat_list, null);
            chatList = dummy.findViewById(R.id.chat_list);
        } catch (Exception ex) {
            chatList = new RecyclerView(context);
        }
        return chatList;
    }

    public static boolean isAtBottom() {
        return atBottom;
    }

    public MessageAdapter getAdapter() {
        return this.adapter;
    }

    public Conversation getChat() {
        return this.chat;
    }

    public RecyclerView getList() {
        return this.list;
    }

    /**
     * Gives every item a bottom offset of the given size in pixels; the constructor passes 3.
     */
    public class ItemSpacing extends RecyclerView.ItemDecoration {
        private final int bottomSpacing;

        ItemSpacing(int size) {
            this.bottomSpacing = size;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = this.bottomSpacing;
        }
    }
}
