package es.dradato.core;

/**
 * Channel callbacks: mode changes with a status flag, typing, and whois.
 */
public interface ChannelListener {
	void onChannelMode(String fromNick, boolean status);
	void onTyping(String src);
	void onWhois(String src);
}
