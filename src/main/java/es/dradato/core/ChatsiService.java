/*
 * Keeps the IRC connection and its notifications alive as a long-running service. Clients bind to
 * it for the ServiceBinder, and onStartCommand actions start or stop foreground mode or
 * acknowledge mentions. connect runs a ConnectTask whose result either marks the shared Chatsi
 * state connected or posts error lines to every chat. For some failures it also broadcasts a
 * reconnect request, and scheduleReconnect retries through reconnectTask after a delay. Mentions
 * are totalled in mentionCount and grouped by name in conversations; together they drive
 * notifications 2 and 3 and a count broadcast.
 */
package es.dradato.core;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;

import es.dradato.Chatsi;
import es.dradato.R;
import es.dradato.activity.ChatActivity;
import es.dradato.model.Conversation;
import es.dradato.model.Message;
import es.dradato.preferences.Preferences;
import es.dradato.util.DeviceFingerprint;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ChatsiService extends Service {
	private NotificationHelper notifier;
	private ScheduledExecutorService scheduler;
	/**
	 * Total mentions across all conversations. addConversation raises it by one, and removeMention
	 * lowers it by that conversation's own count, clamped at 0.
	 */
	private int mentionCount = 0;
	/**
	 * Names joined into notification 3 by addMention; removeMention empties the list.
	 */
	private ArrayList<String> mentionNames = new ArrayList<String>();
	private PowerManager.WakeLock wakeLock;
	private ConnectTask task;
	private Handler handler;
	private InterstitialAd adView;
	/**
	 * Set by the ad timer, cleared by stopAdTimer, and read through isAdReady.
	 */
	private boolean adReady;
	private Preferences prefs;

	public ChatsiService() {
	}

	/**
	 * Stops the ad timer first, then clears notifications (ignoring any exception), removes the
	 * foreground notification and finally stops the service.
	 */
	private void stopForegroundService() {
		stopAdTimer();
		try {
			clearNotifications();
		} catch (Exception e) {
		}
		stopForeground(true);
		stopSelf();
	}

	private void startForegroundService() {
		final Notification notification = NotificationHelper.createConnectedNotification(this);

		// Id 1 is also the id showStatus passes to the notification helper.
		startForeground(1, notification);
	}

	public void clearNotifications() {
		notifier.cancelAll();
	}

	@SuppressLint("WakelockTimeout")
	public void setWakeLock(boolean show) {
		// isInteractive needs API 20, so below Lollipop this method does nothing at all.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (show) {
				final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// The lock is taken only while the screen is interactive. It has no timeout, so it
				// stays held until setWakeLock(false) runs, which onDestroy also calls.
				if (pm != null && pm.isInteractive()) {
					// One lock is built and kept, so a second call finds it held and release below
					// acts on the lock that was taken.
					if (wakeLock == null)
						wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ChatsiService.class.getCanonicalName());
					if (!wakeLock.isHeld())
						wakeLock.acquire();
				}
			} else {
				try {
					wakeLock.release();
				} catch (Exception e) {
				}
			}
		}
	}

	public synchronized void addMention(String msg) {
		mentionNames.add(msg + " ");
		// The list is reversed after every append, so the order alternates. After a, b and c the
		// list is [c , a , b ], and cutting off the brackets gives "c , a , b ".
		Collections.reverse(mentionNames);
		StringBuilder sb = new StringBuilder();
		sb.append(mentionNames.toString());
		String msgSound = sb.substring(1, sb.length() - 1);
		notifier.showNotification(3, getString(R.string.app_name), msgSound, prefs.isVibrateHighlight(), prefs.isSoundHighlight(), prefs.isLedHighlight(), 0, true);
	}

	/**
	 * With a null msg, the text is chosen here. If any mention is counted, the conversation names
	 * are joined with " - " and the last two characters are cut, so "a" and "b" give "a - b ".
	 * Otherwise the connected or not-connected text is used, depending on whether the connection
	 * state is 0.
	 */
	public void showNotification(String msg, boolean vibrate, boolean sound, boolean led, boolean highPriority) {
		if (msg == null) {
			if (mentionCount >= 1) {
				final StringBuilder sb = new StringBuilder();

				for (final Conversation c : conversations.values()) {
					sb.append(c.getName());
					sb.append(" - ");
				}
				msg = getString(R.string.alert_mentions, sb.substring(0, sb.length() - 2));
			} else
				msg = getString((chatsi.getConnectionState() == 0) ? R.string.alert_not_connected : R.string.alert_connected);
		}
		notifier.showNotification(2, getString(R.string.app_name), msg, vibrate, sound, led, mentionCount, highPriority);
	}

	public void startAdTimer() {
		// Each call builds a new single-thread executor. The first run comes after 840 s (14
		// minutes), then one every 840 s, on that executor's thread.
		scheduler = Executors.newSingleThreadScheduledExecutor();

		scheduler.scheduleAtFixedRate(new Runnable() {
			public void run() {
				adReady = true;
				Intent toBroadcast = AdReceiver.createAdIntent("broadcast.ad.ready", true);
				sendBroadcast(toBroadcast);
			}
		}, 840L, 840L, TimeUnit.SECONDS);
	}

	public void cancelTask() {
		// cancel(true) may interrupt doInBackground, and a cancelled AsyncTask does not reach
		// onPostExecute.
		if (task != null && !task.isCancelled()) {
			task.cancel(true);
		}
	}

	/**
	 * Until the connection succeeds (state 2), this resets to state 1 and allows connecting again,
	 * which onPreExecute requires, then connects. Once connected it drops the pending reconnect.
	 */
	final Runnable reconnectTask = new Runnable() {
		@Override
		public void run() {
			if (chatsi.getConnectionState() != 2) {
				cancelTask();
				chatsi.setConnectionState(1);
				chatsi.setConnectAllowed(true);
				connect();
			} else {
				cancelReconnect();
				cancelTask();
			}
		}
	};

	/**
	 * Starts a new connection attempt at once, as the reconnect task does: from the lost
	 * connection dialog, or when a reconnect has not come back.
	 */
	public void restartConnection() {
		reconnectTask.run();
	}

	/**
	 * Ends the chat before going back to login: drops any pending connect or reconnect, closes
	 * the IRC session without reporting a disconnect, and clears the notifications.
	 */
	public void shutdown() {
		cancelReconnect();
		cancelTask();
		session.disconnect();
		clearNotifications();
	}

	public void cancelReconnect() {
		// Only scheduleReconnect creates a handler, so nulling it here makes a second call do
		// nothing.
		if (handler != null) {
			handler.removeCallbacks(reconnectTask);
			handler = null;
		}
	}
	
	public void stopAdTimer() {
		// shutdown stops further periodic runs, and adReady is reset even if no timer was ever
		// started.
		if (scheduler != null && !scheduler.isShutdown()) {
			scheduler.shutdown();
		}
		adReady = false;
	}

	public void showStatus(String msg) {
		notifier.showNotification(1, getString(R.string.app_name), msg, false, false, false, 0, false);
	}

	public synchronized void removeMention(String info) {
		if (info == null)
			return;
		// info is the conversation name and must pass through conversationKey to match the key
		// addConversation stored.
		final String key = conversationKey(info);
		final Conversation c = conversations.remove(key);
		if (c == null)
			return;
		// The names listed so far count as seen: the next notification 3 lists only new ones.
		mentionNames.clear();
		mentionCount -= c.getMentions();
		c.clearMentions();
		if (mentionCount < 0)
			mentionCount = 0;
		if (mentionCount == 0)
			cancelNotification(2);
		else
			showNotification(null, false, false, false, false);
		// Tells receivers how many conversations still hold unacknowledged mentions.
		final Intent intent = ServerBroadcastReceiver.buildIntegerIntent("broadcast.server.mentions", conversations.size());
		sendBroadcast(intent);
	}

	public synchronized void addConversation(Conversation c, String msg, boolean vibrate, boolean sound, boolean led, boolean highPriority) {
		if (c == null)
			return;
		// The passed conversation is counted even when an entry with the same key exists; in that
		// case the map keeps the earlier object.
		c.incrementMentions();
		++mentionCount;
		final String key = conversationKey(c.getName());
		if (!conversations.containsKey(key))
			conversations.put(key, c);
		// The first mention shows msg itself; later ones switch to the name summary built from a
		// null msg.
		if (mentionCount == 1)
			showNotification(msg, vibrate, sound, led, highPriority);
		else
			showNotification(null, vibrate, sound, led, highPriority);
		final Intent intent = ServerBroadcastReceiver.buildIntegerIntent("broadcast.server.mentions", conversations.size());
		sendBroadcast(intent);
	}

	public void cancelNotification(int id) {
		notifier.cancelNotification(id);
	}

	// Servicio para que la APP trabaje en 2do plano y en memoria mientras dure la conexion
	@Override
	public void onCreate() {
		super.onCreate();
		// prefs, chatsi and notifier must be set before any connect or notification call uses
		// them. The chatsi value from construction is replaced by Chatsi.getInstance() here.
		prefs = new Preferences(getBaseContext());
		chatsi = Chatsi.getInstance();
		notifier = new NotificationHelper(this);
		adView = new InterstitialAd(this);
		adView.setAdUnitId(getResources().getString(R.string.ad_mob));
		startAdTimer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopAdTimer();
		setWakeLock(false);
	}

	private final ServiceBinder binder = new ServiceBinder(this);
	private Chatsi chatsi = new Chatsi();

	// Al arrancar el servicio
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_STICKY the system may restart the service and pass a null intent, which is
		// why this check is needed.
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (action.equals("ACTION_START_FOREGROUND_SERVICE")) {
					startForegroundService();
				} else if (action.equals("ACTION_STOP_FOREGROUND_SERVICE")) {
					stopForegroundService();
				} else if (action.equals("ACTION_ACK_NEW_MENTIONS")) {
					// The MENTIONS_NAME extra carries the conversation name that removeMention
					// looks up.
					removeMention(intent.getStringExtra("MENTIONS_NAME"));
				}
			}
		}
		return Service.START_STICKY;
	}

	// Al Desactivar la app
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Toast.makeText(this, getResources().getString(R.string.alert_kill_service), Toast.LENGTH_LONG).show();
		// Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
		final Intent restartService = new Intent(this, ChatActivity.class);
		restartService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(restartService);
	}

	public void connect() {
		// A new task is built on each call because an AsyncTask can execute only once. In state 2
		// the current task is only cancelled.
		if (chatsi.getConnectionState() != 2) {
			task = new ConnectTask();
			task.execute();
		} else {
			cancelTask();
		}
	}

	public boolean isAdReady() {
		return adReady;
	}

	/* Proceso para conectar (clase asincrona) */
	@SuppressLint("StaticFieldLeak")
	private class ConnectTask extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * The session is captured when the task object is built, before onPreExecute checks it for
		 * null.
		 */
		IrcClient session = getSession();

		@Override
		protected Integer doInBackground(final Integer... params) {
			// 1 = conectado, 2 = host desconocido, 3 = error de E/S, 4 = otro error
			int result = 0;

			// Puts a connecting line into every chat, and broadcasts each one, before any network
			// work.
			for (final Conversation c : chatsi.getChatList()) {
				final Message m = new Message(null, getString(R.string.alert_connecting), null, 1);
				m.setColor(-14043402);
				chatsi.getChat(c.getName()).addMessage(m);
				final Intent intent = ConversationReceiver.createConversationIntent("broadcast.conversation.message", c.getName());
				sendBroadcast(intent);
			}

			try {
				// Waits 1.5 s. An interrupt during this sleep falls into the last catch, giving
				// result 4.
				Thread.sleep(250 * 6);

				String nick, name = prefs.getMyNick();
				if (name == null || name.isEmpty()) {
					if (chatsi.getUserName() == null || chatsi.getUserName().isEmpty()) {
						// The nick falls back from the saved nick, to the Chatsi user name, to the
						// guest text plus a number from 1 to 60000 (Math.random() stays below 1,
						// times 60000 plus 1, then truncated).
						int n = (int) (Math.random() * 60000.0 + 1.0);
						nick = getResources().getString(R.string.message_guest) + n;
					} else {
						nick = chatsi.getUserName();
					}
				} else {
					nick = prefs.getMyNick();
				}

				// The ident and the real name fall back to DeviceFingerprint values when Chatsi
				// holds none.
				if (chatsi.getIdent() != null)
					session.setIdent(chatsi.getIdent());
				else {
					final DeviceFingerprint fingerprint = new DeviceFingerprint(ChatsiService.this);
					session.setIdent(fingerprint.getLoginCode());
				}
				
				if (chatsi.getRealName() != null)
					session.setRealName(chatsi.getRealName());
				else {
					final DeviceFingerprint fingerprint = new DeviceFingerprint(ChatsiService.this);
					session.setRealName(fingerprint.getDeviceFingerprint());
				}
				session.setCharset("UTF-8");
				// With a saved password, the NickServ GHOST and IDENTIFY lines are stored on
				// Chatsi before connect. Result 1 is reached only when session.connect returns
				// without throwing.
				if (prefs.getMyPass() != null && !prefs.getMyPass().isEmpty()) {
					// Verificación de NickServ
					final ArrayList<String> commands = new ArrayList<String>();
					commands.add("PRIVMSG NICKSERV :GHOST " + nick + " " + prefs.getMyPass());
					commands.add("PRIVMSG NICKSERV :IDENTIFY " + nick + " " + prefs.getMyPass());
					chatsi.setConnectCommands(commands);
				}
				session.connect(nick);
				result = 1;
			} catch (final UnknownHostException e1) {
				result = 2;
			} catch (final IOException e) {
				result = 3;
			} catch (final Exception e) {
				result = 4;
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Integer temp) {
			// Result 1 sets state 2 and drops any pending reconnect. Results 2 and 3 allow
			// connecting again and request a reconnect. Result 4 and anything else forbid
			// connecting, which makes onPreExecute stop later attempts until reconnectTask
			// allows it again.
			cancelTask();
			if (temp == 1) {
				chatsi.setConnectionState(2);
				cancelReconnect();
			} else if (temp == 2) {
				for (final Conversation c : chatsi.getChatList()) {
					final Message m = new Message(null, getString(R.string.dialog_lost_connection_title), null, 1);
					m.setColor(-1092784);
					chatsi.getChat(c.getName()).addMessage(m);
					final Intent intent = ConversationReceiver.createConversationIntent("broadcast.conversation.message", c.getName());
					sendBroadcast(intent);
				}
				chatsi.setConnectAllowed(true);
				final Intent intent = ServerBroadcastReceiver.buildBoolExtraIntent("broadcast.server.reconnect", true);
				sendBroadcast(intent);
			} else if (temp == 3) {
				for (final Conversation c : chatsi.getChatList()) {
					final Message m = new Message(null, getString(R.string.alert_error_connection), null, 1);
					m.setColor(-1092784);
					chatsi.getChat(c.getName()).addMessage(m);
					final Intent intent = ConversationReceiver.createConversationIntent("broadcast.conversation.message", c.getName());
					sendBroadcast(intent);
				}
				chatsi.setConnectAllowed(true);
				final Intent intent = ServerBroadcastReceiver.buildBoolExtraIntent("broadcast.server.reconnect", true);
				sendBroadcast(intent);
			} else if (temp == 4) {
				for (final Conversation c : chatsi.getChatList()) {
					final Message m = new Message(null, getString(R.string.alert_error_connection), null, 1);
					m.setColor(-1092784);
					chatsi.getChat(c.getName()).addMessage(m);
					final Intent intent = ConversationReceiver.createConversationIntent("broadcast.conversation.message", c.getName());
					sendBroadcast(intent);
				}
				chatsi.setConnectAllowed(false);
			} else {
				for (final Conversation c : chatsi.getChatList()) {
					final Message m = new Message(null, getString(R.string.alert_error_connection), null, 1);
					m.setColor(-1092784);
					chatsi.getChat(c.getName()).addMessage(m);
					final Intent intent = ConversationReceiver.createConversationIntent("broadcast.conversation.message", c.getName());
					sendBroadcast(intent);
				}
				chatsi.setConnectAllowed(false);
			}
		}

		@Override
		protected void onPreExecute() {
			// Stops without connecting when there is no session, the state is already 2
			// (connected), or connecting is not allowed. Cancelling here means onPostExecute is not called.
			if (session == null || chatsi == null || chatsi.getConnectionState() == 2 || chatsi.isConnected() || !chatsi.isConnectAllowed()) {
				cancelTask();
				return;
			}

			if (ConnectTask.this.isCancelled()) {
				cancelTask();
			}
		}
	}

	/**
	 * Locks on the service, the same monitor used by the mention methods.
	 */
	public synchronized IrcClient getSession() {
		return session;
	}

	/**
	 * Built with this service as its argument when the service object is constructed.
	 */
	private IrcClient session = new IrcClient(this) {
		
	};

	public void scheduleReconnect() {
		// Replaces any pending reconnect. Each chat gets a reconnecting line, and reconnectTask
		// runs 8 s later on the Looper of the calling thread, which is the one a no-argument
		// Handler binds to.
		cancelReconnect();
		for (final Conversation c : chatsi.getChatList()) {
			final Message m = new Message(null, getString(R.string.alert_reconnecting), null, 1);
			m.setColor(-1092784);
			chatsi.getChat(c.getName()).addMessage(m);
			final Intent intent = ConversationReceiver.createConversationIntent("broadcast.conversation.message", c.getName());
			sendBroadcast(intent);
		}
		handler = new Handler();
		handler.postDelayed(reconnectTask, 8000L);
	}

	public String conversationKey(final String name) {
		// Concatenating with "" turns a null name into the string "null", so a null name still
		// gives a usable key.
		return "" + name;
	}

	public InterstitialAd getAdView() {
		return adView;
	}

	public Preferences getPrefs() {
		return prefs;
	}

	@Override
	public ServiceBinder onBind(final Intent arg0) {
		return binder;
	}

	/**
	 * Keyed by conversationKey and kept in insertion order, so the summary lists names in the
	 * order of their first mention.
	 */
	public final LinkedHashMap<String, Conversation> conversations = new LinkedHashMap<String, Conversation>();

	public synchronized void notifyConnected() {
		showStatus(getResources().getString(R.string.alert_connected));
	}

	public synchronized void notifyDisconnected() {
		showStatus(getResources().getString(R.string.alert_disconnected));
	}
}
