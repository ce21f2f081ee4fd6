package es.dradato.core;

/**
 * One callback per kind of server command. onLatency passes the delay in seconds, as an int.
 */
public interface IrcCommandListener {
	void onMotd(String motd);
	void onInvite(String chan);
	void onNames(String[] nickList);
	void onNotice(String nickSource);
	void onPing(String ping);
	void onError(String message);
	void onNumeric(int code);
	void onAway(String sourceNick);
	void onAction(String chan, String message);
	void onNickChange(String oldNick, String newNick);
	void onQuit(String sourceNick, String reason);
	void onPart(String chan);
	void onJoin(String chan, String sourceNick, boolean isMyUser);
	void onUserInfo(String nick, String info);
	void onLatency(String nick, String server, int seconds);
}
