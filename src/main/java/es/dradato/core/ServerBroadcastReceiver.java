/*
 * Carries server events as broadcasts. Static helpers build Intents holding one or two values
 * under fixed extra keys, and onReceive maps each known action back onto a ServerEventListener
 * call. Sender and receiver must agree on the action strings and keys; an action not listed in
 * onReceive is dropped.
 */
package es.dradato.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ServerBroadcastReceiver extends BroadcastReceiver {

	private final ServerEventListener listener;

	public ServerBroadcastReceiver(ServerEventListener serverEventListener) {
		listener = serverEventListener;
	}

	/**
	 * Each builder creates an Intent for the given action with one or two extras. This one,
	 * buildBoolExtraIntent and buildFlagIntent all write broadcast.server.boolean, and the
	 * single-string builders all write broadcast.server.string.one, so each group differs only in
	 * name.
	 */
	public static Intent buildBoolIntent(String action, boolean value){
		final Intent intent = new Intent(action);
		intent.putExtra("broadcast.server.boolean", value);
		return intent;
	}

	public static Intent buildBoolExtraIntent(String action, boolean value){
		final Intent intent = new Intent(action);
		intent.putExtra("broadcast.server.boolean", value);
		return intent;
	}

	public static Intent buildStringIntent(String action, String value){
		final Intent intent = new Intent(action);
		intent.putExtra("broadcast.server.string.one", value);
		return intent;
	}

	public static Intent buildFlagIntent(String action, boolean value){
		final Intent intent = new Intent(action);
		intent.putExtra("broadcast.server.boolean", value);
		return intent;
	}

	public static Intent buildNamedIntent(String action, String name){
		final Intent intent = new Intent(action);
		intent.putExtra("broadcast.server.string.one", name);
		return intent;
	}

	/**
	 * The two strings go under string.one and string.two. For broadcast.server.kicked, onReceive
	 * reads them in that order as the channel and the kicking nick.
	 */
	public static Intent buildDualStringIntent(String action, String value1, String value2){
		final Intent intent = new Intent(action);
		intent.putExtra("broadcast.server.string.one", value1);
		intent.putExtra("broadcast.server.string.two", value2);
		return intent;
	}

	public static Intent buildTextIntent(String action, String message){
		final Intent intent = new Intent(action);
		intent.putExtra("broadcast.server.string.one", message);
		return intent;
	}

	/**
	 * Read back by onReceive for broadcast.server.mentions.
	 */
	public static Intent buildIntegerIntent(String action, int value){
		final Intent intent = new Intent(action);
		intent.putExtra("broadcast.server.integer", value);
		return intent;
	}

	public static Intent buildLabelIntent(String action, String channel){
		final Intent intent = new Intent(action);
		intent.putExtra("broadcast.server.string.one", channel);
		return intent;
	}

	public static Intent buildValueIntent(String action, String notice){
		final Intent intent = new Intent(action);
		intent.putExtra("broadcast.server.string.one", notice);
		return intent;
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onReceive(Context context, Intent intent) {
		// An intent without an action or extras is ignored, so every event must carry at least one
		// extra; each builder here adds one.
		if (intent == null) return;
		if (intent.getAction() == null) return;
		if (intent.getExtras() == null) return;
		final String action = intent.getAction();
		final Bundle extras = intent.getExtras();
		// Actions are compared in turn, and the first match calls the listener. A missing extra is
		// not an error: Bundle returns 0, false or null for an int, boolean or string.
		// broadcast.server.glined goes to onDisconnected, with its string as the reason.
		if (action.equals("broadcast.server.mentions"))
			this.listener.onMentions(extras.getInt("broadcast.server.integer"));
		else if (action.equals("broadcast.server.message"))
			this.listener.onMessage(extras.getString("broadcast.server.string.one"));
		else if (action.equals("broadcast.server.pv.mje"))
			this.listener.onPrivateMessage(extras.getString("broadcast.server.string.one"));
		else if (action.equals("broadcast.server.welcome"))
			this.listener.onWelcome(extras.getString("broadcast.server.string.one"));
		else if (action.equals("broadcast.server.channels"))
			this.listener.onChannelsList(extras.getBoolean("broadcast.server.boolean"));
		else if (action.equals("broadcast.server.banned"))
			this.listener.onBanned(extras.getString("broadcast.server.string.one"));
		else if (action.equals("broadcast.server.kicked"))
			this.listener.onKicked(extras.getString("broadcast.server.string.one"),
					extras.getString("broadcast.server.string.two"));
		else if (action.equals("broadcast.server.glined"))
			this.listener.onDisconnected(extras.getString("broadcast.server.string.one"));
		else if (action.equals("broadcast.server.reconnect"))
			this.listener.onReconnect(extras.getBoolean("broadcast.server.boolean"));
		else if (action.equals("broadcast.server.connect"))
			this.listener.onStatusChanged(extras.getBoolean("broadcast.server.boolean"));
	}
}
