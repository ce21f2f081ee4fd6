package es.dradato.core;

import es.dradato.Chatsi;
import es.dradato.model.Conversation;

/**
 * Callbacks exposing the Chatsi instance and reporting channel, topic, chat and count changes.
 */
public interface ChatsiCallbacks {
	Chatsi getChatsi();
	void onChannelUpdate(String field, String value);
	void onTopic(String topic);
	void onChatChanged(Conversation newChat);
	void setCount(int count);
}
