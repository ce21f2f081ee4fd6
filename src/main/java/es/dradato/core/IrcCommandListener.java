package es.dradato.core;

/**
 * One callback per chat action. ChatReceiver (broadcasts from TabsActivity, UsersActivity and
 * BlockListAdapter) and MessageAdapter (taps on message rows) call these; ChatActivity does the work.
 */
public interface IrcCommandListener {
	void onUnfavorite(String nick);
	void onInvite(String chan);
	void onNames(String[] nickList);
	void onHidden(String nick);
	void onFavorite(String nick);
	void onReply(String nick);
	void onSelectTab(int index);
	void onAway(String sourceNick);
	void onUserDetails(String nick, String login);
	void onNickChange(String oldNick, String newNick);
	void onUnblock(String host, String nick);
	void onPart(String chan);
	void onJoin(String chan, String sourceNick, boolean isMyUser);
	void onBlock(String host, String nick);
	void onQuery(String nick, String host, int rank);
}
