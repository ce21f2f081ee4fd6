/*
 * Immutable pair of channel name and user count, fixed at construction and only read afterwards.
 */
package es.dradato.model;

/**
 * One row of the server's channel list: the name (lowercase, without '#') and its user count.
 */
public class Channel {
	private final String name;
	private final int userCount;

	public Channel(String name, int userCount) {
		this.name = name;
		this.userCount = userCount;
	}

	public String getName() {
		return name;
	}

	public int getUserCount() {
		return userCount;
	}
}
