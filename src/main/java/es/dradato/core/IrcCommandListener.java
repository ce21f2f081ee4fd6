package es.dradato.core;

/**
 * One callback per chat action. ChatReceiver (broadcasts from TabsActivity, UsersActivity and
 * BlockListAdapter) and MessageAdapter (taps on message rows) call these; ChatActivity does the work.
 */
public interface IrcCommandListener {
	void onUnfavorite(String nick);
	void onQueryAccepted(String nick);
	void onNames(String[] nickList);
	void onHidden(String nick);
	void onFavorite(String nick);
	void onReply(String nick);
	void onSelectTab(int index);
	void onQueryDenied(String nick);
	void onUserDetails(String nick, String login);
	void onSendMessage(String target, String text);
	void onUnblock(String host, String nick);
	void onPart(String chan);
	void onMessageLongClick(String sender, String text, boolean copyLong);
	void onBlock(String host, String nick);
	void onQuery(String nick, String host, int rank);
}
