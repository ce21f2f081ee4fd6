/*
 * Receives server events decoded by ServerBroadcastReceiver, one method per broadcast action, each
 * given the value or pair of values it carried.
 */
package es.dradato.core;

public interface ServerEventListener {
	void onMessage(String message);
	void onPrivateMessage(String message);
	void onWelcome(String server);
	void onChannelsList(boolean closed);
	void onBanned(String chan);
	void onKicked(String chan, String fromNick);
	void onDisconnected(String reason);
	void onReconnect(boolean closed);
	void onStatusChanged(boolean connected);
	void onMentions(int count);
}
