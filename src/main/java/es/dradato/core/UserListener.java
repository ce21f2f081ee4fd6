package es.dradato.core;

/**
 * Notified with the ChatsiUser that joined or left.
 */
public interface UserListener {
	void onUserLeft(ChatsiUser userLeft);
	void onUserJoined(ChatsiUser joinedUser);
}
