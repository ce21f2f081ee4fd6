package es.dradato.core;

import es.dradato.model.ChatMessage;

/**
 * Actions that the account fragments ask of their host activity.
 */
public interface ChatEventListener {
	void showAccountMenu();
	void createProfile(ChatMessage profile);
	void saveProfile(ChatMessage profile);
	void login(String nick, String password);
	void changePassword(String newPassword, String confirmPassword);
	void deleteAccount();
	void deletePhoto();
	void changeStatus(boolean enabled);
	void choosePhoto();
}
