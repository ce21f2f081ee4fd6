/*
 * Carries chat commands between components as broadcasts. The static factories put strings under
 * the "one" and "two" keys and numbers under the integer key. onReceive reads those same keys
 * according to the action and calls one IrcCommandListener method, so the factory a sender uses
 * and the branch for its action must agree on which keys are filled. Intents with no action or no
 * extras at all are dropped, and unknown actions are ignored.
 */
package es.dradato.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ChatReceiver extends BroadcastReceiver {
	private final IrcCommandListener listener;

	public ChatReceiver(final IrcCommandListener listener) {
		this.listener = listener;
	}

	/**
	 * No integer is set here, so a query built with this factory reaches onQuery with rank 0, the
	 * default of Bundle.getInt.
	 */
	public static Intent createQueryIntent(final String action, final String conversation, final String channel) {
		final Intent intent = new Intent(action);
		intent.putExtra("broadcast.chat.string.one", conversation);
		intent.putExtra("broadcast.chat.string.two", channel);
		return intent;
	}

	/**
	 * Has the same layout as createSingleIntent, createNameIntent, createTextIntent,
	 * createStatusIntent and createTargetIntent: only key one is set, which is what the fav,
	 * unfav, slate, notice, remove and deny branches read.
	 */
	public static Intent createOneStringIntent(String action, String one) {
		final Intent intent = new Intent(action);
		intent.putExtra("broadcast.chat.string.one", one);
		return intent;
	}

	/**
	 * Key one comes before key two, the order in which the block and unblock branches pass them
	 * on.
	 */
	public static Intent createPairIntent(final String action, final String one, final String two) {
		final Intent intent = new Intent(action);
		intent.putExtra("broadcast.chat.string.one", one);
		intent.putExtra("broadcast.chat.string.two", two);
		return intent;
	}

	public static Intent createSingleIntent(final String action, final String channel) {
		final Intent intent = new Intent(action);
		intent.putExtra("broadcast.chat.string.one", channel);
		return intent;
	}

	public static Intent createNameIntent(final String action, final String one) {
		final Intent intent = new Intent(action);
		intent.putExtra("broadcast.chat.string.one", one);
		return intent;
	}

	public static Intent createTextIntent(final String action, final String channel) {
		final Intent intent = new Intent(action);
		intent.putExtra("broadcast.chat.string.one", channel);
		return intent;
	}

	/**
	 * Fills all three keys, as the query branch expects: name as one, host as two, rank as the
	 * integer.
	 */
	public static Intent createChatIntent(final String action, final String name, final String host, final int rank) {
		final Intent intent = new Intent(action);
		intent.putExtra("broadcast.chat.string.one", name);
		intent.putExtra("broadcast.chat.string.two", host);
		intent.putExtra("broadcast.chat.integer", rank);
		return intent;
	}

	public static Intent createStatusIntent(final String action, final String channel) {
		final Intent intent = new Intent(action);
		intent.putExtra("broadcast.chat.string.one", channel);
		return intent;
	}

	/**
	 * Sets only the integer, which the select branch passes to onSelectTab.
	 */
	public static Intent createCountIntent(final String action, final int int1) {
		final Intent intent = new Intent(action);
		intent.putExtra("broadcast.chat.integer", int1);
		return intent;
	}

	/**
	 * The send branch passes key one and then key two, so the message arrives first and the
	 * subject second.
	 */
	public static Intent createMessageIntent(final String action, final String message, final String subject) {
		final Intent intent = new Intent(action);
		intent.putExtra("broadcast.chat.string.one", message);
		intent.putExtra("broadcast.chat.string.two", subject);
		return intent;
	}

	public static Intent createTargetIntent(final String action, final String channel) {
		final Intent intent = new Intent(action);
		intent.putExtra("broadcast.chat.string.one", channel);
		return intent;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent.getAction() == null)
			return;

		if (intent.getExtras() == null)
			return;

		final String action = intent.getAction();
		final Bundle bundle = intent.getExtras();
		// A string extra that is missing arrives as null, and a missing integer arrives as 0.
		if (action.equals("broadcast.chat.query")) {
			listener.onQuery(bundle.getString("broadcast.chat.string.one"), bundle.getString("broadcast.chat.string.two"), bundle.getInt("broadcast.chat.integer"));
		} else if (action.equals("broadcast.chat.add.block")) {
			listener.onBlock(bundle.getString("broadcast.chat.string.one"), bundle.getString("broadcast.chat.string.two"));
		} else if (action.equals("broadcast.chat.del.block")) {
			listener.onUnblock(bundle.getString("broadcast.chat.string.one"), bundle.getString("broadcast.chat.string.two"));
		} else if (action.equals("broadcast.chat.add.fav")) {
			listener.onFavorite(bundle.getString("broadcast.chat.string.one"));
		} else if (action.equals("broadcast.chat.del.fav")) {
			listener.onUnfavorite(bundle.getString("broadcast.chat.string.one"));
		} else if (action.equals("broadcast.chat.slate")) {
			listener.onReply(bundle.getString("broadcast.chat.string.one"));
		} else if (action.equals("broadcast.chat.notice")) {
			listener.onHidden(bundle.getString("broadcast.chat.string.one"));
		} else if (action.equals("broadcast.chat.select")) {
			listener.onSelectTab(bundle.getInt("broadcast.chat.integer"));
		} else if (action.equals("broadcast.chat.remove")) {
			listener.onPart(bundle.getString("broadcast.chat.string.one"));
		} else if (action.equals("broadcast.chat.send")) {
			listener.onSendMessage(bundle.getString("broadcast.chat.string.one"), bundle.getString("broadcast.chat.string.two"));
		} else if (action.equals("broadcast.chat.deny")) {
			listener.onQueryDenied(bundle.getString("broadcast.chat.string.one"));
		}
	}
}
