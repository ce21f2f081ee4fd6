package es.dradato.core;

/**
 * Conversation callbacks: one to close (selecting the tab before it or not), a new message in one,
 * and a new one.
 */
public interface ChannelListener {
	void closeConversation(String name, boolean selectPrevious);
	void onNewMessage(String name);
	void onNewConversation(String name);
}
