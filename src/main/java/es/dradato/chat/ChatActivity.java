/*
 * Drives the main chat screen: it binds to ChatsiService, subscribes its @OnEvent methods to the
 * shared event bus in onCreate, and hands most bus events to runnables run through runOnUiThread.
 * Most state lives in the Chatsi singleton: conversations, current conversation name, connection
 * state, closing flag and service binder. Service calls are guarded by isBound and often isReady.
 * Outgoing text passes the filters and flood counter in sendMessage before it is echoed locally
 * and sent. Dialog methods call dismissDialogs first and keep the new dialog in a field so the
 * next call can close it, and the closing flag set by reconnect, resetConnection and
 * restartService tells onDestroy to leave the binding and subscriptions in place.
 */
package es.dradato.chat;

import actions.FlagActionRunnable;
import actions.TextActionRunnable;

import adapters.ConversationPagerAdapter;
import adapters.GridMenuAdapter;
import adapters.MessageAdapter;
import adapters.UserMenuAdapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.method.TextKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import builders.ChatDialogBuilder;

import bus.EventHub;
import bus.MethodFinder;
import bus.OnEvent;
import bus.SubscriberEntry;
import bus.SubscriberMethodInfo;

import com.google.android.gms.internal.ads.Ac;
import com.google.android.gms.internal.ads.md;
import com.google.android.gms.internal.ads.oC;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import compat.BaseCompatActivity;
import compat.ChatAlertDialog;
import compat.DialogParams;
import compat.NameListAdapter;

import confirm.UserConfirmListener;

import content.ContentFragment;
import content.LinkConfig;
import content.LinkFinder;

import dispatch.EventDispatch;

import errors.BusException;

import es.dradato.Chatsi;
import es.dradato.account.AccountActivity;
import es.dradato.core.ChatsiService;
import es.dradato.emoji.EmojiEditText;
import es.dradato.views.RoundedLetterView;

import events.AdLoad;
import events.ChatBackFragment;
import events.ChatDialogUser;
import events.ChatGetRooms;
import events.ChatJoinRoom;
import events.ChatMessageClick;
import events.ChatMessageLongClick;
import events.ChatOpenQuery;
import events.ChatProfileUser;
import events.ChatQueryAccept;
import events.ChatQueryDeny;
import events.ChatSelect;
import events.ChatSendNotice;
import events.ChatSnackBar;
import events.ChatTag;
import events.ChatUserList;
import events.EventAddConversation;
import events.EventAddMessage;
import events.EventRemoveConversation;
import events.ProfileBlock;
import events.ProfileFriend;
import events.ProfileReport;
import events.ServerBanned;
import events.ServerConnect;
import events.ServerGline;
import events.ServerKicked;
import events.ServerMentions;
import events.ServerNickChange;
import events.ServerQuit;
import events.ServerReconnect;
import events.ServerRoomListReady;
import events.ServerSnackMessage;
import events.ServerToastMessage;
import events.ServerWelcomeMessage;
import events.SettingsBattery;
import events.SettingsChangeSize;
import events.SettingsEnablePV;
import events.SettingsNotification;
import events.SettingsRestart;

import finder.MethodSearch;

import fragments.ActivityContract;
import fragments.FragmentHost;

import helpers.ChatHelper;
import helpers.ResultLauncher;

import irc.IrcClient;
import irc.QuitThread;
import irc.ServiceBinder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launch.ServiceStarter;

import listeners.AccountResultCallback;
import listeners.RoomItemClickListener;

import messages.MessageRunnable;

import misc.QueryRunnable;

import model.AccountInfo;
import model.ChatMessage;
import model.Conversation;
import model.MenuItem;
import model.UserInfo;
import model.UserMenuItem;

import notice.SnackNotice;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.android.AndroidComponentsImpl;

import overlay.OverlayDialog;

import pages.ConversationPage;

import platform.AndroidCheck;

import prefs.IgnoreStore;

import recycler.PageObserver;
import recycler.RecyclerAdapterBase;

import resume.ResumeRunnable;

import screens.AddUserClickListener;
import screens.ChatCallback;
import screens.ChatKeyListener;
import screens.ChatLongClickListener;
import screens.ClickAction;
import screens.DelayedAction;
import screens.DialogButtonListener;
import screens.EventAction;
import screens.GridItemListener;
import screens.InputTextWatcher;
import screens.NameActionRunnable;
import screens.PageChangeListener;
import screens.RoomListFragment;
import screens.SettingsFragment;
import screens.TabListFragment;
import screens.UserListFragment;
import screens.UserMenuClickListener;
import screens.WebFragment;

import shared.Globals;

import spinners.ChannelSpinnerAdapter;

import stamps.StampProvider;

import store.PrefsStore;

import support.ColorHelper;
import support.IndexedRunnable;

import tasks.ProfileLoadTask;

import themed.ThemedDialogBuilder;

import touch.InputTouchListener;

import util.CharTable;
import util.NickColors;
import util.UiUtils;

/**
 * The activity implements ServiceConnection itself, so bindService in onCreate and unbindService
 * in onDestroy both pass this.
 */
public class ChatActivity extends BaseCompatActivity implements ServiceConnection {
	public static final int defaultFlags;
	/**
	 * Self-reference assigned in onCreate. Helpers, dialogs and notices use it as their Context,
	 * so it is null until onCreate has run.
	 */
	public ChatActivity activity;
	/**
	 * Fetched from Chatsi.getInstance in onCreate. It holds the conversations map, the current
	 * conversation name, the connection state, the closing flag and the service binder that the
	 * other methods read and change.
	 */
	public Chatsi chatsi;
	public PrefsStore themeHelper;
	public RelativeLayout rootLayout, overlayLayout, headerLayout, loadingLayout;
	public FrameLayout snackContainer;
	public ViewPager viewPager;
	public TabLayout tabLayout;
	public EmojiEditText messageInput;
	public MaterialCardView cardView;
	public md fragmentManager;
	public FloatingActionButton fab;
	/**
	 * Each show method assigns its new dialog to one of these fields, so that dismissDialogs,
	 * which checks every one of them plus chatDialog, can close it later.
	 */
	public ChatAlertDialog snackDialog, rawDialog, alertDialog, messageDialog, settingsDialog, channelDialog,
			profileDialog, waitDialog, loadingDialog, lagDialog, infoDialog, kickDialog, banDialog, queryDialog,
			roomListDialog, leaveDialog, inputDialog, friendDialog;
	public OverlayDialog chatDialog;
	public ConversationPagerAdapter pagerAdapter;
	public UserListFragment userListFragment;
	public RoomListFragment roomListFragment;
	public MaterialButton backButton, roomButton, userButton, menuButton, settingsButton, attachButton, emojiButton,
			sendButton;
	public RoundedLetterView titleLetterView, avatarView;
	public boolean darkMode;
	/**
	 * Profile fetch started by loadProfile. dismissDialogs cancels it but leaves the reference in
	 * the field.
	 */
	public ProfileLoadTask profileTask;
	public int errorCount = 0;
	public NameListAdapter roomAdapter;
	public ContentFragment settingsFragment;
	/**
	 * Start of the flood window in epoch milliseconds. The value 0 means no window is open.
	 * Together with floodCount it throttles sendMessage.
	 */
	public long floodStartTime = 0L;
	/**
	 * Number of sends counted inside the current 10-second flood window; see the flood check at
	 * the end of the plain-text path in sendMessage.
	 */
	public int floodCount = 0;
	public TabListFragment tabListFragment;
	/**
	 * Conversation names muted by the flood check in sendMessage. While a name is listed, sends to
	 * that conversation are refused with a notice. Each addition schedules a NameActionRunnable to
	 * run 30 seconds later.
	 */
	public final ArrayList delayedUsers = new ArrayList<>();
	public ChatCallback eventHandlerRunnable;
	public StampProvider tickRunnable;
	/**
	 * Built in the instance initializer, which runs during construction before onCreate.
	 * openAccount stores its result callback here and launches through its launcher.
	 */
	public final PrefsStore themeSettings;
	/**
	 * These listeners are created once per activity in the initializer, each paired with this
	 * activity and a number, and onCreate attaches them to their views.
	 */
	public final ClickAction emojiClick;
	public final ClickAction fabClick;
	public final ChatLongClickListener fabLongClick;
	public final ClickAction sendClick;
	public final ClickAction menuClick;
	public final ClickAction attachClick;
	public final ClickAction settingsClick;
	public final ClickAction backClick;
	public final ChatLongClickListener backLongClick;
	public final ClickAction loadingClick;
	public final ClickAction headerClick;
	public final ClickAction userClick;
	public final ChatLongClickListener userLongClick;
	public final ClickAction roomClick;
	public final ChatLongClickListener roomLongClick;
	public final PageChangeListener pageChangeListener;
	public final ChatKeyListener keyListener;
	public final InputTextWatcher textWatcher;
	public final InputTouchListener touchListener;

	static {
		defaultFlags = 0;
	}

	{
		// Field initializers and this block run during construction, before onCreate, so every
		// listener already exists when onCreate looks up the views and attaches them.
		ActivityContract factory = new ActivityContract(3);
		themeSettings = new PrefsStore(this, factory);
		emojiClick = new ClickAction(this, 5);
		fabClick = new ClickAction(this, 6);
		fabLongClick = new ChatLongClickListener(this, 3);
		sendClick = new ClickAction(this, 8);
		menuClick = new ClickAction(this, 12);
		attachClick = new ClickAction(this, 15);
		settingsClick = new ClickAction(this, 16);
		backClick = new ClickAction(this, 0);
		backLongClick = new ChatLongClickListener(this, 0);
		loadingClick = new ClickAction(this, 1);
		headerClick = new ClickAction(this, 2);
		userClick = new ClickAction(this, 3);
		userLongClick = new ChatLongClickListener(this, 1);
		roomClick = new ClickAction(this, 4);
		roomLongClick = new ChatLongClickListener(this, 2);
		pageChangeListener = new PageChangeListener(this);
		keyListener = new ChatKeyListener(this, 0);
		textWatcher = new InputTextWatcher(this, 0);
		touchListener = new InputTouchListener(this, 1);
	}

	/**
	 * Validates the input text and sends it to the current conversation. The checks run in a fixed
	 * order. No conversation or empty text does nothing. Text in a disallowed script clears the
	 * input. Type 1 conversations then get digit, length, link-count and link-text limits, and a
	 * flood mute refuses the send. After that, plain text is echoed and sent, or a privileged
	 * service command is sent raw. Only paths that reach the end clear the input.
	 */
	public static void sendMessage(ChatActivity chat, String text) {
		Conversation conv = chat.getCurrentConversation();
		if (conv != null) {
			if (text.equals("") || text.isEmpty()) return;

			HashMap charTable = CharTable.table;
			// Drops every character that is not a letter, number, punctuation or separator, so
			// symbols such as emoji are removed here and cannot trip the script check below. The
			// original text, not this cleaned copy, is what gets sent.
			String clean = text.replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}]", "");
			for (int i = 0; i < clean.length(); ++i) {
				final char c = clean.charAt(i);
				// Any remaining character outside Basic Latin, Latin-1 Supplement or the Latin
				// Extended blocks discards the whole message. For example "привет" clears the box,
				// while "¿qué tal?" passes.
				if (Character.UnicodeBlock.of(c) != Character.UnicodeBlock.BASIC_LATIN
						&& Character.UnicodeBlock.of(c) != Character.UnicodeBlock.LATIN_EXTENDED_ADDITIONAL
						&& Character.UnicodeBlock.of(c) != Character.UnicodeBlock.LATIN_EXTENDED_A
						&& Character.UnicodeBlock.of(c) != Character.UnicodeBlock.LATIN_EXTENDED_B
						&& Character.UnicodeBlock.of(c) != Character.UnicodeBlock.LATIN_EXTENDED_C
						&& Character.UnicodeBlock.of(c) != Character.UnicodeBlock.LATIN_EXTENDED_D
						&& Character.UnicodeBlock.of(c) != Character.UnicodeBlock.LATIN_1_SUPPLEMENT) {
					// Clears the text, and through TextKeyListener.clear also the key listener's
					// pending input state on the same Editable. The same pair ends the method.
					chat.messageInput.setText("");
					TextKeyListener.clear(chat.messageInput.getText());
					return;
				}
			}

			// These extra limits apply only to type 1 conversations. Each refusal returns before
			// the input is cleared, so the user can still edit the text.
			if (conv.type == 1) {
				// Counts digits across the whole text and ignores everything else. "call 612 34 56
				// 78" has 9 digits and is refused, while a text with 7 digits passes.
				if ((text.replaceAll("\\D", "")).length() >= 8) {
					new SnackNotice(chat.activity, chat.rootLayout, chat.getResources().getString(2131951697),
							2131099710, -1);
					return;
				}

				// More than 200 characters is refused, and the notice shows the actual length
				// appended to the message. Exactly 200 passes.
				if (text.length() > 200) {
					new SnackNotice(chat.activity, chat.rootLayout, chat.getResources().getString(2131951696)
							+ text.length(), 2131099710, 0);
					return;
				}

				int linkLimit = LinkConfig.limit;
				// More than five links found by LinkFinder is refused; exactly five pass.
				if (5 < LinkFinder.getInstance().find(text).size()) {
					new SnackNotice(chat.activity, chat.rootLayout, chat.getResources().getString(2131951694),
							2131099710, -1);
					return;
				}

				// Refuses text containing www, http or .com unless it also contains one of two
				// allowed substrings, one of them "youtu". The test runs on the lowercased text,
				// so "WWW" counts as well.
				if (!text.toLowerCase().contains("youtu") && !text.toLowerCase().contains("talkhub.example") && (text.toLowerCase()
						.contains("www") || text.toLowerCase().contains("http") || text.toLowerCase().contains("https")
						|| text.toLowerCase().contains(".com"))) {
					new SnackNotice(chat.activity, chat.rootLayout, "NO LINKS", 2131099710, -1);
					return;
				}
			}

			// Outside connection state 2, a local notice is added to the conversation, but the
			// send still continues below.
			if (chat.chatsi.connectionState != 2) {
				ChatMessage msg = new ChatMessage(1, -1092784, null, chat.getString(2131952075), null);
				chat.chatsi.addMessage(conv.name, msg);
			}

			// A conversation muted by an earlier flood check refuses every send until its name
			// leaves delayedUsers.
			if (chat.delayedUsers.contains(conv.name)) {
				new SnackNotice(chat.activity, chat.rootLayout, chat.getResources().getString(2131951695),
						2131099710, 0);
				return;
			}
			// Plain-text path. The status conversation, type 3, never sends and returns with the
			// text left in the box.
			if (!text.trim().startsWith("/")) {
				if (conv.type == 3) return;

				String mxid = chat.chatsi.getNick();
				int type = 0;
				// Type 2 conversations use message type 5 for the local echo; every other
				// conversation type uses 0.
				if (conv.type == 2) type = 5;

				// The message is echoed locally, with the user's nick and the current stamp,
				// before any send, so it shows even when the service is not bound.
				ChatMessage message = new ChatMessage(type, -1, mxid, text, chat.tickRunnable.current());
				chat.chatsi.addMessage(conv.name, message);

				String txt;
				// Privileged users send their text unformatted in type 2 conversations. Everyone
				// else, and privileged users in other conversations, send it through
				// UiUtils.formatOutgoing.
				if (chat.themeHelper.isPrivileged()) {
					txt = text;
					if (conv.type != 2) txt = UiUtils.formatOutgoing(text);
				} else {
					txt = UiUtils.formatOutgoing(text);
				}

				Chatsi chatsi = chat.chatsi;
				// Without a bound service the message is only echoed locally and never reaches the
				// server.
				if (chatsi.isBound()) {
					chatsi.binder.service.client.sendMessage(conv.name, txt);
				}

				// Flood control runs after the message has already gone out. Trace from idle: the
				// first send opens a window and counts 1. Sends two to four within 10 s raise the
				// count to 4. The fifth send within 10 s sees 4 > 3, shows a notice and mutes this
				// conversation for 30 s.
				if (chat.floodStartTime == 0) chat.floodStartTime = System.currentTimeMillis();
				if (System.currentTimeMillis() < chat.floodStartTime + 10000 && chat.floodCount > 3) {
					new SnackNotice(chat.activity, chat.rootLayout, chat.getResources().getString(2131951695),
							2131099710, 0);
					// Each name is added once, so repeated triggers during a mute schedule only
					// one delayed action.
					if (!chat.delayedUsers.contains(conv.name)) {
						chat.delayedUsers.add(conv.name);
						new Handler().postDelayed(new NameActionRunnable(chat, conv.name, 4), 30000);
					}
				} else if (System.currentTimeMillis() > chat.floodStartTime + 10000) {
					chat.floodStartTime = 0;
					chat.floodCount = 0;
				} else {
					++chat.floodCount;
				}
			} else if (text.trim().startsWith("/") && chat.themeHelper.isPrivileged()
					&& (text.startsWith("/cs") || text.startsWith("/ns") || text.startsWith("/bs"))) {
				// Reached only for privileged users whose text starts with /cs, /ns or /bs. "/cs
				// info #room" goes out raw as "cs info #room". Any other slash text falls through
				// to the clearing below without being sent.
				Chatsi chatsi = chat.chatsi;
				String command = text.substring(1);
				if (chatsi.isBound()) {
					chatsi.binder.service.client.sendRaw(command);
				}
			}

			chat.messageInput.setText("");
			TextKeyListener.clear(chat.messageInput.getText());
		}
	}

	/**
	 * Opens the per-user action menu. When the user's id is already ignored, it shows the ban
	 * confirmation instead. Each menu item carries a numeric action code, which
	 * UserMenuClickListener receives together with the user and the originating message.
	 */
	public final void showUserMenu(String message, UserInfo user) {
		dismissDialogs();

		if (IgnoreStore.isIgnored(user.id, activity)) {
			confirmBan(user);
			return;
		}

		final String nickClean = UiUtils.cleanNick(user.nick);
		View layout = LayoutInflater.from(activity).inflate(2131558481, null);
		TextView title = layout.findViewById(2131362461);
		MaterialButton cancel = layout.findViewById(2131362456);
		RoundedLetterView letterView = layout.findViewById(2131362459);

		int letterColor;
		if (this.themeHelper.isDarkMode()) {
			letterColor = NickColors.darkColor(user.colorKey);
		} else {
			letterColor = NickColors.lightColor(user.colorKey);
		}

		// The avatar letter is the first character of the cleaned nick, uppercased, so "maria"
		// gives "M". An empty nick falls back to "A".
		if (nickClean.length() == 0) {
			letterView.setTitleText("A");
		} else {
			letterView.setTitleText(nickClean.substring(0, 1).toUpperCase());
		}
		letterView.setBackgroundColor(letterColor);
		if (this.darkMode) {
			letterView.setTitleColor(-16777216);
		} else {
			letterView.setTitleColor(-1);
		}

		AppCompatImageView shield = layout.findViewById(2131362455);
		AppCompatImageView star = layout.findViewById(2131362458);
		AppCompatImageView alert = layout.findViewById(2131362460);

		ListView menuListView = layout.findViewById(2131362099);

		List<UserMenuItem> menuList = new ArrayList<>();

		cancel.setOnClickListener(new ClickAction(this, 11));
		title.setText(nickClean);

		// The alert badge shows only when flagged equals 1.
		if (user.flagged == 1) {
			alert.setVisibility(View.VISIBLE);
		} else {
			alert.setVisibility(View.GONE);
		}

		if (IgnoreStore.isIgnored(user.id, this.activity)) {
			shield.setVisibility(View.VISIBLE);
		} else {
			shield.setVisibility(View.GONE);
		}

		if (ChatHelper.isFavorite(nickClean.trim().toLowerCase(), this.activity)) {
			star.setVisibility(View.VISIBLE);
		} else {
			star.setVisibility(View.GONE);
		}

		UiUtils.styleButton(this.activity, cancel, this.darkMode);
		// Entries keep the order they are added in. Codes 10, 11, 14 and 18 are always present and
		// 17 only for moderators. Either 15 or 16 is added depending on favorite state, and either
		// 12 or 13 depending on ignore state.
		menuList.add(new UserMenuItem(this.getResources().getString(2131952319), 2131230979, 10));
		if (this.themeHelper.isModerator())
			menuList.add(new UserMenuItem(this.getResources().getString(2131952317), 2131230991, 17));
		menuList.add(new UserMenuItem(this.getResources().getString(2131952318), 2131230962, 11));
		menuList.add(new UserMenuItem(this.getResources().getString(2131952320), 2131231003, 14));

		if (!ChatHelper.isFavorite(nickClean.trim().toLowerCase(), this.activity))
			menuList.add(new UserMenuItem(this.getResources().getString(2131952316), 2131231029, 15));
		else menuList.add(new UserMenuItem(this.getResources().getString(2131952324), 2131231029, 16));

		if (!IgnoreStore.isIgnored(user.id, this.activity))
			menuList.add(new UserMenuItem(this.getResources().getString(2131952312), 2131230968, 12));
		else menuList.add(new UserMenuItem(this.getResources().getString(2131952323), 2131230968, 13));

		menuList.add(new UserMenuItem(this.getResources().getString(2131952321), 2131230992, 18));

		UserMenuAdapter menuAdapter = new UserMenuAdapter(activity, menuList);
		menuListView.setAdapter(menuAdapter);
		menuListView.setOnItemClickListener(new UserMenuClickListener(this, menuAdapter, user, message));

		ChatDialogBuilder alertBuilder = new ChatDialogBuilder(this.activity);
		DialogParams params = (DialogParams) alertBuilder.params;
		params.view = layout;
		params.cancelable = true;

		alertBuilder.background = UiUtils.dialogBackground(this.activity, this.darkMode);
		// Kept in alertDialog so that dismissDialogs, called at the start of this and every other
		// show method here, can close it.
		this.alertDialog = alertBuilder.create();

		this.alertDialog.show();
	}

	/**
	 * Most bus handlers below wrap their work in a runnable for runOnUiThread. That call runs it
	 * at once when delivery is already on the UI thread and posts it otherwise.
	 */
	@OnEvent
	public void AdLoad(AdLoad event) {
		runOnUiThread(new DelayedAction(this, 1));
	}

	/**
	 * Tears down the current connection and shows the connecting state. closing is set first so
	 * that onDestroy and onServiceDisconnected treat the teardown as intentional. Each
	 * conversation then gets a notice, and the tracker is disabled. The client is flagged as
	 * quitting before QuitThread sends the quit off the calling thread. Finally the state is reset
	 * to 0 and showConnecting schedules the follow-up.
	 */
	public final void reconnect() {
		dismissDialogs();
		this.chatsi.closing = true;

		Iterator iterator = this.chatsi.getConversations().iterator();

		while (iterator.hasNext()) {
			Conversation conv = (Conversation) iterator.next();
			ChatMessage msg = new ChatMessage(1, -1092784, null, this.getString(2131951677), null);
			this.chatsi.addMessage(conv.name, msg);
		}

		// Disabling the tracker needs the service to be both bound and ready; the quit below needs
		// it only to be bound.
		if (this.chatsi.isBound() && this.chatsi.isReady()) {
			this.chatsi.binder.service.tracker.setEnabled(false);
		}

		if (this.chatsi.isBound()) {
			IrcClient client = this.chatsi.binder.service.client;
			client.quitting = true;
			String quitMessage = client.context.getString(2131952217);
			new QuitThread(client, quitMessage).start();
		}

		this.chatsi.connectionState = 0;
		this.chatsi.resetState();
		this.showLoadingOverlay(true);
		this.showConnecting();
	}

	/**
	 * Performs the same state reset as reconnect, but adds no notices, leaves the tracker alone
	 * and sends no quit.
	 */
	public final void resetConnection() {
		dismissDialogs();
		this.chatsi.connectionState = 0;
		this.chatsi.closing = true;
		this.chatsi.resetState();
		this.showLoadingOverlay(true);
		this.showConnecting();
	}

	/**
	 * Runs closeFragment directly on the delivering thread rather than through runOnUiThread.
	 */
	@OnEvent
	public void ChatBackFragment(ChatBackFragment event) {
		this.closeFragment();
	}

	@OnEvent
	public void ChatDialogUser(ChatDialogUser event) {
		runOnUiThread(new EventDispatch(this, 23, event));
	}

	@OnEvent
	public void ChatGetRooms(ChatGetRooms event) {
		runOnUiThread(new DelayedAction(this, 7));
	}

	/**
	 * Strips one leading '#' before joining on the UI thread. "#madrid" becomes "madrid" and "##x"
	 * becomes "#x".
	 */
	@OnEvent
	public void ChatJoinRoom(ChatJoinRoom event) {
		String t = event.room;
		String roomName = t.startsWith("#") ? t.substring(1) : t;
		runOnUiThread(new NameActionRunnable(this, roomName, 3));
	}

	@OnEvent
	public void ChatMessageClick(ChatMessageClick e) {
		runOnUiThread(new EventDispatch(this, 22, e));
	}

	/**
	 * Finds links in the long-pressed message and passes the last one, or null when there is none,
	 * to the UI-thread action along with the user and the full message. Group 0 includes the
	 * non-word character matched before the link, so a link that follows a space is captured
	 * together with that space.
	 */
	@OnEvent
	public void ChatMessageLongClick(ChatMessageLongClick e) {
		String user = e.user;
		final String NUM_LINKS_URL = "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)" +
				"(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*" +
				"[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)";
		Pattern vLinkPattern = Pattern.compile(NUM_LINKS_URL, 42);
		String message = e.message;
		Matcher matcher = vLinkPattern.matcher(message);

		// keeps the last link found in the message
		String link = null;
		while (matcher.find()) {
			link = message.substring(matcher.start(0), matcher.end(0));
		}
		runOnUiThread(new TextActionRunnable(this, user, link, message, 11));
	}

	@OnEvent
	public void ChatOpenQuery(ChatOpenQuery e) {
		// Ignores the event's contents; the runnable is built from a number alone.
		runOnUiThread(new QueryRunnable(1));
	}

	@OnEvent
	public void ChatProfileUser(ChatProfileUser e) {
		runOnUiThread(new EventDispatch(this, 24, e));
	}

	@OnEvent
	public void ChatQueryAccept(ChatQueryAccept e) {
		String invitedNick = e.nick;
		runOnUiThread(new NameActionRunnable(this, invitedNick, 0));
	}

	@OnEvent
	public void ChatQueryDeny(ChatQueryDeny e) {
		String invitedNick = e.nick;
		runOnUiThread(new NameActionRunnable(this, invitedNick, 1));
	}

	@OnEvent
	public void ChatSelect(ChatSelect e) {
		runOnUiThread(new EventDispatch(this, 25, e));
	}

	@OnEvent
	public void ChatSendNotice(ChatSendNotice notice) {
		String u = notice.nick;
		runOnUiThread(new NameActionRunnable(this, u, 2));
	}

	@OnEvent
	public void ChatSnackBar(ChatSnackBar event) {
		runOnUiThread(new EventDispatch(this, 26, event));
	}

	@OnEvent
	public void ChatTag(ChatTag event) {
		// Builds and shows the room dialog directly on the delivering thread.
		this.showRoomList(event.tags);
	}

	@OnEvent
	public void ChatUserList(ChatUserList e) {
		runOnUiThread(new DelayedAction(this, 6));
	}

	/**
	 * Shows the connecting notice in snackContainer and, 1.5 s later, runs the delayed action
	 * built with 14. reconnect and resetConnection both end here.
	 */
	public final void showConnecting() {
		new SnackNotice(this.activity, this.snackContainer, this.getResources().getString(2131951881), 2131099710, -1);
		(new Handler()).postDelayed(new DelayedAction(this, 14), 1500L);
	}

	/**
	 * Hides the soft keyboard using snackContainer's window token. It does nothing before that
	 * view exists, and any failure is swallowed.
	 */
	public final void hideKeyboard() {
		try {
			if (this.snackContainer != null) {
				InputMethodManager imm = (InputMethodManager) this.activity.getSystemService("input_method");
				if (imm != null) {
					imm.hideSoftInputFromWindow(this.snackContainer.getWindowToken(), 0);
				}
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Adds a conversation the first time its lowercased name is seen. Repeats are ignored,
	 * including case variants such as "#Room" after "#room". The page and its adapter are built on
	 * the delivering thread, and only the final step goes through runOnUiThread.
	 */
	@OnEvent
	public void EventAddConversation(EventAddConversation event) {
		Conversation conversationToAdd = event.conversation;
		if (!this.chatsi.conversations.containsKey(conversationToAdd.name.toLowerCase())) {
			Chatsi chatsi = this.chatsi;
			if (chatsi.getConversation(conversationToAdd.name) == null)
				chatsi.conversations.put(conversationToAdd.name.toLowerCase(), conversationToAdd);
			ConversationPage chatListView = new ConversationPage(this.activity, conversationToAdd.name);
			conversationToAdd.page = chatListView;
			MessageAdapter messageAdapter = new MessageAdapter(this.activity, this.chatsi.getConversation(conversationToAdd.name));
			chatListView.adapter = messageAdapter;
			chatListView.recyclerView.setAdapter(messageAdapter);
			ConversationPage page = conversationToAdd.page;
			RecyclerAdapterBase pageAdapter = page.adapter;
			// Registers an observer for the page on its adapter's observer list before the
			// conversation is handed to the UI-thread action.
			PageObserver observer = new PageObserver(page, 1);
			pageAdapter.observers.registerObserver(observer);
			runOnUiThread(new EventAction(this, 12, conversationToAdd));
		}
	}

	@OnEvent
	public void EventAddMessage(EventAddMessage e) {
		// Messages for an unknown target are dropped. Otherwise the message and its conversation
		// go to the UI-thread runnable.
		Conversation conv = this.chatsi.getConversation(e.target);
		if (conv == null) {
			return;
		}

		runOnUiThread(new MessageRunnable(this, e.message, conv, 22));

	}

	@OnEvent
	public void EventRemoveConversation(EventRemoveConversation e) {
		// Unknown names and the status conversation, type 3, are never removed.
		Conversation conv = this.chatsi.getConversation(e.name);
		if (conv == null) {
			return;
		}

		if (conv.type == 3) {
			return;
		}

		int conversationIndex = -1;
		LinkedList conversations = this.pagerAdapter.pages;
		// Finds the page index by a case-insensitive name match in pagerAdapter.pages, leaving -1
		// when there is no match. The index and the conversation are passed to the UI-thread
		// runnable.
		for (int i = 0, size = conversations.size(); i < size; ++i) {
			if (((ConversationPage) conversations.get(i)).getName().equalsIgnoreCase(conv.name)) {
				conversationIndex = i;
				break;
			}
		}
		runOnUiThread(new IndexedRunnable(this, conv, conversationIndex, 4, false));
	}

	/**
	 * Shows a loading dialog marked not cancelable and schedules the delayed action built with 0
	 * to run three seconds later.
	 */
	public final void showLoading() {
		this.dismissDialogs();
		View layout = LayoutInflater.from(this.activity).inflate(2131558473, null);
		AppCompatTextView message = layout.findViewById(2131362148);
		message.setText(this.getResources().getString(2131951671));
		ChatDialogBuilder alertBuilder = new ChatDialogBuilder(this.activity);
		DialogParams params = (DialogParams) alertBuilder.params;
		params.cancelable = false;
		params.view = layout;
		alertBuilder.background = UiUtils.dialogBackground(this.activity, this.darkMode);
		this.loadingDialog = alertBuilder.create();

		this.loadingDialog.show();
		(new Handler()).postDelayed(new DelayedAction(this, 0), 3000L);
	}

	public final void setOverlayVisible(boolean visible) {
		if (visible) {
			this.overlayLayout.setVisibility(View.VISIBLE);
		} else {
			this.overlayLayout.setVisibility(View.GONE);
		}
	}

	public final void closeFragment() {
		// Acts only when the fragment host's registry holds at least one fragment; with none it
		// does nothing.
		int backStackCount = ((FragmentHost) this.fragmentManager.t).registry.getFragments().size();
		if (backStackCount > 0) {
			this.fragmentManager.a();
		}

	}

	/**
	 * Passes the given name to the service tracker's markRead, but only when the service is bound
	 * and ready; otherwise nothing happens. onResume calls it with the current conversation name.
	 */
	public final void sendCommand(String command) {
		if (this.chatsi.isBound() && this.chatsi.isReady()) {
			this.chatsi.binder.service.tracker.markRead(command);
		}

	}

	/**
	 * A null account does nothing. The callback is stored on themeSettings before the launch so
	 * that the result reaches this activity's AccountResultCallback.
	 */
	public final void openAccount(AccountInfo account) {
		Intent accountIntent = new Intent(this.activity, AccountActivity.class);
		if (account != null) {
			accountIntent.putExtra("my.account", account);
			accountIntent.putExtra("account.chat", true);
			AccountResultCallback callback = new AccountResultCallback(this, 4);
			PrefsStore store = this.themeSettings;
			store.callback = callback;
			((ResultLauncher) store.launcher).launch(accountIntent);
		}

	}

	/**
	 * Reverses the registration done in onCreate, under the same bus lock used there. For each
	 * event type recorded for this subscriber, it marks every entry belonging to this activity
	 * inactive and removes it, then forgets the subscriber. An activity that was never registered
	 * only produces a warning.
	 */
	public final void unregisterBus() {
		EventHub eventBus = Globals.eventBus();
		ChatActivity subscriber = this.activity;
		synchronized (eventBus) {
			List<Class<?>> subscribedTypes = (List) eventBus.typesBySubscriber.get(subscriber);
			if (subscribedTypes != null) {
				Iterator typeIterator = subscribedTypes.iterator();

				while (typeIterator.hasNext()) {
					Class<?> eventType = (Class) typeIterator.next();
					List<SubscriberEntry> subscriptions = (List) eventBus.subscriptionsByType.get(eventType);
					if (subscriptions != null) {
						int i = 0;

						for (int size = subscriptions.size(); i < size; ++i) {
							SubscriberEntry subscription = (SubscriberEntry) subscriptions.get(i);
							if (subscription.subscriber == subscriber) {
								subscription.active = false;
								// After a removal, i and size step back so the entry shifted into
								// slot i is examined next. With [this, this, other], both leading
								// entries are removed and other stays.
								subscriptions.remove(i);
								--i;
								--size;
							}
						}
					}
				}

				eventBus.typesBySubscriber.remove(subscriber);
			} else {
				eventBus.logger.log(Level.WARNING,
						"Subscriber to unregister was not registered before: " + String.valueOf(subscriber.getClass()));
			}

		}
	}

	public final void updateRoomTitle() {
		// Shows one less than the number of pager pages, so 4 pages display "3".
		String title = "" + (this.pagerAdapter.pages.size() - 1);
		this.titleLetterView.setTitleText(title);
	}

	/**
	 * Opens one of five fragments chosen by case-insensitive tag; unknown tags do nothing. The tab
	 * list gets the current nick and the user list the current conversation name as arguments.
	 * Exceptions are swallowed, so with no current conversation the userlist branch fails on .name
	 * and nothing opens.
	 */
	public final void openFragment(String tag) {
		try {
			if (!tag.equalsIgnoreCase("fragment_web")) {
				if (tag.equalsIgnoreCase("fragment_roomlist")) {
					this.fragmentManager.d(new RoomListFragment(), "fragment_roomlist");
				} else if (tag.equalsIgnoreCase("fragment_settings")) {
					this.fragmentManager.d(new SettingsFragment(), "fragment_settings");
				} else if (tag.equalsIgnoreCase("fragment_tablist")) {
					Bundle userBundle = new Bundle();
					userBundle.putString("my.nick", this.chatsi.getNick());
					TabListFragment fragment = new TabListFragment();
					fragment.setArguments(userBundle);
					this.fragmentManager.d(fragment, "fragment_tablist");
				} else if (tag.equalsIgnoreCase("fragment_userlist")) {
					Bundle userBundle = new Bundle();
					userBundle.putString("userlist_name", this.getCurrentConversation().name);
					UserListFragment fragment = new UserListFragment();
					fragment.setArguments(userBundle);
					this.fragmentManager.d(fragment, "fragment_userlist");
				}
			} else {
				WebFragment fragment = new WebFragment();
				this.fragmentManager.d(fragment, "fragment_web");
			}
		} catch (Exception ignored) {
		}

	}

	public final boolean isConnected() {
		// Reports the service's online flag only when the service is bound and ready; otherwise it
		// returns false.
		if (this.chatsi.isBound() && this.chatsi.isReady()) {
			return this.chatsi.binder.service.online;
		}
		return false;
	}

	public final Conversation getCurrentConversation() {
		Chatsi chatsi = this.chatsi;
		// Looks up the conversation by lowercased currentName. It returns whatever getConversation
		// gives, which callers here treat as possibly null.
		return chatsi.getConversation(chatsi.currentName.toLowerCase());
	}

	@OnEvent
	public void ProfileBlock(ProfileBlock info) {
		runOnUiThread(new EventAction(this, 1, info));
	}

	@OnEvent
	public void ProfileFriend(ProfileFriend info) {
		runOnUiThread(new EventAction(this, 2, info));
	}

	@OnEvent
	public void ProfileReport(ProfileReport info) {
		runOnUiThread(new EventAction(this, 0, info));
	}

	/**
	 * Shows the loading overlay and starts the profile task for the user, with a ChatCallback for
	 * the result. dismissDialogs cancels the task and hides the overlay.
	 */
	public final void loadProfile(UserInfo user) {
		this.showLoadingOverlay(true);
		ChatCallback callback = new ChatCallback(this, 1);

		this.profileTask = new ProfileLoadTask(this, user, callback);
		this.profileTask.execute(new UserInfo[]{user});
	}

	public final void showLoadingOverlay(boolean visible) {
		if (visible) {
			this.loadingLayout.setVisibility(View.VISIBLE);
		} else {
			this.loadingLayout.setVisibility(View.GONE);
		}

	}

	@OnEvent
	public void ServerBanned(ServerBanned e) {
		runOnUiThread(new EventAction(this, 8, e));
	}

	@OnEvent
	public void ServerConnect(ServerConnect e) {
	}

	@OnEvent
	public void ServerGline(ServerGline e) {
		runOnUiThread(new EventAction(this, 10, e));
	}

	@OnEvent
	public void ServerKicked(ServerKicked e) {
		runOnUiThread(new EventAction(this, 9, e));
	}

	@OnEvent
	public void ServerMentions(ServerMentions e) {
		runOnUiThread(new EventAction(this, 4, e));
	}

	@OnEvent
	public void ServerNickChange(ServerNickChange e) {
		runOnUiThread(new EventAction(this, 11, e));
	}

	@OnEvent
	public void ServerQuit(ServerQuit e) {
		runOnUiThread(new DelayedAction(this, 12));
	}

	@OnEvent
	public void ServerReconnect(ServerReconnect e) {
		runOnUiThread(new DelayedAction(this, 11));
	}

	@OnEvent
	public void ServerRoomListReady(ServerRoomListReady e) {
		// dismissDialogs runs on the delivering thread. The room list refresh goes to the UI
		// thread only while roomListFragment is set.
		this.dismissDialogs();
		if (this.roomListFragment != null) {
			runOnUiThread(new DelayedAction(this, 10));
		}

	}

	@OnEvent
	public void ServerSnackMessage(ServerSnackMessage e) {
		runOnUiThread(new EventAction(this, 5, e));
	}

	@OnEvent
	public void ServerToastMessage(ServerToastMessage e) {
		runOnUiThread(new EventAction(this, 6, e));
	}

	@OnEvent
	public void ServerWelcomeMessage(ServerWelcomeMessage e) {
		runOnUiThread(new EventAction(this, 7, e));
	}

	@OnEvent
	public void SettingsBattery(SettingsBattery e) {
		runOnUiThread(new EventDispatch(this, 27, e));
	}

	@OnEvent
	public void SettingsChangeSize(SettingsChangeSize e) {
		runOnUiThread(new DelayedAction(this, 9));
	}

	@OnEvent
	public void SettingsEnablePV(SettingsEnablePV e) {
		runOnUiThread(new EventDispatch(this, 29, e));
	}

	@OnEvent
	public void SettingsNotification(SettingsNotification e) {
		runOnUiThread(new EventDispatch(this, 28, e));
	}

	@OnEvent
	public void SettingsRestart(SettingsRestart e) {
		runOnUiThread(new DelayedAction(this, 8));
	}

	/**
	 * Replaces the incoming override with the base context's configuration but keeps its uiMode.
	 * As a result, the override changes only uiMode, while the locale and other fields follow the
	 * base context set up in attachBaseContext. The passed object is changed in place, and null is
	 * forwarded unchanged.
	 */
	@Override
	public final void applyOverrideConfiguration(Configuration overrideConfiguration) {
		if (overrideConfiguration != null) {
			int uiMode = overrideConfiguration.uiMode;
			overrideConfiguration.setTo(this.getBaseContext().getResources().getConfiguration());
			overrideConfiguration.uiMode = uiMode;
		}

		super.applyOverrideConfiguration(overrideConfiguration);
	}

	/**
	 * Reads the language code from default shared preferences, with a fallback default taken from
	 * resources. It then builds a Locale from that code and attaches the context returned by Ac.a
	 * for the base context and that locale. This runs before onCreate, so it uses only the base
	 * context it receives.
	 */
	@Override
	public final void attachBaseContext(Context base) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(base);
		Context context = base.getApplicationContext();
		String langCode = prefs.getString(context.getString(2131951962), context.getString(2131951832));
		Locale locale = new Locale(langCode);
		super.attachBaseContext(Ac.a(base, locale));
	}

	/**
	 * Back handles one layer per press, in this order: an open fragment, the visible overlay, then
	 * pager navigation. On any page but the first it moves one page left. On the first page it
	 * asks for position pages.size(), which ViewPager clamps to its last item, so with 4 pages
	 * back from 0 lands on 3.
	 */
	@Override
	public final void onBackPressed() {
		int backStackCount = ((FragmentHost) this.fragmentManager.t).registry.getFragments().size();
		if (backStackCount > 0) {
			this.fragmentManager.a();
		} else if (this.overlayLayout.getVisibility() == View.VISIBLE) {
			this.setOverlayVisible(false);
		} else if (this.viewPager.getCurrentItem() != 0) {
			this.viewPager.setCurrentItem(this.viewPager.getCurrentItem() - 1, false);
		} else if (this.viewPager.getCurrentItem() == 0) {
			this.viewPager.setCurrentItem(this.pagerAdapter.pages.size(), false);
		} else {
			Intent intent = new Intent("android.intent.action.MAIN");
			intent.addCategory("android.intent.category.HOME");
			intent.setFlags(268435456);
			this.startActivity(intent);
		}

	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = this;
		this.themeHelper = new PrefsStore(this);
		this.darkMode = this.themeHelper.isDarkMode();
		this.chatsi = Chatsi.getInstance();
		// Resets the singleton's closing flag, which reconnect, resetConnection or restartService
		// may have left set, so that this instance's onDestroy unbinds and unregisters again.
		this.chatsi.closing = false;
		Chatsi.applyTheme(this, this.darkMode);
		// The theme is chosen before setContentView inflates the layout, since a theme set after
		// inflation would not restyle views already created.
		if (this.darkMode) {
			this.setTheme(2132017167);
		} else {
			this.setTheme(2132017166);
		}
		setContentView(2131558429);
		eventHandlerRunnable = new ChatCallback(this, 3);
		tickRunnable = new StampProvider(this, 27);
		snackContainer = (FrameLayout) findViewById(2131362112);
		rootLayout = (RelativeLayout) findViewById(2131362035);
		overlayLayout = (RelativeLayout) findViewById(2131362113);
		viewPager = (ViewPager) findViewById(2131362249);
		tabLayout = (TabLayout) findViewById(2131362412);
		loadingLayout = (RelativeLayout) findViewById(2131362294);
		fab = (FloatingActionButton) findViewById(2131361911);
		sendButton = (MaterialButton) findViewById(2131361902);
		settingsButton = (MaterialButton) findViewById(2131361908);
		emojiButton = (MaterialButton) findViewById(2131361904);
		menuButton = (MaterialButton) findViewById(2131361907);
		attachButton = (MaterialButton) findViewById(2131361913);
		userButton = (MaterialButton) findViewById(2131361905);
		roomButton = (MaterialButton) findViewById(2131361910);
		backButton = (MaterialButton) findViewById(2131361900);
		titleLetterView = (RoundedLetterView) findViewById(2131361879);
		avatarView = (RoundedLetterView) findViewById(2131361865);
		headerLayout = (RelativeLayout) findViewById(2131361880);
		messageInput = (EmojiEditText) findViewById(2131362071);
		cardView = (MaterialCardView) findViewById(2131362072);
		// Built only after the views are found, because it takes snackContainer.
		fragmentManager = new md(this, snackContainer);
		messageInput.setOnKeyListener(keyListener);
		messageInput.addTextChangedListener(textWatcher);
		messageInput.setOnTouchListener(touchListener);
		// The input text size follows the font-size setting, scaled by UiUtils.
		messageInput.setTextSize(UiUtils.scaledTextSize(activity, Chatsi.settings.getFontSize()));
		messageInput.setImeOptions(4);
		messageInput.setRawInputType(1);
		tabLayout.setTabMode(2);
		tabLayout.setupWithViewPager(viewPager);
		// The pager adapter is held by the Chatsi singleton, so each new instance of this activity
		// reuses the same adapter object and its pages.
		pagerAdapter = chatsi.pagerAdapter;
		viewPager.setAdapter(pagerAdapter);
		viewPager.b(pageChangeListener);
		emojiButton.setOnClickListener(emojiClick);
		fab.setOnClickListener(fabClick);
		fab.setOnLongClickListener(fabLongClick);
		menuButton.setOnClickListener(menuClick);
		attachButton.setOnClickListener(attachClick);
		sendButton.setOnClickListener(sendClick);
		userButton.setOnClickListener(userClick);
		userButton.setOnLongClickListener(userLongClick);
		roomButton.setOnClickListener(roomClick);
		roomButton.setOnLongClickListener(roomLongClick);
		backButton.setOnClickListener(backClick);
		backButton.setOnLongClickListener(backLongClick);
		settingsButton.setOnClickListener(settingsClick);
		headerLayout.setOnClickListener(headerClick);
		loadingLayout.setOnClickListener(loadingClick);
		sendButton.setEnabled(false);
		// Eight entries go into a four-column grid, so the menu lays out as two rows of four.
		List<MenuItem> menuItemList = new ArrayList<>();
		menuItemList.add(new MenuItem(this.getResources().getString(2131952058), 2131230988));
		menuItemList.add(new MenuItem(this.getResources().getString(2131952055), 2131230962));
		menuItemList.add(new MenuItem(this.getResources().getString(2131952061), 2131231029));
		menuItemList.add(new MenuItem(this.getResources().getString(2131952057), 2131230968));
		menuItemList.add(new MenuItem(this.getResources().getString(2131952068), 2131231006));
		menuItemList.add(new MenuItem(this.getResources().getString(2131952062), 2131230997));
		menuItemList.add(new MenuItem(this.getResources().getString(2131952069), 2131231028));
		menuItemList.add(new MenuItem(this.getResources().getString(2131952060), 2131231023));
		GridMenuAdapter gridAdapter = new GridMenuAdapter(this.activity, menuItemList, new GridItemListener(this));
		RecyclerView gridView = (RecyclerView) this.findViewById(2131362143);
		GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
		gridView.setLayoutManager(layoutManager);
		gridView.setAdapter(gridAdapter);

		(new Handler()).postDelayed(new DelayedAction(this, 5), 2000L);

		Intent serviceIntent = new Intent(this, ChatsiService.class);
		serviceIntent.setAction("START_SERVICE");
		// On API 26 and above the service is started through ServiceStarter.startForeground; lower
		// versions use startService.
		if (Build.VERSION.SDK_INT >= 26) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				ServiceStarter.startForeground(this, serviceIntent);
			} else {
				startService(serviceIntent);
			}
		} else {
			startService(serviceIntent);
		}

		Intent bindIntent = new Intent(this, ChatsiService.class);
		// Binds with this activity as the ServiceConnection; onServiceConnected then stores the
		// binder in chatsi.
		bindService(bindIntent, this, 1 | 64);

		// registers every @OnEvent method of this activity on the event bus
		EventHub eventBus = Globals.eventBus();
		ChatActivity subscriber = this.activity;
		// On Android, the bus's Android component class must be present. Its absence is reported
		// as a RuntimeException asking for the library.
		if (AndroidCheck.isAndroid()) {
			try {
				if (false) {
					throw (ClassNotFoundException) null;
				}
				AndroidComponentsImpl components = AndroidComponentsImpl.c;
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("It looks like you are using EventBus on Android, make sure to add the \"eventbus\" Android library to your dependencies.");
			}
		}
		Class subscriberClass = subscriber.getClass();
		ConcurrentHashMap methodCache = MethodFinder.cache;
		// Found methods are cached per class in MethodFinder.cache, so reflection runs once per
		// class and later instances go straight to subscribing.
		List subscriberMethods = (List) methodCache.get(subscriberClass);
		if (subscriberMethods == null) {
			MethodSearch search = MethodFinder.prepareSearch();
			search.clazz = subscriberClass;
			search.skipSuperclasses = false;
			// Walks from this class up through its superclasses, scanning the declared methods of
			// each. It stops at the first superclass whose name begins with java., javax.,
			// android. or androidx.
			while (true) {
				Class currentClass = (Class) search.clazz;
				if (currentClass == null) {
					break;
				}
				Method[] declaredMethods;
				try {
					declaredMethods = currentClass.getDeclaredMethods();
				} catch (Throwable error) {
					// When declared methods cannot be read, it falls back to getMethods, which
					// already includes inherited public methods. It then sets skipSuperclasses so
					// the walk ends after this class instead of scanning the parents again. A
					// LinkageError there becomes a BusException.
					try {
						declaredMethods = ((Class) search.clazz).getMethods();
					} catch (LinkageError linkageError) {
						String errorMessage = oC.i("Could not inspect methods of ".concat(((Class) search.clazz).getName()),
								". Please make this class visible to EventBus annotation processor to avoid reflection.");
						throw new BusException(errorMessage, linkageError);
					}
					search.skipSuperclasses = true;
				}
				int length = declaredMethods.length;
				for (int i = 0; i < length; i++) {
					Method method = declaredMethods[i];
					int modifiers = method.getModifiers();
					// Keeps methods that pass the modifier mask checks, take exactly one parameter
					// and carry @OnEvent. That parameter's class is the event type.
					if ((modifiers & 1) != 0 && (modifiers & 0x1448) == 0) {
						Class[] parameterTypes = method.getParameterTypes();
						if (parameterTypes.length == 1) {
							OnEvent annotation = method.getAnnotation(OnEvent.class);
							if (annotation != null) {
								Class eventType = parameterTypes[0];
								HashMap methodsByType = (HashMap) search.methodsByType;
								// methodsByType records the first method seen for each event type.
								// When a second method arrives for the same type, the stored
								// method is re-checked with checkAdd and replaced by the search
								// object as a marker. The new method is added only if checkAdd
								// accepts it, and a failed re-check of the stored method throws
								// IllegalStateException.
								Object existing = methodsByType.put(eventType, method);
								boolean add;
								if (existing == null) {
									add = true;
								} else {
									if (existing instanceof Method) {
										if (!search.checkAdd((Method) existing, eventType)) {
											throw new IllegalStateException();
										}
										methodsByType.put(eventType, search);
									}
									add = search.checkAdd(method, eventType);
								}
								if (add) {
									// Each accepted method keeps its annotation's thread mode,
									// priority and sticky flag.
									ThreadMode mode = annotation.threadMode();
									((ArrayList) search.found).add(new SubscriberMethodInfo(method, eventType, mode,
											annotation.priority(), annotation.sticky()));
								}
							}
						}
					}
				}
				if (search.skipSuperclasses) {
					search.clazz = null;
					continue;
				}
				Class superclass = ((Class) search.clazz).getSuperclass();
				search.clazz = superclass;
				// For example, ChatActivity is scanned, then compat.BaseCompatActivity, and the
				// walk ends at the first ancestor whose name has one of the platform prefixes.
				String name = superclass.getName();
				if (!name.startsWith("java.") && !name.startsWith("javax.") && !name.startsWith("android.")
						&& !name.startsWith("androidx.")) {
					continue;
				}
				search.clazz = null;
			}
			ArrayList collected = MethodFinder.collectMethods(search);
			subscriberMethods = collected;
			// A class with no matching methods cannot register and throws BusException, so an
			// empty result is never cached.
			if (collected.isEmpty()) {
				throw new BusException("Subscriber " + subscriberClass
						+ " and its super classes have no public methods with the @Subscribe annotation");
			}
			methodCache.put(subscriberClass, subscriberMethods);
		}
		// Subscribing holds the bus lock, the same monitor that unregisterBus takes.
		synchronized (eventBus) {
			for (SubscriberMethodInfo methodInfo : (List<SubscriberMethodInfo>) subscriberMethods) {
				eventBus.subscribe(subscriber, methodInfo);
			}
		}

		if (this.darkMode) {
			this.viewPager.setBackgroundColor(ColorHelper.getColor(this.activity, 2131099702));
		} else {
			this.viewPager.setBackgroundColor(ColorHelper.getColor(this.activity, 2131099700));
		}

		UiUtils.styleButton(this.activity, this.sendButton, this.darkMode);
		UiUtils.styleButton(this.activity, this.emojiButton, this.darkMode);


		if (this.darkMode) {
			this.cardView.setCardBackgroundColor(ColorHelper.getColor(this.activity, 2131099701));
			this.rootLayout.setBackgroundColor(ColorHelper.getColor(this.activity, 2131099702));
		} else {
			this.cardView.setCardBackgroundColor(ColorHelper.getColor(this.activity, 2131099699));
			this.rootLayout.setBackgroundColor(ColorHelper.getColor(this.activity, 2131099700));
		}

		if (this.darkMode) {
			this.messageInput.setHighlightColor(ColorHelper.getColor(this.activity, 2131099707));
		} else {
			this.messageInput.setHighlightColor(ColorHelper.getColor(this.activity, 2131099709));
		}

		UiUtils.styleButton(this.activity, this.menuButton, this.darkMode);
		UiUtils.styleButton(this.activity, this.attachButton, this.darkMode);
		UiUtils.styleButton(this.activity, this.userButton, this.darkMode);
		UiUtils.styleButton(this.activity, this.roomButton, this.darkMode);
		UiUtils.styleButton(this.activity, this.settingsButton, this.darkMode);
		UiUtils.styleButton(this.activity, this.backButton, this.darkMode);


		if (this.darkMode) {
			this.titleLetterView.setBackgroundColor(ColorHelper.getColor(this.activity, 2131099717));
			this.titleLetterView.setTitleColor(-16777216);
		} else {
			this.titleLetterView.setBackgroundColor(ColorHelper.getColor(this.activity, 2131099713));
			this.titleLetterView.setTitleColor(-1);
		}

		// Adds the status conversation, type 3, and sets currentName to "status". sendMessage and
		// EventRemoveConversation both treat type 3 specially.
		ChatHelper.addConversation(new Conversation("status", 3, ""));
		this.chatsi.currentName = "status".toLowerCase();
	}

	/**
	 * Dialogs are always closed. Unbinding and bus unregistration happen only when closing is
	 * false, so after reconnect, resetConnection or restartService the binding and subscriptions
	 * stay in place. A failed unbind, for example when the activity is not bound, is ignored.
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();
		this.dismissDialogs();
		if (!this.chatsi.closing) {
			try {
				this.unbindService(this);
			} catch (Exception ignored) {
			}

			this.unregisterBus();
		}

	}

	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent whose action is notification_quit, in any letter case, posts ServerQuit on the
		// bus. This activity's own ServerQuit handler then receives it.
		if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("notification_quit")) {
			ServerQuit event = new ServerQuit();
			Globals.eventBus().post(event);
		}

	}

	/**
	 * Mirrors onResume. It marks the app as not in the foreground, tells a bound and ready service
	 * that it is in the background, drops input focus, and clears the window flag that onResume
	 * adds.
	 */
	@Override
	public final void onPause() {
		super.onPause();
		this.chatsi.foreground = false;
		if (this.chatsi.isBound() && this.chatsi.isReady()) {
			this.chatsi.binder.service.setBackground(true);
		}
		messageInput.clearFocus();
		this.getWindow().clearFlags(128);
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// For request 101, stores in default preferences whether the first result equals 0. An
		// empty result array, as on a cancelled request, stores false.
		if (requestCode == 101) {
			Context context = this.activity;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			Context appContext = context.getApplicationContext();
			boolean hasPermission = grantResults.length > 0 && grantResults[0] == 0;
			prefs.edit().putBoolean(appContext.getString(2131951972), hasPermission).apply();
		}

	}

	/**
	 * Marks the app as in the foreground and the service as not in the background. Then, when the
	 * current conversation has mode 2 and unread messages, it passes that conversation's name to
	 * sendCommand.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		this.chatsi.foreground = true;
		if (this.chatsi.isBound() && this.chatsi.isReady()) {
			this.chatsi.binder.service.setBackground(false);
		}

		this.messageInput.clearFocus();

		Conversation conv = this.getCurrentConversation();

		if (conv != null) {
			if (conv.mode == 2 && conv.unread > 0) {
				this.sendCommand(conv.name);
			}
		}

		runOnUiThread(new ResumeRunnable(this, 11));
		this.getWindow().addFlags(128);
	}

	/**
	 * Stores the binder in the singleton. Only when the connection state is 3 and the launching
	 * intent carries chat_start_service does it move to state 1 and ask the service to connect;
	 * otherwise binding alone starts nothing.
	 */
	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		this.chatsi.binder = (ServiceBinder) iBinder;
		if (this.chatsi.connectionState == 3 && this.getIntent().hasExtra("chat_start_service")) {
			this.chatsi.connectionState = 1;
			if (this.chatsi.isBound() && this.chatsi.isReady()) {
				this.chatsi.binder.service.connect();
			}
		}

	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName) {
		// The binder is cleared only during an intentional close; otherwise chatsi keeps it.
		if (this.chatsi.closing) {
			this.chatsi.binder = null;
		}
	}

	/**
	 * Works like reconnect but skips the per-conversation notices and the tracker change. It sets
	 * closing, quits the client if bound, resets the state and shows the connecting notice. 1.5 s
	 * later it runs FlagActionRunnable with the shutdown flag.
	 */
	public final void restartService(boolean shutdown) {
		dismissDialogs();
		this.chatsi.closing = true;
		if (this.chatsi.isBound()) {
			IrcClient client = this.chatsi.binder.service.client;
			client.quitting = true;
			String quitMessage = client.context.getString(2131952217);
			new QuitThread(client, quitMessage).start();
		}

		this.chatsi.connectionState = 0;
		this.chatsi.resetState();
		new SnackNotice(this.activity, this.snackContainer, this.getResources().getString(2131951881), 2131099710, -1);
		(new Handler()).postDelayed(new FlagActionRunnable(this, shutdown, 5), 1500L);
	}

	/**
	 * Stores the user in the ignore list, kept as JSON in the IGNORES3 preferences, with the
	 * lowercase id mapped to the lowercase display name. Two id forms are refused with a notice,
	 * and an id already in the list gets a notice only. In every branch, the user and the lists
	 * are refreshed afterwards, and every conversation gets an EventAction for the display name.
	 */
	public final void ignoreUser(String userId, String displayName) {
		final HashMap map = IgnoreStore.getIgnored(this.activity);
		if (userId.isEmpty()) {
			new SnackNotice(this.activity, this.snackContainer, this.getResources().getString(2131951728), 2131099710, -1);
		} else if (userId.equalsIgnoreCase("0000000000000")) {
			new SnackNotice(this.activity, this.snackContainer, this.getResources().getString(2131951728), 2131099710, -1);
		} else {
			// An empty or missing stored list and a new id both take the same write path: the list
			// is re-read, the entry is added and the whole map is rewritten.
			if (map != null && !map.isEmpty()) {
				if (IgnoreStore.isIgnored(userId, this.activity)) {
					new SnackNotice(this.activity, this.snackContainer, this.getResources().getString(2131951724) + " " + displayName, 2131099710, 0);
				} else {
					Context context = this.activity;
					HashMap ignored = IgnoreStore.getIgnored(context);
					if (ignored == null) {
						ignored = new HashMap<>();
					}
					ignored.put(userId.toLowerCase(), displayName.toLowerCase());
					SharedPreferences.Editor editor = context.getSharedPreferences("IGNORES3", 0).edit();
					editor.putString("Ignore_User3", new Gson().toJson(ignored));
					editor.apply();
					new SnackNotice(this.activity, this.snackContainer, this.getResources().getString(2131951723) + " " + displayName, 2131099705, -1);
				}
			} else {
				Context context = this.activity;
				HashMap ignored = IgnoreStore.getIgnored(context);
				if (ignored == null) {
					ignored = new HashMap<>();
				}
				ignored.put(userId.toLowerCase(), displayName.toLowerCase());
				SharedPreferences.Editor editor = context.getSharedPreferences("IGNORES3", 0).edit();
				editor.putString("Ignore_User3", new Gson().toJson(ignored));
				editor.apply();
				new SnackNotice(this.activity, this.snackContainer, this.getResources().getString(2131951723) + " " + displayName, 2131099705, -1);
			}
		}

		ChatHelper.refreshUser(displayName, false);
		this.chatsi.refreshLists();

		// Errors while queueing the per-conversation actions are ignored.
		try {
			Iterator iterator = this.chatsi.getConversations().iterator();

			while (iterator.hasNext()) {
				Conversation conv = (Conversation) iterator.next();
				this.runOnUiThread(new EventAction(3, conv, displayName, false));
			}
		} catch (Exception ignored) {
		}

	}

	/**
	 * Adds the lowercased name to the JSON list in the FAVORITES preferences unless it is already
	 * there, so "Luna" is stored and later matched as "luna". A duplicate only shows a notice. The
	 * lists are refreshed in every case.
	 */
	public final void addFavorite(String user) {
		List<String> users = ChatHelper.getFavorites(this.activity);
		if (users.isEmpty()) {
			ChatActivity context = this.activity;
			ArrayList favorites = ChatHelper.getFavorites(context);
			favorites.add(user.toLowerCase());
			SharedPreferences.Editor editor = context.getSharedPreferences("FAVORITES", 0).edit();
			editor.putString("Favorite_User", new Gson().toJson(favorites));
			editor.apply();
			new SnackNotice(this.activity, this.snackContainer, this.getResources().getString(2131951902) + " " + user, 2131099705, -1);
		} else if (users.contains(user.toLowerCase())) {
			new SnackNotice(this.activity, this.snackContainer, this.getResources().getString(2131951903) + " " + user, 2131099705, 0);
		} else {
			ChatActivity context = this.activity;
			ArrayList favorites = ChatHelper.getFavorites(context);
			favorites.add(user.toLowerCase());
			SharedPreferences.Editor editor = context.getSharedPreferences("FAVORITES", 0).edit();
			editor.putString("Favorite_User", new Gson().toJson(favorites));
			editor.apply();
			new SnackNotice(this.activity, this.snackContainer, this.getString(2131951902) + " " + user, 2131099705, -1);
		}

		this.chatsi.refreshLists();
	}

	/**
	 * Empties both message lists of the conversation's adapter, then refreshes and notifies it so
	 * the page redraws empty. An unknown channel does nothing.
	 */
	public final void clearConversation(String channel) {
		Conversation localConversation = this.chatsi.getConversation(channel);
		if (localConversation != null) {
			MessageAdapter adapter = localConversation.page.getAdapter();
			adapter.visibleMessages.clear();
			adapter.allMessages.clear();

			adapter.refresh();
			adapter.notifyChanged();
		}

	}

	/**
	 * Closes every dialog field declared in this class that is currently showing, cancels the
	 * profile task if one was started, and hides the loading overlay. Each show method in this
	 * class calls it first.
	 */
	public final void dismissDialogs() {

		if (this.leaveDialog != null && this.leaveDialog.isShowing()) {
			this.leaveDialog.dismiss();
		}

		if (this.alertDialog != null && this.alertDialog.isShowing()) {
			this.alertDialog.dismiss();
		}

		if (this.roomListDialog != null && this.roomListDialog.isShowing()) {
			this.roomListDialog.dismiss();
		}

		if (this.infoDialog != null && this.infoDialog.isShowing()) {
			this.infoDialog.dismiss();
		}

		if (this.profileDialog != null && this.profileDialog.isShowing()) {
			this.profileDialog.dismiss();
		}

		if (this.messageDialog != null && this.messageDialog.isShowing()) {
			this.messageDialog.dismiss();
		}

		if (this.queryDialog != null && this.queryDialog.isShowing()) {
			this.queryDialog.dismiss();
		}

		if (this.channelDialog != null && this.channelDialog.isShowing()) {
			this.channelDialog.dismiss();
		}

		if (this.lagDialog != null && this.lagDialog.isShowing()) {
			this.lagDialog.dismiss();
		}

		if (this.snackDialog != null && this.snackDialog.isShowing()) {
			this.snackDialog.dismiss();
		}

		if (this.rawDialog != null && this.rawDialog.isShowing()) {
			this.rawDialog.dismiss();
		}

		if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
			this.loadingDialog.dismiss();
		}

		if (this.waitDialog != null && this.waitDialog.isShowing()) {
			this.waitDialog.dismiss();
		}

		if (this.chatDialog != null && this.chatDialog.isShowing()) {
			this.chatDialog.dismiss();
		}

		if (this.settingsDialog != null && this.settingsDialog.isShowing()) {
			this.settingsDialog.dismiss();
		}

		if (this.inputDialog != null && this.inputDialog.isShowing()) {
			this.inputDialog.dismiss();
		}

		if (this.friendDialog != null && this.friendDialog.isShowing()) {
			this.friendDialog.dismiss();
		}

		if (this.banDialog != null && this.banDialog.isShowing()) {
			this.banDialog.dismiss();
		}

		if (this.kickDialog != null && this.kickDialog.isShowing()) {
			this.kickDialog.dismiss();
		}



		// The task is cancelled whether or not it is still running, and the field keeps the
		// reference afterwards.
		if (this.profileTask != null) {
			this.profileTask.cancel(true);
		}

		if (this.loadingLayout.getVisibility() == View.VISIBLE) {
			this.loadingLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Removes the lowercased id from the IGNORES3 list and rewrites the list. A notice shows even
	 * when the id was not listed. When no list can be read, nothing is written or shown. The lists
	 * are refreshed either way.
	 */
	public final void unignoreUser(String user, String nick) {
		if (IgnoreStore.getIgnored(this.activity) != null) {
			Context context = this.activity;
			HashMap localMap = IgnoreStore.getIgnored(context);
			if (localMap != null) {
				localMap.remove(user.toLowerCase());
				SharedPreferences.Editor editor = context.getSharedPreferences("IGNORES3", 0).edit();
				editor.putString("Ignore_User3", new Gson().toJson(localMap));
				editor.apply();
			}
			new SnackNotice(this.activity, this.snackContainer, this.getResources().getString(2131951725) + " " + nick, 2131099705, -1);
		}

		this.chatsi.refreshLists();
	}

	/**
	 * Strips one leading '#' and lowercases the name, so "#Madrid" removes "madrid" from the JSON
	 * list in the CHANNELS preferences. The list is rewritten even when the name was not in it.
	 */
	public final void removeChannel(String channel) {
		String chan = channel.startsWith("#") ? channel.substring(1) : channel;
		Globals.getChannels(this.activity);
		ChatActivity context = this.activity;
		String lowerChan = chan.toLowerCase();
		ArrayList channels = Globals.getChannels(context);
		channels.remove(lowerChan.toLowerCase());
		SharedPreferences.Editor editor = context.getSharedPreferences("CHANNELS", 0).edit();
		editor.putString("Channel_Item", new Gson().toJson(channels));
		editor.apply();
	}

	/**
	 * Shows a confirmation dialog naming the user. The positive button passes the user to
	 * UserConfirmListener, and the negative button goes to DialogButtonListener with code 5. The
	 * dialog is stored in banDialog so dismissDialogs can close it.
	 */
	public final void confirmBan(UserInfo user) {
		this.dismissDialogs();
		ChatDialogBuilder bumpsDialog = new ChatDialogBuilder(this.activity);
		DialogParams params = (DialogParams) bumpsDialog.params;
		params.title = this.getResources().getString(2131951727);
		params.message = this.getResources().getString(2131951726, user.nick);
		bumpsDialog.background = UiUtils.dialogBackground(this.activity, this.darkMode);
		params.cancelable = true;
		bumpsDialog.setPositive(this.getString(2131951643), new UserConfirmListener(this, user, 2));
		bumpsDialog.setNegative(this.getString(2131951743), new DialogButtonListener(this, 5));
		this.banDialog = bumpsDialog.create();

		this.banDialog.show();

	}

	/**
	 * Marked not cancelable. Its positive and negative buttons go to DialogButtonListener with
	 * codes 9 and 8, and the dialog is stored in leaveDialog.
	 */
	public final void showLeaveDialog() {
		this.dismissDialogs();
		ChatDialogBuilder bumpsDialog = new ChatDialogBuilder(this.activity);
		DialogParams params = (DialogParams) bumpsDialog.params;

		params.cancelable = false;
		params.title = this.getResources().getString(2131952060);
		params.message = this.getResources().getString(2131951865);
		bumpsDialog.background = UiUtils.dialogBackground(this.activity, this.darkMode);


		bumpsDialog.setPositive(this.getResources().getString(2131951643), new DialogButtonListener(this, 9));
		bumpsDialog.setNegative(this.getResources().getString(2131951743), new DialogButtonListener(this, 8));
		this.leaveDialog = bumpsDialog.create();

		this.leaveDialog.show();

	}

	/**
	 * Shows a dialog for adding a user to a channel picked from a spinner. When user is non-empty
	 * the nick is fixed: the edit field is hidden but still filled with that nick, so
	 * AddUserClickListener reads the same name either way.
	 */
	public final void showAddDialog(String channel, String user) {
		this.dismissDialogs();
		View layout = LayoutInflater.from(this.activity).inflate(2131558476, null);
		AppCompatImageView cancel = layout.findViewById(2131362456);
		AppCompatTextView channelTV = layout.findViewById(2131362317);
		AppCompatSpinner channelSpin = layout.findViewById(2131362318);
		AppCompatTextView nickTV = layout.findViewById(2131362319);
		AppCompatEditText nickET = layout.findViewById(2131362315);
		Button okButton = layout.findViewById(2131362314);
		cancel.setOnClickListener(new ClickAction(this, 13));
		ChannelSpinnerAdapter adapter = new ChannelSpinnerAdapter(this.activity);
		channelSpin.setAdapter(adapter);
		channelTV.setText(channel);
		if (!user.isEmpty()) {
			nickET.setVisibility(View.GONE);
			nickET.setText(user);
			nickTV.setVisibility(View.VISIBLE);
			nickTV.setText(user);
		}
		okButton.setOnClickListener(new AddUserClickListener(this, adapter, channelSpin, user, nickET, channel));
		ThemedDialogBuilder alertBuilder = new ThemedDialogBuilder(this.activity, 2132017608);
		DialogParams params = (DialogParams) alertBuilder.params;

		params.view = layout;
		params.cancelable = true;
		this.inputDialog = alertBuilder.create();

		this.inputDialog.show();

		// Window changes are applied after show(). Dimming is turned off, and the window takes
		// snackContainer's current width and height, which are 0 if that view has not been laid
		// out yet.
		if (this.inputDialog.getWindow() != null) {
			this.inputDialog.getWindow().setDimAmount(0.0F);
			this.inputDialog.getWindow().clearFlags(2);
			this.inputDialog.getWindow().setLayout(snackContainer.getWidth(), snackContainer.getHeight());
		}


	}

	/**
	 * Shows the given room names sorted case-insensitively, with their count in the title. For
	 * example, ["b","A","c"] lists A, b, c under "3 ...". The caller's array is sorted in place,
	 * and the list copy is sorted again before it feeds the adapter.
	 */
	public final void showRoomList(String[] array) {
		this.dismissDialogs();
		View layout = LayoutInflater.from(this.activity).inflate(2131558479, null);
		ListView listView = layout.findViewById(2131362359);
		TextView title = layout.findViewById(2131362461);
		MaterialButton cancel = layout.findViewById(2131362456);
		UiUtils.styleButton(this.activity, cancel, this.darkMode);
		cancel.setOnClickListener(new ClickAction(this, 14));
		Comparator<String> comparator = String.CASE_INSENSITIVE_ORDER;
		Arrays.sort(array, comparator);
		List<String> roomList = new ArrayList<>(Arrays.asList(array));
		Collections.sort(roomList, comparator);
		String size = Integer.toString(array.length);
		this.roomAdapter = new NameListAdapter(this.activity, roomList);
		listView.setAdapter(this.roomAdapter);
		title.setText(size + " " + this.getResources().getString(2131952264));
		listView.setOnItemClickListener(new RoomItemClickListener(this, 2));
		ChatDialogBuilder alertBuilder = new ChatDialogBuilder(this.activity);

		DialogParams dialogParams = (DialogParams) alertBuilder.params;
		dialogParams.view = layout;
		dialogParams.cancelable = true;
		alertBuilder.background = UiUtils.dialogBackground(this.activity, this.darkMode);

		this.roomListDialog = alertBuilder.create();
		this.roomListDialog.show();
	}
}
