/*
 * Shows a conversation's messages in a RecyclerView, using two row kinds chosen by each message's
 * view type: formatted message text, and a request row with accept and cancel buttons. Taps and
 * long taps on the text, and presses of the request buttons, go to the hosting activity through
 * IrcCommandListener. The constructor takes that listener from the activity when the activity
 * implements it. The text colour is chosen once from the theme at construction, while the font and
 * emoji sizes are read from preferences on every bind.
 */
package es.dradato.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.vanniktech.emoji.EmojiTextView;

import es.dradato.R;
import es.dradato.core.ChatListView;
import es.dradato.core.IrcCommandListener;
import es.dradato.model.Conversation;
import es.dradato.model.Message;
import es.dradato.preferences.Preferences;
import es.dradato.ui.TextFormatter;

import java.util.ArrayList;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private final Activity activity;
	private final RecyclerView recycler;
	/**
	 * Fixed at construction, so a later theme change shows only in adapters built after it.
	 */
	private int textColor;
	private Preferences settings;
	private final ArrayList<Message> messages;
	/**
	 * Stays null when the activity does not implement IrcCommandListener, because the failed cast
	 * is caught.
	 */
	private IrcCommandListener listener;
	/**
	 * These values must match what Message.getViewType returns, because onCreateViewHolder builds
	 * holders only for these two.
	 */
	private static final int MESSAGE = 0;
	private static final int REQUEST = 1;

	static class RequestHolder extends RecyclerView.ViewHolder {
		Button acceptButton;
		Button cancelButton;

		RequestHolder(View view) {
			super(view);
			this.acceptButton = (Button) view.findViewById(R.id.request_accept);
			this.cancelButton = (Button) view.findViewById(R.id.request_cancel);
		}
	}

	static class MessageHolder extends RecyclerView.ViewHolder {
		EmojiTextView text;

		MessageHolder(View view) {
			super(view);
			this.text = (EmojiTextView) view.findViewById(R.id.item_message);
		}
	}

	public MessageAdapter(Activity activity, RecyclerView recycler, Conversation conversation) {
		this.activity = activity;
		this.recycler = recycler;
		this.messages = conversation.getMessages();
		this.settings = new Preferences(activity);
		this.textColor = !this.settings.isDarkTheme() ? activity.getResources().getColor(R.color.colorText2) : activity.getResources().getColor(R.color.colorTextDark2);
		try {
			this.listener = (IrcCommandListener) activity;
		} catch (ClassCastException e) {

		}
	}

	public void clearMessages() {
		this.messages.clear();
		notifyDataSetChanged();
	}

	/**
	 * Scrolls to the last message only if ChatListView reports the list at its bottom, so a reader
	 * looking at older lines is not moved.
	 */
	public void refreshAndScrollToEnd() {
		notifyDataSetChanged();
		if (ChatListView.isAtBottom()) {
			recycler.scrollToPosition(this.messages.size() - 1);
		}
	}

	public Message getMessage(int position) {
		// An index equal to or past the size, an index of -1, or a null entry yields a new
		// placeholder message with the text "Error" instead of throwing.
		return (position < this.messages.size() && position != -1 && this.messages.get(position) != null) ? this.messages.get(position) : new Message(null, "Error", null, 1);
	}

	@Override
	public int getItemCount() {
		return this.messages.size();
	}

	@Override
	public long getItemId(int i) {
		return 0L;
	}

	@Override
	public int getItemViewType(int position) {
		return getMessage(position).getViewType();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final Message message = getMessage(position);
		switch (holder.getItemViewType()) {
			case MESSAGE:
				MessageHolder messageHolder = (MessageHolder) holder;
				messageHolder.text.setLinksClickable(false);
				// The size is 80% of the stored font size, so a setting of 20 gives 16sp.
				messageHolder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) (this.settings.getFontSize() * 0.8d));
				// The emoji size setting is in sp as well.
				messageHolder.text.setEmojiSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this.settings.getEmojiSize(), this.activity.getResources().getDisplayMetrics()));
				messageHolder.text.setTextColor(this.textColor);
				messageHolder.text.setTypeface(Typeface.SANS_SERIF);
				messageHolder.text.setText(message.getFormattedText(this.activity));
				messageHolder.text.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String name;
						if (message.getType() == 0) {
							listener.onUserDetails(message.getSender(), message.getTarget());
						} else if (message.getType() == 2) {
							// Type 2 text starts with the nick, so "alice joined" opens the
							// details for "alice".
							name = message.getText().trim().split(" ", 2)[0];
							listener.onUserDetails(name, message.getTarget());
						} else if (message.getType() == 3) {
							// The nick is the part before the first ':'
							name = message.getText().trim().split(":", 2)[0].trim();
							// For "bob: hi there" this passes "bob".
							listener.onHidden(name);
						}
					}
				});
				messageHolder.text.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Only types 0 and 3 consume the long click. Any other type returns false,
						// so the view's default handling runs.
						if (message.getType() == 0) {
							listener.onMessageLongClick(message.getSender(), TextFormatter.stripFormatting(message.getText()), settings.isCopyLong());
							return true;
						} else if (message.getType() != 3) {
							return false;
						} else {
							// Splits at the first ':' only, so later colons stay in the text:
							// "bob: a:b" gives the user "bob" and the text "a:b".
							String[] words = message.getText().trim().split(":", 2);
							String user = words[0].trim();
							String text = words[1].trim();
							listener.onMessageLongClick(user, TextFormatter.stripFormatting(text), settings.isCopyLong());
							return true;
						}
					}
				});
				return;
			case REQUEST:
				final RequestHolder requestHolder = (RequestHolder) holder;
				requestHolder.acceptButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The request row is taken out of the list and the view refreshed before
						// the listener is told the query was accepted.
						messages.remove(message);
						notifyDataSetChanged();
						listener.onQueryAccepted(message.getSender());
					}
				});
				requestHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Denying only informs the listener, and the request row stays in the
						// list.
						listener.onQueryDenied(message.getSender());
					}
				});
				return;
			default:
		}
	}

	@Override
	@SuppressLint("InflateParams")
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		RecyclerView.ViewHolder viewHolder = null;
		LayoutInflater inflater = LayoutInflater.from(this.activity);
		View v;
		switch (viewType) {
			case REQUEST:
				v = inflater.inflate(R.layout.item_chat_request, viewGroup, false);
				viewHolder = new RequestHolder(v);
				break;
			case MESSAGE:
				v = inflater.inflate(R.layout.item_chat_message,  viewGroup, false);
				viewHolder = new MessageHolder(v);
				break;
		}
		return viewHolder;
	}
}
