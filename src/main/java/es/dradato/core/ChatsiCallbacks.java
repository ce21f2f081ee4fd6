package es.dradato.core;

import es.dradato.Chatsi;
import es.dradato.model.Conversation;

/**
 * Callbacks of the conversation list: the Chatsi instance, and a tab selected, long-pressed,
 * denied or closed.
 */
public interface ChatsiCallbacks {
	Chatsi getChatsi();
	void onQueryDenied(String name, String topic);
	void onTabClosed(String name);
	void onTabLongClick(Conversation conversation);
	void onTabSelected(int position);
}
