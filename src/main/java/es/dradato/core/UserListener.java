package es.dradato.core;

/**
 * Notified with the ChatsiUser whose row in the user list was tapped or long-pressed.
 */
public interface UserListener {
	void onUserClick(ChatsiUser user);
	void onUserLongClick(ChatsiUser user);
}
