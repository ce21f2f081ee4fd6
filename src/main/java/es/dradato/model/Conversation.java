/*
 * Holds one chat tab: its fixed name and type, a message list shared with the adapter, and a
 * mutable state, mention count and topic. Room, Builder and StatusChatItem fix the type as 1, 2 or
 * 3. Only Builder overrides getHost and getRank, so the other tabs return null and 0. Message
 * changes lock on the list itself, while the mention counter locks on the Conversation, which is a
 * separate monitor.
 */
package es.dradato.model;

import java.util.ArrayList;

/**
 * One chat tab and its messages. The type tells the kind (1 = channel, 2 = private, 3 = status);
 * the state tells how the tab stands (1 = left, 2 = visible, 3 = new text, 4 = mentioned,
 * 5 = new info).
 */
public class Conversation {
	private final String name;
	private final int type;
	/**
	 * The live list the message adapter shows. The reader thread adds to it, so changes lock on it.
	 */
	private final ArrayList<Message> messages = new ArrayList<>();
	/**
	 * Starts at 0, which none of the documented states uses, until the first setState.
	 */
	private int state = 0;
	private int mentions = 0;
	private String topic;

	/**
	 * Package-private, so code outside the model package creates tabs through the three
	 * subclasses, which fix the type.
	 */
	Conversation(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	/**
	 * Account code of the other user; only private chats have one.
	 */
	public String getHost() {
		return null;
	}

	/**
	 * Rank of the other user (1 = registered); only private chats have one.
	 */
	public int getRank() {
		return 0;
	}

	public void addMessage(Message message) {
		synchronized (messages) {
			messages.add(message);
		}
	}

	/**
	 * Returns the live list, not a copy; code that iterates it while messages are being added must
	 * lock on the returned list, as the methods here do.
	 */
	public ArrayList<Message> getMessages() {
		return messages;
	}

	/**
	 * Null when the conversation has no messages.
	 */
	public Message getLastMessage() {
		// Locking keeps the emptiness check and the get on the same list size, so a concurrent
		// clear cannot make the index invalid.
		synchronized (messages) {
			return messages.isEmpty() ? null : messages.get(messages.size() - 1);
		}
	}

	public void clear() {
		synchronized (messages) {
			messages.clear();
		}
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Locks on this Conversation rather than the message list, so counting a mention and adding a
	 * message never wait on each other.
	 */
	public synchronized void incrementMentions() {
		mentions++;
	}

	public synchronized int getMentions() {
		return mentions;
	}

	public synchronized void clearMentions() {
		mentions = 0;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	/**
	 * A channel; the name keeps the '#' the server sent.
	 */
	public static class Room extends Conversation {
		public Room(String channel) {
			super(channel, 1);
		}
	}

	/**
	 * A private chat with a user, with the account code and rank taken from the user's ident.
	 */
	public static class Builder extends Conversation {
		private final String host;
		private final int rank;

		public Builder(String nick, String host, int rank) {
			super(nick, 2);
			this.host = host;
			this.rank = rank;
		}

		@Override
		public String getHost() {
			return host;
		}

		@Override
		public int getRank() {
			return rank;
		}
	}

	/**
	 * The server status tab.
	 */
	public static class StatusChatItem extends Conversation {
		public StatusChatItem(String name) {
			super(name, 3);
		}
	}
}
