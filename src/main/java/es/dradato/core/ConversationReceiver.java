/*
 * Passes a conversation name between components: createConversationIntent stores it under one
 * extra key, and onReceive routes the message, new and remove actions to the ChannelListener.
 * Intents with no action or no extras are dropped.
 */
package es.dradato.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConversationReceiver extends BroadcastReceiver {
	private final ChannelListener listener;

	public ConversationReceiver(ChannelListener listener) {
		this.listener = listener;
	}

	public static Intent createConversationIntent(final String action, final String name) {
		final Intent intent = new Intent(action);
		intent.putExtra("chat_conversation", name);
		return intent;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent.getAction() == null)
			return;

		if (intent.getExtras() == null)
			return;

		final String action = intent.getAction();
		if (action.equals("broadcast.conversation.message")) {
			// A missing name extra arrives here as null.
			listener.onNewMessage(intent.getExtras().getString("chat_conversation"));
		} else if (action.equals("broadcast.conversation.new")) {
			listener.onNewConversation(intent.getExtras().getString("chat_conversation"));
		} else if (action.equals("broadcast.conversation.remove")) {
			listener.closeConversation(intent.getExtras().getString("chat_conversation"), false);
		}
	}
}
