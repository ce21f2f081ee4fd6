package es.dradato.core;

import es.dradato.model.ChatMessage;

/**
 * Callbacks for chat events, such as messages added or updated and away changes.
 */
public interface ChatEventListener {
	void onConnected();
	void onMessageAdded(ChatMessage chatMessage);
	void onMessageUpdated(ChatMessage chatMessage);
	void onUserEvent(String src, String eventText);
	void onNotice(String src, String notice);
	void onRefresh();
	void onclear();
	void onAwayChanged(boolean away);
	void onDisconnected();
}
