/*
 * Runs the main chat screen: a ViewPager of conversation tabs built from the shared Chatsi model,
 * an emoji input bar, a locked navigation drawer, and many dialogs and bottom sheets. The activity
 * starts and binds ChatsiService. Every network action goes through
 * chatService.getService().getSession(), so chatService must be set by onServiceConnected before
 * those handlers run. Broadcast receivers built around this activity are registered for the
 * service's actions, and the listener methods it implements update Conversation objects in chatsi
 * and then refresh tabs through ChatPagerAdapter. Nearly every dialog opener first calls
 * dismissAllDialogs, so only one is up at a time. The exiting flag decides whether restartToLogin
 * or onDestroy releases the receivers and the service binding.
 */
package es.dradato.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.method.TextKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.EmojiUtils;

import es.dradato.Chatsi;
import es.dradato.R;
import es.dradato.adapter.BlockListAdapter;
import es.dradato.adapter.ChannelAdapter;
import es.dradato.adapter.ChatPagerAdapter;
import es.dradato.adapter.FavoriteAdapter;
import es.dradato.adapter.MenuAdapter;
import es.dradato.adapter.MessageAdapter;
import es.dradato.adapter.SearchAdapter;
import es.dradato.adapter.UserAdapter;
import es.dradato.core.AdReceiver;
import es.dradato.core.ChannelListener;
import es.dradato.core.ChatReceiver;
import es.dradato.core.ChatsiService;
import es.dradato.core.ChatsiUser;
import es.dradato.core.ConnectionStateListener;
import es.dradato.core.ConversationReceiver;
import es.dradato.core.IrcCommandListener;
import es.dradato.core.ProfileTask;
import es.dradato.core.ServerBroadcastReceiver;
import es.dradato.core.ServerEventListener;
import es.dradato.core.ServiceBinder;
import es.dradato.model.Channel;
import es.dradato.model.Conversation;
import es.dradato.model.LanguageOption;
import es.dradato.model.Message;
import es.dradato.model.NicknameMenuEntry;
import es.dradato.preferences.ChannelList;
import es.dradato.preferences.FavoriteList;
import es.dradato.preferences.IgnoredUsers;
import es.dradato.preferences.Preferences;
import es.dradato.showcaseview.ShowcaseBuilder;
import es.dradato.showcaseview.ShowcaseConfig;
import es.dradato.ui.CropCircleTransformation;
import es.dradato.ui.MessageSwipeHelper;
import es.dradato.ui.SelectionSwipeHelper;
import es.dradato.ui.SnackbarHelper;
import es.dradato.ui.ToastHelper;
import es.dradato.util.HttpClient;
import es.dradato.util.LocaleUtils;
import es.dradato.util.MessageSender;
import es.dradato.util.TextHelper;
import es.dradato.util.ThemeHelper;
import es.dradato.views.FooterNavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Implements the channel, command, connection and server listener interfaces so that objects built
 * around this activity can report events to it. The callbacks update views directly.
 */
public class ChatActivity extends AppCompatActivity implements ServiceConnection, ChannelListener, IrcCommandListener, ConnectionStateListener, ServerEventListener {

    /**
     * Shared model of conversations, current section, connection state and query permissions. It
     * is static and reassigned from Chatsi.getInstance() in every onCreate, so code outside the
     * activity can reach it as ChatActivity.chatsi.
     */
    public static Chatsi chatsi;
    /**
     * Read once in onCreate. darkTheme is not refreshed anywhere in this class, so a theme change
     * only shows after the activity is recreated.
     */
    private Preferences settings;
    private boolean darkTheme;

    /**
     * Used by the nick completion button to complete a partial nick in the input field against the
     * current tab.
     */
    private MessageSender messageSender;

    /**
     * Maps tab positions to Conversation objects and their MessageAdapter. indexOfName returns -1
     * when no tab has the name, and callers check for that before using the index.
     */
    private ChatPagerAdapter pagerAdapter;
    private SearchAdapter searchAdapter;
    private EmojiPopup emojiPopup;

    private RelativeLayout mainLayout;
    private RelativeLayout footerLayout;
    private EmojiEditText inputField;
    private TextView badgeText;
    private TextView alertsText;
    private RelativeLayout badgeContainer;

    private ViewPager pager;
    private TabLayout tabLayout;

    private DrawerLayout drawer;
    private FooterNavigationView footerNavigation;
    private SwitchCompat querySwitch;
    private SwitchCompat notificationSwitch;

    private TextView fontSizeText;
    private SeekBar fontSizeSeekBar;
    private TextView emojiSizeText;
    private SeekBar emojiSizeSeekBar;

    private TextView profileNickText;
    private ImageView profilePhoto;
    /**
     * Profile lookup started from the user dialog or user menu. dismissAllDialogs cancels it, so
     * opening another dialog stops a running lookup.
     */
    private ProfileTask userInfoTask;
    /**
     * Nick availability check started by the nick dialog when a new nick is entered without a
     * password.
     */
    private NickCheckTask nickCheckTask;

    private FloatingActionButton sendButton;
    private ImageButton searchButton;
    private ImageButton emoticonButton;
    private ImageButton menuButton;
    private ImageButton usersButton;
    private ImageButton moreButton;
    private ImageButton closeButton;

    /**
     * Set only by the nick dialog checkbox and reset to false each time that dialog opens. While
     * true, an empty password blocks the nick change.
     */
    private boolean passwordRequired = false;
    /**
     * Set to true by disconnectAndExit and exitChat before restartToLogin releases the receivers
     * and the binding. onDestroy reads it so that this release does not happen twice.
     */
    private boolean exiting = false;

    /**
     * Binder to ChatsiService. It is null until onServiceConnected runs. onDestroy sets it back to
     * null, and so does onServiceDisconnected while exiting.
     */
    private ServiceBinder chatService;
    private ChatReceiver chatReceiver;
    private AdReceiver adReceiver;
    private ServerBroadcastReceiver serverReceiver;
    private ConversationReceiver conversationReceiver;

    /**
     * Holds a Handler only while a tab selection is being posted. selectChannelTab sets it back to
     * null right after posting, and the posted runnable still runs because the message queue keeps
     * it.
     */
    private Handler tabHandler;
    /**
     * Created fresh by showAdProgress to post adRunnable. adRunnable clears it once it has run.
     */
    private Handler uiHandler;

    private BottomSheetDialog menuBottomSheet;
    private BottomSheetDialog userBottomSheet;
    private BottomSheetDialog userMenuSheet;
    private BottomSheetDialog userMenuBottomSheet;
    private AlertDialog progressDialog;
    private AlertDialog commandDialog;
    private AlertDialog kickDialog;
    private AlertDialog lostConnectionDialog;
    private AlertDialog banDialog;
    private AlertDialog disconnectedDialog;
    private AlertDialog blockListDialog;
    private AlertDialog favoritesDialog;
    private AlertDialog nickDialog;
    private AlertDialog searchDialog;
    private AlertDialog channelsDialog;
    private AlertDialog disconnectDialog;
    private AlertDialog adDialog;
    private AlertDialog replyDialog;
    private AlertDialog closeRoomDialog;

    /**
     * Start time in milliseconds of the current 10-second flood window. 0 means no window is open.
     * checkSendFlood reads and resets it.
     */
    long floodWindowStart = 0L;
    /**
     * Messages counted in the current flood window. It is shared by all conversations, so sends to
     * different tabs add to the same count.
     */
    int floodCount = 0;
    /**
     * Names of conversations muted for sending. sendMessage refuses to send to them until the
     * 30-second timer from checkSendFlood removes the name.
     */
    private ArrayList<String> floodedChannels = new ArrayList<>();

    @SuppressLint("SetTextI18n")
    private void showChannelListProgress() {
        dismissAllDialogs();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
        TextView progressTitle = (TextView) view.findViewById(R.id.message);
        progressTitle.setText(getResources().getString(R.string.alert_load_chanlist));
        AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeHelper.getDialogNormalStyle(darkTheme));
        builder.setCancelable(false);
        builder.setView(view);
        progressDialog = builder.create();
        progressDialog.show();
    }

    @SuppressLint("InflateParams")
    private void showCommandDialog() {
        dismissAllDialogs();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_command, null);
        final EditText input = (EditText) view.findViewById(R.id.comando);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeHelper.getDialogNormalStyle(darkTheme));
        builder.setTitle(getResources().getString(R.string.dialog_command_title));
        builder.setView(view);
        builder.setCancelable(true);
        builder.setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String command = input.getText().toString();

                // Commands starting with /me or /nick are dropped without sending. The AlertDialog
                // positive button still closes the dialog.
                if (command.toLowerCase().startsWith("/me"))
                    return;

                if (command.toLowerCase().startsWith("/nick"))
                    return;

                // Traced: "/msg bob hi" becomes "PRIVMSG  bob hi", with two spaces because the
                // space after /msg is kept. A leading "/" is then stripped, so "/join #x" becomes
                // "join #x". A bare "msg bob hi" also becomes "PRIVMSG  bob hi". The lowercase
                // match means "/MSG" is rewritten too.
                while (command.toLowerCase().startsWith("/msg"))
                    command = "PRIVMSG " + command.substring(4);

                while (command.startsWith("/"))
                    command = command.substring(1);

                while (command.toLowerCase().startsWith("msg"))
                    command = "PRIVMSG " + command.substring(3);

                // Sent after the rewrite. Any command other than /me and /nick reaches the server
                // unchanged except for the prefix handling above.
                chatService.getService().getSession().sendRaw(command);
                commandDialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                commandDialog.cancel();
            }
        });
        commandDialog = builder.create();
        commandDialog.show();
    }

    /**
     * Joins a channel typed or picked by the user. A leading "#" is removed first and added back
     * when joining, so "#spain" and "spain" both join "#spain".
     */
    private void joinChannel(String command) {
        if (command.startsWith("#"))
            command = command.substring(1);
        try {
            // The name must be longer than two characters after the "#" is removed. For example
            // "#ab" becomes "ab", nothing is joined, and no exception is raised.
            if (command.length() > 2) {
                // Waits half a second on the calling thread before the join. Any exception from
                // the wait or from the session is printed and the join is skipped.
                Thread.sleep(500);
                chatService.getService().getSession().join("#" + command);
                // Records the name without "#" and lower-cased in the recent channel list, then
                // reloads the session lists.
                addRecentChannel(command);
                chatService.getService().getSession().loadLists();
                // Passes the tab count, one past the last index. ViewPager clamps this to the last
                // page, which is where a newly added tab ends up.
                pager.setCurrentItem(pagerAdapter.getCount(), false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the four-step showcase over the input field, menu button, users button and badge only
     * on the first chat. The first-chat flag is cleared after the sequence starts, which stops the
     * later call in onCreate from repeating it.
     */
    private void showTutorial() {
        if (settings.isFirstChat()) {
            ShowcaseConfig config = new ShowcaseConfig();
            // Each showcase step appears 200 ms after the previous one is dismissed.
            config.setDelay(200L);
            ShowcaseBuilder sequence = new ShowcaseBuilder(this);
            sequence.setConfig(config);
            sequence.addSequenceItem(inputField, getResources().getString(R.string.tutorial_chat_1), "OK");
            sequence.addSequenceItem(menuButton, getResources().getString(R.string.tutorial_chat_2), "OK");
            sequence.addSequenceItem(usersButton, getResources().getString(R.string.tutorial_chat_3), "OK");
            sequence.addSequenceItem(badgeContainer, getResources().getString(R.string.tutorial_chat_4), "OK");
            sequence.start();
            settings.setFirstChat(false);
        }
    }

    /**
     * Shows the progress dialog, waits half a second, then asks the session for the channel list.
     * The list arrives later through onChannelsList. If the request throws, the progress dialog is
     * closed at once so it does not stay up.
     */
    private void requestChannelList() {
        showChannelListProgress();
        try {
            Thread.sleep(500);
            chatService.getService().getSession().listChannels();
        } catch (Exception e) {
            dismissAllDialogs();
        }
    }

    @SuppressLint("SetTextI18n, InflateParams")
    private void showAdProgress() {
        dismissAllDialogs();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
        TextView progressTitle = (TextView) view.findViewById(R.id.message);
        progressTitle.setText(getResources().getString(R.string.alert_ad));
        AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeHelper.getDialogNormalStyle(darkTheme));
        builder.setCancelable(false);
        builder.setView(view);
        adDialog = builder.create();
        adDialog.show();
        // A new Handler is made on each call. adRunnable removes its own callbacks from it and
        // sets the field to null after running.
        uiHandler = new Handler();
        uiHandler.postDelayed(adRunnable, 3500);
    }

    /**
     * Opens the right menu for a user picked in the current tab. In a type 1 tab the nick must
     * match exactly one name in the session's user list. The match ignores case and mention
     * prefixes.
     */
    private void handleUserMention(ChatsiUser selectedUser) {
        // A null or empty nick after stripping the mention prefix ends the method without showing
        // anything.
        String selectedName = TextHelper.stripMentionPrefix(selectedUser.getNick());
        if (selectedName == null)
            return;
        if (selectedName.isEmpty())
            return;
        Conversation currentTab = pagerAdapter.tabModelAt(pager.getCurrentItem());
        // Type 1 tabs are checked against the session's user names, and type 2 tabs open the user
        // menu for the tab's own nick. Other types do nothing.
        if (currentTab.getType() == 1) {
            String[] names = chatService.getService().getSession().getUserNames(currentTab.getName());
            if (names != null) {
                List<Integer> matches = new ArrayList<>();
                for (int i = 0; i < names.length; i++) {
                    String current = TextHelper.stripMentionPrefix(names[i]);
                    current = current.toLowerCase();
                    if (current.equals(selectedName.toLowerCase())) {
                        matches.add(i);
                    }
                }
                // Exactly one match opens the user dialog, or the ad wait dialog if an ad is
                // ready. No match shows a not-connected toast. Two or more matches, for example
                // "ana" and "@Ana" after prefix stripping, show nothing.
                if (matches.size() == 1) {
                    if (chatService.getService().isAdReady()) {
                        showAdProgress();
                    } else {
                        showUserDialog(selectedUser);
                    }
                } else if (matches.size() == 0) {
                    new ToastHelper(this, getResources().getString(R.string.message_not_connected), 2).show();
                }
            }
        } else if (currentTab.getType() == 2) {
            dismissAllDialogs();
            showUserMenu(new ChatsiUser("", currentTab.getName(), currentTab.getHost(), currentTab.getRank()));
        }
    }

    /**
     * Validates and sends text from the input field to the current tab. The checks run in a fixed
     * order. Content limits apply to type 1 tabs only, then the offline notice, then the flood
     * mute, then the split between plain text and slash commands. A rejected message stays in the
     * field.
     */
    private void sendMessage(String originalMessage) {
        Conversation currentTab = pagerAdapter.tabModelAt(pager.getCurrentItem());
        // A missing tab or empty text returns before any check, so an Enter press on an empty
        // field does nothing.
        if (currentTab == null)
            return;
        if (originalMessage.equals(""))
            return;
        if (originalMessage.isEmpty())
            return;
        if (currentTab.getType() == 1) {
            // All non-digit characters are removed and the digits counted. For example "call 612
            // 345 678" keeps 9 digits and is refused, because 8 or more digits are rejected even
            // when they are split up.
            if (originalMessage.replaceAll("\\D", "").length() >= 8) {
                new SnackbarHelper(this, footerLayout, getResources().getString(R.string.alert_send_number), R.color.colorRed, Snackbar.LENGTH_LONG).show();
                return;
            }

            // More than 200 characters is refused, and the snackbar appends the actual length. For
            // example a 215-character message shows the alert text followed by 215.
            if (originalMessage.length() > 200) {
                new SnackbarHelper(this, footerLayout, getResources().getString(R.string.alert_send_length) + originalMessage.length(), R.color.colorRed, Snackbar.LENGTH_LONG).show();
                return;
            }
            // More than five emoji is refused. For example six smileys are rejected and five are
            // sent.
            int emojis = EmojiUtils.emojisCount(originalMessage);
            if (5 < emojis) {
                new SnackbarHelper(this, footerLayout, getResources().getString(R.string.alert_send_emoji), R.color.colorRed, Snackbar.LENGTH_LONG).show();
                return;
            }
        }
        // When offline, an error line is added to the current section and that section is
        // refreshed. The method then goes on to the flood check and the send below.
        if (!chatsi.isConnected()) {
            Message message = new Message(null, getString(R.string.message_error_disconnected), null, 1);
            message.setColor(-1092784);
            chatsi.getChat(chatsi.getCurrentSection()).addMessage(message);
            onNewMessage(chatsi.getCurrentSection());
        }
        // A conversation muted by checkSendFlood refuses every message, slash commands included,
        // until its 30-second timer ends.
        if (floodedChannels.contains(currentTab.getName())) {
            new SnackbarHelper(this, footerLayout, getResources().getString(R.string.alert_send_flood), R.color.colorRed, Snackbar.LENGTH_LONG).show();
            return;
        }
        // Plain text is added locally under the own nick before it is sent, then counted for
        // flood. Type 3 tabs accept no plain text, and the method returns before the field is
        // cleared.
        if (!originalMessage.trim().startsWith("/")) {
            if (currentTab.getType() == 3) return;
            String nick = chatService.getService().getSession().getNick();
            currentTab.addMessage(new Message(nick, originalMessage, "", 0));
            chatService.getService().getSession().sendPrivmsg(currentTab.getName(), originalMessage);
            checkSendFlood(currentTab.getName());
            onNewMessage(currentTab.getName());
        } else if (originalMessage.trim().toLowerCase().startsWith("/enable")) {
            chatsi.setShowServerNotices(true);
            new SnackbarHelper(this, footerLayout, "NickServ Activado!", R.color.colorGreen, Snackbar.LENGTH_LONG).show();
        } else if (originalMessage.trim().startsWith("/")) {
            showCommandDialog();
        } else {
            chatService.getService().getSession().sendRaw(originalMessage);
        }
        // Clears the field, then resets its key listener state such as pending meta keys, so the
        // next message starts clean.
        inputField.setText("");
        TextKeyListener.clear(inputField.getText());
    }

    /**
     * Loads the bundled default photo into the drawer header. Both caches are skipped and the
     * image is cropped to a circle. setupNavigation uses it when authentication is off.
     */
    private void loadDefaultPhoto() {
        RequestCreator request = Picasso.with(ChatActivity.this).load(R.drawable.photo_default);
        request.memoryPolicy(MemoryPolicy.NO_CACHE);
        request.networkPolicy(NetworkPolicy.NO_CACHE);
        request.transform(new CropCircleTransformation());
        request.noFade();
        request.into(profilePhoto);
    }

    @Override
    public void onMessageLongClick(String sender, String text, boolean copyLong) {
        if (!chatService.getService().getSession().getNick().toLowerCase().equalsIgnoreCase(sender)) {
            if (!copyLong) {
                MessageSender ms = new MessageSender(this);
                String link = MessageSender.findLink(text);
                if (link == null) {
                    onReply(sender);
                    return;
                } else
                    ms.showLinkDialog(link.trim(), sender, text);
            } else {
                MessageSender ms = new MessageSender(this);
                String link = MessageSender.findLink(text);
                if (link == null) {
                    MessageSender.copyText(sender + " : " + text, this);
                    return;
                } else
                    ms.showLinkDialog(link.trim(), sender, text);
            }
        }
    }

    @Override
    public void onPart(String target) {
        closeConversation(target, true);
    }

    /**
     * Nick completion button. It needs some non-blank text to complete, otherwise a snackbar asks
     * for it.
     */
    View.OnClickListener nickCompletionListener = new View.OnClickListener() {
        @SuppressLint("RestrictedApi")
        @Override
        public void onClick(View view) {
            if (inputField.getText() == null)
                return;
            if (inputField.getText().toString().trim().equals("")) {
                new SnackbarHelper(ChatActivity.this, footerLayout, getResources().getString(R.string.alert_nick_completion), R.color.colorRed, Snackbar.LENGTH_LONG).show();
            } else {
                messageSender.completeNick(inputField, pagerAdapter.tabModelAt(pager.getCurrentItem()), chatService);
            }
        }
    };

    /**
     * Send button. It reads the current text and runs it through sendMessage, which does all
     * validation.
     */
    View.OnClickListener sendListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (inputField.getText() == null)
                return;
            String currentMessage = inputField.getText().toString();
            sendMessage(currentMessage);
        }
    };

    /**
     * A long press on the send button opens or closes the emoji keyboard. It returns true so no
     * click follows.
     */
    View.OnLongClickListener sendLongListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            toggleEmojiPopup();
            return true;
        }
    };

    View.OnClickListener emojiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleEmojiPopup();
        }
    };

    /**
     * The menu, users and badge buttons all show the ad wait dialog instead of their action while
     * the service reports an ad ready.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (chatService.getService().isAdReady()) {
                showAdProgress();
            } else {
                toggleDrawer();
            }
        }
    };

    View.OnClickListener usersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (chatService.getService().isAdReady()) {
                showAdProgress();
            } else {
                showUserList();
            }
        }
    };

    /**
     * Type 1 tabs ask for confirmation before closing, because closing also parts the channel.
     * Other tabs close at once.
     */
    View.OnClickListener closeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Conversation conversation = pagerAdapter.tabModelAt(pager.getCurrentItem());
            if (conversation != null) {
                if (conversation.getType() == 1) {
                    confirmCloseRoom(conversation);
                } else {
                    closeConversation(conversation.getName(), true);
                }
            }
        }
    };

    /**
     * Picks the menu by tab type: type 3 gets the server menu, type 1 the chat menu, and type 2
     * the user menu for the tab's nick and host.
     */
    View.OnClickListener moreClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Conversation conversation = pagerAdapter.tabModelAt(pager.getCurrentItem());
            if (conversation.getType() == 3) {
                showServerMenu();
            } else if (conversation.getType() == 1) {
                showChatMenu();
            } else if (conversation.getType() == 2) {
                ChatsiUser user = new ChatsiUser("", conversation.getName(), conversation.getHost(), conversation.getRank());
                showUserMenu(user);
            }
        }
    };

    View.OnClickListener badgeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (chatService.getService().isAdReady()) {
                showAdProgress();
            } else {
                // Opens TabsActivity. No extras are passed, so that screen has to read the shared
                // model.
                Intent it = new Intent(ChatActivity.this, TabsActivity.class);
                startActivity(it);
            }
        }
    };

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            int currentTabIndex = pager.getCurrentItem();
            ChatPagerAdapter pagerAdapter = (ChatPagerAdapter) pager.getAdapter();
            if (pagerAdapter != null) {
                Conversation currentConversationChat = pagerAdapter.tabModelAt(currentTabIndex);
                String lastSection = chatsi.getCurrentSection();
                Conversation lastConversation = chatsi.getChat(lastSection);
                if (lastConversation != null) {
                    lastConversation.setState(1);
                }
                // Unread mentions are acknowledged through the service as soon as their tab comes
                // into view.
                if (currentConversationChat.getMentions() > 0) {
                    Intent intent = new Intent(ChatActivity.this, ChatsiService.class);
                    intent.setAction("ACTION_ACK_NEW_MENTIONS");
                    intent.putExtra("MENTIONS_NAME", currentConversationChat.getName());
                    startService(intent);
                }
                currentConversationChat.setState(2);
                chatsi.setCurrentSection(currentConversationChat.getName());
            }
        }
    };

    private final View.OnKeyListener inputKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Consumes every Enter key event so no newline reaches the field. Once a send clears
            // the field, a later Enter event for the same press finds it empty and sendMessage
            // returns early.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (inputField.getText() != null) {
                    String currentMessage = inputField.getText().toString();
                    sendMessage(currentMessage);
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Drawer menu actions. Account and settings use request codes 2 and 1, which onActivityResult
     * matches. The drawer is closed after any item, even an unknown one.
     */
    NavigationView.OnNavigationItemSelectedListener navigationListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.nav_account:
                    ChatActivity.this.startActivityForResult(new Intent(ChatActivity.this, CuentaActivity.class), 2);
                    break;
                case R.id.nav_blocks:
                    ChatActivity.this.showBlockListDialog();
                    break;
                case R.id.nav_changenick:
                    showNickChangeDialog();
                    break;
                case R.id.nav_channellist:
                    requestChannelList();
                    break;
                case R.id.nav_disconnect:
                    showDisconnectDialog();
                    break;
                case R.id.nav_favorites:
                    showFavoritesDialog();
                    break;
                case R.id.nav_reconnect:
                    reconnect();
                    break;
                case R.id.nav_settings:
                    ChatActivity.this.startActivityForResult(new Intent(ChatActivity.this, SettingsActivity.class), 1);
                    break;
                default:
                    break;
            }
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
            }
            return true;
        }
    };

    /**
     * Runs 3.5 seconds after showAdProgress. It closes the wait dialog and shows the interstitial
     * only if Google Play services is present, an ad is ready and it has loaded. It then restarts
     * the ad timer, so the next ad waits a full interval.
     */
    final Runnable adRunnable = new Runnable() {
        @Override
        public void run() {
            dismissAllDialogs();
            if (TextHelper.isGoogleServicesInstalled(ChatActivity.this)) {
                if (chatService.getService().isAdReady()) {
                    if (chatService.getService().getAdView().isLoaded()) {
                        chatService.getService().getAdView().show();
                    }
                }
            }
            chatService.getService().stopAdTimer();
            chatService.getService().startAdTimer();
            uiHandler.removeCallbacks(adRunnable);
            uiHandler = null;
        }
    };

    @Override
    public void onSendMessage(String target, String text) {
        Conversation chat = chatsi.getChat(target);
        if (chat != null) {
            String currentNick = chatService.getService().getSession().getNick();
            chat.addMessage(new Message(currentNick, text, "", 0));
            chatService.getService().getSession().sendPrivmsg(chat.getName(), text);
            onNewMessage(chat.getName());
            if (chat.getMentions() > 0) {
                Intent intent = new Intent(this, ChatsiService.class);
                intent.setAction("ACTION_ACK_NEW_MENTIONS");
                intent.putExtra("MENTIONS_NAME", chat.getName());
                startService(intent);
            }
        }
    }

    /**
     * Keeps recent channels lower-cased and without duplicates. When the stored list is null or
     * empty, the name is added without a lookup. For example "Spain" is stored once as "spain".
     */
    public void addRecentChannel(String channel) {
        ChannelList channels = new ChannelList();
        List<String> channellist = channels.loadChannels(this);
        if (channellist != null && !channellist.isEmpty()) {
            if (!channellist.contains(channel.toLowerCase())) {
                channels.addChannel(this, channel.toLowerCase());
            }
        } else {
            channels.addChannel(this, channel.toLowerCase());
        }
    }

    /**
     * Confirms a user-requested disconnect. Accept disconnects the session and returns to login
     * through disconnectAndExit. The dialog cannot be dismissed by tapping outside it.
     */
    public void showDisconnectDialog() {
        dismissAllDialogs();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeHelper.getDialogNormalStyle(darkTheme));
        builder.setMessage(getResources().getString(R.string.dialog_disconnect_text));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                disconnectDialog.dismiss();
                disconnectAndExit();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                disconnectDialog.dismiss();
            }
        });
        disconnectDialog = builder.create();
        disconnectDialog.show();
    }

    /**
     * Tears down in a fixed order: wait one second, shut the service down, unregister receivers,
     * stop and unbind the service, close dialogs, then open LoginActivity with chat_is_close and
     * finish. Both callers set exiting first, so onDestroy does not unregister or unbind a second
     * time, which Android rejects with an exception.
     */
    public void restartToLogin() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        chatService.getService().shutdown();
        unregisterReceivers();
        stopChatService();
        dismissAllDialogs();
        Intent intent = new Intent(ChatActivity.this, LoginActivity.class);
        intent.putExtra("chat_is_close", true);
        ChatActivity.this.startActivity(intent);
        ChatActivity.this.finish();
    }

    @Override
    public void onUnblock(String host, String nick) {
        IgnoredUsers blocked = new IgnoredUsers();
        HashMap<String, String> blocklist = blocked.loadIgnored(this);
        if (blocklist != null) {
            blocked.removeIgnored(this, host);
            new ToastHelper(ChatActivity.this, getResources().getString(R.string.blocked_delete) + " " + nick, 0).show();
        }
        chatService.getService().getSession().loadLists();
    }

    @SuppressLint("InflateParams")
    public void showChannelListDialog(ArrayList<Channel> listchannels) {
        dismissAllDialogs();
        // Sorts a copy, so the session's list keeps its order.
        ArrayList<Channel> items = new ArrayList<>(listchannels);
        try {
            Collections.sort(items, new Comparator<Channel>() {
                @Override
                public int compare(Channel object1, Channel object2) {
                    // Compares second to first, so the order is by user count, highest first. For
                    // example counts 5, 40 and 12 become 40, 12, 5. If sorting throws, the list is
                    // shown unsorted.
                    return Integer.valueOf(object2.getUserCount()).compareTo(object1.getUserCount());
                }
            });
        } catch (Exception e) {

        }
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_chanels, null);
        final ListView listView = (ListView) view.findViewById(R.id.chanList);
        final ImageButton close = (ImageButton) view.findViewById(R.id.toolbar_close);
        final EditText name = (EditText) view.findViewById(R.id.nameChannel);
        if (darkTheme) {
            ThemeHelper.setDrawableTint(close.getDrawable(), getResources().getColor(R.color.colorTextDark));
            LinearLayout footer = (LinearLayout) view.findViewById(R.id.footerbar);
            footer.setBackgroundColor(getResources().getColor(R.color.colorDarkBackground));
        } else {
            ThemeHelper.setDrawableTint(close.getDrawable(), getResources().getColor(R.color.colorText));
        }
        Button change = (Button) view.findViewById(R.id.joinChannel);
        if (darkTheme) {
            change.setTextColor(ContextCompat.getColor(this, R.color.colorDark));
        }
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                channelsDialog.dismiss();
            }
        });

        final ChannelAdapter adapter = new ChannelAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                joinChannel(adapter.getChannelName(position));
                channelsDialog.dismiss();
            }
        });
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String channel = name.getText().toString().trim();
                // After trimming, the typed name must be longer than two characters before the
                // dialog closes. joinChannel repeats the length check after removing a leading
                // "#".
                if (!channel.trim().equals("") && !channel.trim().equals(" ") && !channel.isEmpty() && channel.trim().length() > 2) {
                    joinChannel(channel);
                    channelsDialog.dismiss();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeHelper.getDialogFullStyle(darkTheme));
        builder.setView(view);
        builder.setCancelable(true);
        channelsDialog = builder.create();
        channelsDialog.show();
        // The window is made transparent with no dimming and sized to the main layout, plus 48
        // pixels of height, so it covers the chat screen. The same sizing is used for the block
        // and favorite lists.
        if (channelsDialog.getWindow() != null) {
            channelsDialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
            channelsDialog.getWindow().setDimAmount(0.0f);
            channelsDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            channelsDialog.getWindow().setLayout(mainLayout.getWidth(), mainLayout.getHeight() + 48);
        }
    }

    /**
     * Closes every AlertDialog and bottom sheet this activity keeps in a field, if it is showing,
     * and cancels a running profile lookup. The nick check task is not cancelled here.
     */
    public void dismissAllDialogs() {
        if (disconnectDialog != null && disconnectDialog.isShowing())
            disconnectDialog.dismiss();
        if (userBottomSheet != null && userBottomSheet.isShowing())
            userBottomSheet.dismiss();
        if (channelsDialog != null && channelsDialog.isShowing())
            channelsDialog.dismiss();
        if (searchDialog != null && searchDialog.isShowing())
            searchDialog.dismiss();
        if (nickDialog != null && nickDialog.isShowing())
            nickDialog.dismiss();
        if (favoritesDialog != null && favoritesDialog.isShowing())
            favoritesDialog.dismiss();
        if (blockListDialog != null && blockListDialog.isShowing())
            blockListDialog.dismiss();
        if (disconnectedDialog != null && disconnectedDialog.isShowing())
            disconnectedDialog.dismiss();
        if (banDialog != null && banDialog.isShowing())
            banDialog.dismiss();
        if (lostConnectionDialog != null && lostConnectionDialog.isShowing())
            lostConnectionDialog.dismiss();
        if (kickDialog != null && kickDialog.isShowing())
            kickDialog.dismiss();
        if (commandDialog != null && commandDialog.isShowing())
            commandDialog.dismiss();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (userMenuSheet != null && userMenuSheet.isShowing())
            userMenuSheet.dismiss();
        if (userMenuBottomSheet != null && userMenuBottomSheet.isShowing())
            userMenuBottomSheet.dismiss();
        if (menuBottomSheet != null && menuBottomSheet.isShowing())
            menuBottomSheet.dismiss();
        if (adDialog != null && adDialog.isShowing())
            adDialog.dismiss();
        if (closeRoomDialog != null && closeRoomDialog.isShowing())
            closeRoomDialog.dismiss();
        if (replyDialog != null && replyDialog.isShowing())
            replyDialog.dismiss();
        if (userInfoTask != null)
            userInfoTask.cancel(true);
    }

    /**
     * Removes a channel from the recent list using the same lower-cased, "#"-less form that
     * addRecentChannel stores. For example "#Spain" removes "spain". Nothing happens if the list
     * cannot be loaded.
     */
    public void removeRecentChannel(String channel) {
        if (channel.startsWith("#"))
            channel = channel.substring(1);
        ChannelList channels = new ChannelList();
        List<String> channellist = channels.loadChannels(this);
        if (channellist != null) {
            channels.removeChannel(this, channel.toLowerCase());
        }
    }

    /**
     * Full user-initiated exit. Reconnects are blocked, the session is disconnected, the
     * connection state is set to 0 and all chats are cleared, then restartToLogin runs. The
     * exiting flag must be set before restartToLogin so onDestroy skips its own cleanup.
     */
    public void disconnectAndExit() {
        dismissAllDialogs();
        exiting = true;
        chatsi.setConnectAllowed(false);
        chatService.getService().getSession().disconnect();
        chatsi.setConnectionState(0);
        chatsi.resetChats();
        restartToLogin();
    }

    /**
     * Tells the user they were banned from a channel and drops it from recent channels. The name
     * is shown without its first character and upper-cased, so "#spain" reads "SPAIN".
     */
    public void showBanDialog(String channel) {
        removeRecentChannel(channel);
        dismissAllDialogs();
        channel = channel.substring(1).toUpperCase();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeHelper.getDialogNormalStyle(darkTheme));
        builder.setTitle(getResources().getString(R.string.dialog_ban_title));
        builder.setMessage(getResources().getString(R.string.dialog_ban_text) + ": " + channel);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                banDialog.dismiss();
            }
        });
        banDialog = builder.create();
        banDialog.show();
    }

    /**
     * Like disconnectAndExit but without calling disconnect or resetting the connection state. It
     * is used after the server has already dropped the link or the user declined to reconnect.
     */
    public void exitChat() {
        dismissAllDialogs();
        exiting = true;
        chatsi.setConnectAllowed(false);
        chatsi.resetChats();
        restartToLogin();
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    public void showBlockListDialog() {
        dismissAllDialogs();
        chatService.getService().getSession().loadLists();
        IgnoredUsers ignored = new IgnoredUsers();
        HashMap<String, String> blocklist = ignored.loadIgnored(this);
        if (blocklist.size() == 0) {
            new ToastHelper(ChatActivity.this, getResources().getString(R.string.block_list_empty), 0).show();
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_block, null);
        final ImageButton close = (ImageButton) view.findViewById(R.id.toolbar_close);
        TextView title = (TextView) view.findViewById(R.id.toolbar_title);
        title.setText(getResources().getString(R.string.title_blocklist) + " (" + blocklist.size() + ")");
        if (darkTheme) {
            ThemeHelper.setDrawableTint(close.getDrawable(), getResources().getColor(R.color.colorTextDark));
        } else {
            ThemeHelper.setDrawableTint(close.getDrawable(), getResources().getColor(R.color.colorText));
        }
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.block_list);
        final BlockListAdapter adapter = new BlockListAdapter(this, blocklist);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blockListDialog.dismiss();
            }
        });
        rv.setLayoutManager(new LinearLayoutManager(ChatActivity.this));
        rv.setAdapter(adapter);
        rv.setHasFixedSize(true);
        SelectionSwipeHelper helper = new SelectionSwipeHelper(ChatActivity.this, rv);
        helper.attachSwipe();
        helper.setListener(new SelectionSwipeHelper.OnSelectedListener() {
            @Override
            public void onSelected(String nick) {
                adapter.reload();
                chatService.getService().getSession().loadLists();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeHelper.getDialogFullStyle(darkTheme));
        builder.setView(view);
        builder.setCancelable(true);
        blockListDialog = builder.create();
        blockListDialog.show();
        if (blockListDialog.getWindow() != null) {
            blockListDialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
            blockListDialog.getWindow().setDimAmount(0.0f);
            blockListDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            blockListDialog.getWindow().setLayout(mainLayout.getWidth(), mainLayout.getHeight() + 48);
        }
    }

    /**
     * Asks before closing a type 1 tab. Accept closes it, parting the channel, and moves the
     * selection one tab left.
     */
    public void confirmCloseRoom(final Conversation conversation) {
        dismissAllDialogs();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeHelper.getDialogNormalStyle(darkTheme));
        builder.setMessage(getResources().getString(R.string.alert_close_room));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                closeRoomDialog.dismiss();
                closeConversation(conversation.getName(), true);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                closeRoomDialog.dismiss();
            }
        });
        closeRoomDialog = builder.create();
        closeRoomDialog.show();
    }

    @SuppressLint("InflateParams")
    public void showChatMenu() {
        dismissAllDialogs();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_menu, null);
        ListView listView = (ListView) view.findViewById(R.id.list);
        // The room name is captured when the menu opens, so an action applies to the tab that was
        // current then.
        Conversation current = pagerAdapter.tabModelAt(pager.getCurrentItem());
        final String roomTitle = current.getName();
        ArrayList<LanguageOption> items = new ArrayList<>();
        final MenuAdapter adapter = new MenuAdapter(this, items);

        items.add(new LanguageOption(getResources().getString(R.string.user_close), R.drawable.ic_close_white_24dp));
        items.add(new LanguageOption(getResources().getString(R.string.user_clear), R.drawable.ic_clear_black_24dp));
        items.add(new LanguageOption(getResources().getString(R.string.user_userlist), R.drawable.ic_people_white_24dp));
        items.add(new LanguageOption(getResources().getString(R.string.user_roomlist), R.drawable.ic_assignment_white_24dp));

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    closeConversation(roomTitle, true);
                }
                if (position == 1) {
                    clearChat(roomTitle);
                }
                if (position == 2) {
                    if (chatService.getService().isAdReady()) {
                        showAdProgress();
                    } else {
                        showUserList();
                    }
                }
                if (position == 3) {
                    requestChannelList();
                }
                menuBottomSheet.dismiss();
            }
        });
        menuBottomSheet = new BottomSheetDialog(this, ThemeHelper.getBottomSheetStyle(settings.isDarkTheme()));
        menuBottomSheet.setContentView(view);
        menuBottomSheet.setCancelable(true);
        menuBottomSheet.show();
    }

    @Override
    public void onNewConversation(String channel) {
        if (pagerAdapter != null) {
            Conversation conversation = chatsi.getChat(channel);
            if (conversation != null) {
                pagerAdapter.addTab(conversation);
                if (conversation.getType() == 1) {
                    try {
                        if (chatsi.getChatCount() > 1) {
                            selectChannelTab(channel);
                        }
                    } catch (Exception e) {
                    }
                }
                updateBadgeCount();
            }
        }
    }

    @Override
    public void onMessage(String message) {
        new ToastHelper(this, message, 0).show();
    }

    @Override
    public void onUserDetails(String sender, String userHost) {
        if (!chatService.getService().getSession().getNick().toLowerCase().equalsIgnoreCase(sender)) {
            try {
                String host = TextHelper.extractCode(userHost);
                int rank = TextHelper.extractNumber(userHost);
                ChatsiUser user = new ChatsiUser("", sender, host, rank);
                handleUserMention(user);
            } catch (Exception ex) {
            }
        }
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    public void showFavoritesDialog() {
        dismissAllDialogs();
        chatService.getService().getSession().loadLists();
        FavoriteList fav = new FavoriteList();
        ArrayList<String> list = fav.loadFavorites(this);
        if (list.size() == 0) {
            new ToastHelper(ChatActivity.this, getResources().getString(R.string.fav_list_empty), 0).show();
            return;
        } else
            Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_fav, null);
        final ImageButton close = (ImageButton) view.findViewById(R.id.toolbar_close);
        TextView title = (TextView) view.findViewById(R.id.toolbar_title);
        title.setText(getResources().getString(R.string.title_favlist) + " (" + list.size() + ")");
        if (darkTheme) {
            ThemeHelper.setDrawableTint(close.getDrawable(), getResources().getColor(R.color.colorTextDark));
        } else {
            ThemeHelper.setDrawableTint(close.getDrawable(), getResources().getColor(R.color.colorText));
        }
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.fav_list);
        final FavoriteAdapter adapter = new FavoriteAdapter(this, list);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favoritesDialog.dismiss();
            }
        });
        rv.setLayoutManager(new LinearLayoutManager(ChatActivity.this));
        rv.setAdapter(adapter);
        rv.setHasFixedSize(true);
        MessageSwipeHelper helper = new MessageSwipeHelper(ChatActivity.this, rv);
        helper.attachSwipe();
        helper.setListener(new MessageSwipeHelper.OnMessageSelectedListener() {
            @Override
            public void onSelected(String nick) {
                adapter.reload();
                chatService.getService().getSession().loadLists();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeHelper.getDialogFullStyle(darkTheme));
        builder.setView(view);
        builder.setCancelable(true);
        favoritesDialog = builder.create();
        favoritesDialog.show();
        if (favoritesDialog.getWindow() != null) {
            favoritesDialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
            favoritesDialog.getWindow().setDimAmount(0.0f);
            favoritesDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            favoritesDialog.getWindow().setLayout(mainLayout.getWidth(), mainLayout.getHeight() + 48);
        }
    }

    @Override
    public void onReply(String nick) {
        TextHelper.insertMention(nick, inputField);
    }

    /**
     * Shows the server's disconnect reason. The only button leaves through exitChat, back to
     * login, because the session is gone.
     */
    public void showDisconnectedDialog(String close) {
        dismissAllDialogs();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeHelper.getDialogNormalStyle(darkTheme));
        builder.setTitle(getResources().getString(R.string.disconnected));
        builder.setMessage(getResources().getString(R.string.reason) + ": " + close);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                disconnectedDialog.dismiss();
                exitChat();
            }
        });
        disconnectedDialog = builder.create();
        disconnectedDialog.show();
    }

    @Override
    public void onDisconnected(String reason) {
        showDisconnectedDialog(reason);
    }

    /**
     * Handles a kick from a channel. The channel is removed from recent channels and its tab
     * closed without moving the selection, then the reason is shown. For example "#spain" is shown
     * as "SPAIN".
     */
    public void showKickDialog(String target, String message) {
        removeRecentChannel(target);
        dismissAllDialogs();
        closeConversation(target, false);
        String targetuser = target.substring(1).toUpperCase();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeHelper.getDialogNormalStyle(darkTheme));
        builder.setTitle(getResources().getString(R.string.dialog_kick_title));
        builder.setMessage(getResources().getString(R.string.dialog_kick_text) + " " + targetuser + ": " + message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                kickDialog.dismiss();
            }
        });
        kickDialog = builder.create();
        kickDialog.show();
    }

    /**
     * Validates a new nick in a fixed order: the password if the checkbox asked for one, then
     * blank, then shorter than 3, then the pattern, then the limit on "_" and "-". Each failure
     * shows its message in the dialog and keeps it open.
     */
    public void showNickChangeDialog() {
        dismissAllDialogs();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_nick, null);
        final EditText nicktext = (EditText) view.findViewById(R.id.nicktext);
        final EditText passtext = (EditText) view.findViewById(R.id.passtext);
        final TextView error = (TextView) view.findViewById(R.id.nickerror);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        // Resets here because the checkbox starts unticked each time the dialog is built.
        passwordRequired = false;
        Button change = (Button) view.findViewById(R.id.nickchange);
        final ImageButton close = (ImageButton) view.findViewById(R.id.toolbar_close);
        if (darkTheme) {
            ThemeHelper.setDrawableTint(close.getDrawable(), getResources().getColor(R.color.colorTextDark));
            change.setTextColor(ContextCompat.getColor(this, R.color.colorDark));
        } else {
            ThemeHelper.setDrawableTint(close.getDrawable(), getResources().getColor(R.color.colorText));
        }
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nickDialog.dismiss();
            }
        });
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox toggles the password field and the password requirement together,
                // so they never disagree.
                if (passtext.getVisibility() == View.GONE) {
                    passtext.setVisibility(View.VISIBLE);
                    passwordRequired = true;
                } else {
                    passtext.setVisibility(View.GONE);
                    passwordRequired = false;
                }
            }
        });
        change.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                String nick = nicktext.getText().toString().trim();
                String pass = passtext.getText().toString().trim();
                // The nick must start with a letter or "_". The rest may use letters, digits and ^
                // - ` [ ] { } | _ \. For example "Ana_2" passes, while "2ana" and "ana!" fail.
                Pattern p = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9^\\-`\\[\\]{}|_\\\\]*$");
                if (passwordRequired && pass.trim().isEmpty()) {
                    error.setText(getResources().getString(R.string.validation_password));
                    error.setVisibility(View.VISIBLE);
                    return;
                }
                if (nick.trim().isEmpty() || nick.trim().equals("")) {
                    error.setText(getResources().getString(R.string.validation_blank_nickname));
                    error.setVisibility(View.VISIBLE);
                    return;
                }
                if (nick.trim().length() < 3) {
                    error.setText(getResources().getString(R.string.validation_short_nickname));
                    error.setVisibility(View.VISIBLE);
                    return;
                }
                if (nick.trim().equals(" ")) {
                    error.setText(getResources().getString(R.string.validation_blank_nickname));
                    error.setVisibility(View.VISIBLE);
                    return;
                }
                if (!p.matcher(nick).matches()) {
                    error.setText(getResources().getString(R.string.validation_invalid_nickname));
                    error.setVisibility(View.VISIBLE);
                    return;
                }
                // At most two of the characters _ - ! ? are allowed in a nick
                if (nick.length() - nick.replaceAll("[_!?]+", "").length() + (nick.length() - nick.replaceAll("[-!?]+", "").length()) <= 2) {
                    // The check above counts "_" and "-". "!" and "?" cannot get this far because
                    // the pattern rejects them. For example "ab_c-d" has 1 + 1 = 2 and passes, and
                    // "a_b_c-" has 3 and fails. A nick that differs from the current one, ignoring
                    // case, and comes with a password sends GHOST, then IDENTIFY, then the change.
                    // Without a password it is checked remotely first. A case-only change is sent
                    // directly.
                    if (!nick.equalsIgnoreCase(chatService.getService().getSession().getNick())) {
                        if (!pass.isEmpty()) {
                            chatService.getService().getSession().sendRaw("NS GHOST " + nick + " " + pass);
                            chatService.getService().getSession().sendRaw("NS IDENTIFY " + nick + " " + pass);
                            chatService.getService().getSession().changeNick(nick);
                        } else {
                            nickCheckTask = new NickCheckTask();
                            nickCheckTask.execute(nick);
                        }
                    } else {
                        chatService.getService().getSession().changeNick(nick);
                    }
                    // The dialog closes as soon as the change is started. A rejection from the
                    // remote check shows up later as a toast.
                    nickDialog.dismiss();
                } else {
                    error.setText(getResources().getString(R.string.validation_dash_nickname));
                    error.setVisibility(View.VISIBLE);
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeHelper.getDialogNormalStyle(darkTheme));
        builder.setView(view);
        builder.setCancelable(true);
        nickDialog = builder.create();
        nickDialog.show();
    }

    @SuppressLint("StaticFieldLeak")
    private class NickCheckTask extends AsyncTask<String, Void, Integer> {
        String nick;
        int status = 0;

        @Override
        protected Integer doInBackground(String... params) {
            this.nick = params[0];
            HttpClient client = new HttpClient();
            final HashMap<String, String> postParams = new HashMap<>();
            // The nick is posted lower-cased under the form field the endpoint expects.
            postParams.put("nombre", nick.toLowerCase());
            final String response = client.post("http://profiles.example/app/check.php", postParams);
            try {
                // Any failure, such as no response or malformed JSON, gives status 0, which lets
                // the nick change go ahead.
                status = new JSONObject(response).getInt("STATUS");
            } catch (final Exception e) {
                status = 0;
            }
            return status;
        }

        @Override
        protected void onPostExecute(final Integer status) {
            // Status 1 means the nick is registered: dialogs close and a toast explains, and no
            // change is sent. Any other status changes the nick, and an error from the session is
            // swallowed.
            if (status == 1) {
                ChatActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        dismissAllDialogs();
                        new ToastHelper(ChatActivity.this, getResources().getString(R.string.login_nick_registered), 2).show();
                    }
                });
            } else
                ChatActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissAllDialogs();
                        try {
                            chatService.getService().getSession().changeNick(nick);
                        } catch (Exception e) {

                        }
                    }
                });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    @Override
    public void onChannelsList(boolean success) {
        dismissAllDialogs();
        ArrayList<Channel> list = chatService.getService().getSession().getChannelList();
        if (list != null) {
            showChannelListDialog(list);
        }
    }

    /**
     * The sender's query permission is set to 2 (denied) and their tab is closed.
     */
    @Override
    public void onQueryDenied(String sender) {
        // Permissions are keyed by the lower-cased nick, the same key used by onQuery and
        // onQueryAccepted.
        new ToastHelper(this, getResources().getString(R.string.alert_query_deny) + " " + sender, 2).show();
        chatsi.removeQueryPermission(sender.toLowerCase());
        chatsi.setQueryPermission(sender.toLowerCase(), 2);
        closeConversation(sender, true);
    }

    @SuppressLint("SetTextI18n , InflateParams")
    public void showSearchDialog(String[] names) {
        dismissAllDialogs();
        View searchView = LayoutInflater.from(this).inflate(R.layout.dialog_search, null);
        final ListView listView = (ListView) searchView.findViewById(R.id.searchlist);
        final TextView results = (TextView) searchView.findViewById(R.id.toolbar_title);
        final ImageButton close = (ImageButton) searchView.findViewById(R.id.toolbar_close);
        if (darkTheme) {
            ThemeHelper.setDrawableTint(close.getDrawable(), getResources().getColor(R.color.colorTextDark));
        } else {
            ThemeHelper.setDrawableTint(close.getDrawable(), getResources().getColor(R.color.colorText));
        }
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchDialog.dismiss();
            }
        });
        // Sorts the caller's array in place, then sorts the copied list again.
        Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
        ArrayList<String> items = new ArrayList<>(Arrays.asList(names));
        Collections.sort(items, String.CASE_INSENSITIVE_ORDER);
        String resultsLenghtValue = Integer.toString(names.length);
        searchAdapter = new SearchAdapter(ChatActivity.this, items);
        listView.setAdapter(searchAdapter);
        results.setText(resultsLenghtValue + " " + getResources().getString(R.string.results));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String nick = searchAdapter.getItem(position);
                if (nick != null) {
                    TextHelper.insertMention(TextHelper.stripMentionPrefix(nick), inputField);
                }
                searchDialog.dismiss();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeHelper.getDialogNormalStyle(darkTheme));
        builder.setView(searchView);
        builder.setCancelable(true);
        searchDialog = builder.create();
        searchDialog.show();
    }

    @Override
    public void onQueryAccepted(String nick) {
        new ToastHelper(this, getResources().getString(R.string.alert_query_accept) + " " + nick, 1).show();
        chatsi.removeQueryPermission(nick.toLowerCase());
        chatsi.setQueryPermission(nick.toLowerCase(), 1);
    }

    @SuppressLint("InflateParams")
    public void showServerMenu() {
        dismissAllDialogs();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_menu, null);
        ListView listView = (ListView) view.findViewById(R.id.list);
        Conversation current = pagerAdapter.tabModelAt(pager.getCurrentItem());
        final String roomTitle = current.getName();
        ArrayList<LanguageOption> items = new ArrayList<>();
        final MenuAdapter adapter = new MenuAdapter(this, items);
        items.add(new LanguageOption(getResources().getString(R.string.user_disconnect), R.drawable.ic_power_settings_new_white_24dp));
        items.add(new LanguageOption(getResources().getString(R.string.user_clear), R.drawable.ic_clear_black_24dp));
        items.add(new LanguageOption(getResources().getString(R.string.user_roomlist), R.drawable.ic_assignment_white_24dp));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    if (chatService.getService().isAdReady()) {
                        showAdProgress();
                    } else {
                        showDisconnectDialog();
                    }
                }
                if (position == 1) {
                    clearChat(roomTitle);
                }
                if (position == 2) {
                    requestChannelList();
                }
                userMenuSheet.dismiss();
            }
        });
        userMenuSheet = new BottomSheetDialog(this, ThemeHelper.getBottomSheetStyle(settings.isDarkTheme()));
        userMenuSheet.setContentView(view);
        userMenuSheet.setCancelable(true);
        userMenuSheet.show();
    }

    @SuppressLint("InflateParams")
    public void showUserDialog(final ChatsiUser user) {
        dismissAllDialogs();
        final String nick = TextHelper.stripMentionPrefix(user.getNick());
        View view = LayoutInflater.from(ChatActivity.this).inflate(R.layout.dialog_user, null);
        TextView choose = (TextView) view.findViewById(R.id.toolbar_title);
        final ImageButton close = (ImageButton) view.findViewById(R.id.toolbar_close);
        if (darkTheme) {
            ThemeHelper.setDrawableTint(close.getDrawable(), getResources().getColor(R.color.colorTextDark));
        } else {
            ThemeHelper.setDrawableTint(close.getDrawable(), getResources().getColor(R.color.colorText));
        }
        ImageView blocked = (ImageView) view.findViewById(R.id.toolbar_blocked);
        ImageView favorite = (ImageView) view.findViewById(R.id.toolbar_favorite);
        ImageView ircop = (ImageView) view.findViewById(R.id.toolbar_status);
        ListView listView = (ListView) view.findViewById(R.id.nicknamemenu);
        ArrayList<NicknameMenuEntry> items = new ArrayList<>();

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userBottomSheet.dismiss();
            }
        });

        choose.setText(nick);
        if (user.getRank() == 1) {
            ircop.setVisibility(View.VISIBLE);
        } else
            ircop.setVisibility(View.GONE);
        // Blocking is looked up by host, while favorites use the trimmed, lower-cased nick. A user
        // who changes nick stays blocked, but favorites follow the nick.
        if (isBlocked(user.getHost())) {
            blocked.setVisibility(View.VISIBLE);
        } else
            blocked.setVisibility(View.GONE);
        if (isFavorite(nick.trim().toLowerCase())) {
            favorite.setVisibility(View.VISIBLE);
        } else
            favorite.setVisibility(View.GONE);
        items.add(new NicknameMenuEntry(getResources().getString(R.string.user_query), R.drawable.ic_keyboard_white_24dp, 10));
        items.add(new NicknameMenuEntry(getResources().getString(R.string.user_profile), R.drawable.ic_account_circle_white_24dp, 11));
        if (!isBlocked(user.getHost())) {
            items.add(new NicknameMenuEntry(getResources().getString(R.string.user_block), R.drawable.ic_block_white_24dp, 12));
        } else
            items.add(new NicknameMenuEntry(getResources().getString(R.string.user_unblock), R.drawable.ic_block_white_24dp, 13));
        if (!isFavorite(nick.trim().toLowerCase())) {
            items.add(new NicknameMenuEntry(getResources().getString(R.string.user_favorite), R.drawable.ic_star_border_white_24dp, 15));
        } else
            items.add(new NicknameMenuEntry(getResources().getString(R.string.user_unfavorite), R.drawable.ic_star_border_white_24dp, 16));
        // The hidden-notice entry, id 17, is listed only while the user's own hidden setting is
        // off. The click handler checks the same setting again.
        if (!settings.isHidden())
            items.add(new NicknameMenuEntry(getResources().getString(R.string.user_hidden), R.drawable.ic_check_box_outline_black_24dp, 17));
        items.add(new NicknameMenuEntry(getResources().getString(R.string.user_reply), R.drawable.ic_reply_white_24dp, 14));

        final UserAdapter adapter = new UserAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int action = adapter.getUserIdAt(position);
                if (action == 10) {
                    onQuery(nick, user.getHost(), user.getRank());
                }
                if (action == 11) {
                    ChatActivity.this.dismissAllDialogs();
                    userInfoTask = new ProfileTask(ChatActivity.this, user);
                    userInfoTask.execute(user);
                }
                if (action == 12) {
                    onBlock(user.getHost().toLowerCase(), user.getNick().toLowerCase());
                }
                if (action == 13) {
                    onUnblock(user.getHost().toLowerCase(), user.getNick().toLowerCase());
                }
                if (action == 15) {
                    onFavorite(user.getNick().trim().toLowerCase());
                }
                if (action == 16) {
                    onUnfavorite(user.getNick().trim().toLowerCase());
                }
                if (!settings.isHidden()) {
                    if (action == 17) {
                        onHidden(user.getNick());
                    }
                }
                if (action == 14) {
                    onReply(user.getNick());
                }
                // Every action closes the sheet, including action 11, which has already closed it
                // through dismissAllDialogs.
                userBottomSheet.dismiss();
            }
        });
        userBottomSheet = new BottomSheetDialog(this, ThemeHelper.getBottomSheetStyle(settings.isDarkTheme()));
        userBottomSheet.setContentView(view);
        userBottomSheet.setCancelable(true);
        userBottomSheet.show();
    }

    public boolean isBlocked(String userHost) {
        // Looks up the host in the stored ignore list.
        return IgnoredUsers.isIgnored(userHost, this);
    }

    public boolean isFavorite(String favNick) {
        // Looks up the nick in the stored favorite list. Callers pass it trimmed and lower-cased.
        return FavoriteList.isFavorite(favNick, this);
    }

    @Override
    public void onAdReady(boolean ready) {
        if (TextHelper.isGoogleServicesInstalled(this)) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                chatService.getService().getAdView().loadAd(adRequest);
            } catch (Exception ex) {
                AdRequest adRequest = new AdRequest.Builder().build();
                chatService.getService().getAdView().loadAd(adRequest);
            }
        }
    }

    @SuppressLint("SetTextI18n")
    public void updateBadgeCount() {
        badgeText.setText(chatsi.getChatCount() - 1 + "");
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Sends a notice to a nick and echoes it in the current tab as "ownNick: nick: text", with a
     * distinct color and icon. The send runs 200 ms after the button tap, which reads the field at
     * that moment. The dialog closes right away. Empty text sends nothing.
     */
    public void showNoticeDialog(final String nick) {
        dismissAllDialogs();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_reply, null);
        final EmojiEditText reply = (EmojiEditText) view.findViewById(R.id.reply);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeHelper.getDialogNormalStyle(darkTheme));
        builder.setTitle(getResources().getString(R.string.send_notice));
        builder.setView(view);
        builder.setCancelable(true);
        builder.setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                final Conversation currentTab = pagerAdapter.tabModelAt(pager.getCurrentItem());
                if (reply.getText() != null && currentTab != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String text = reply.getText().toString();
                            if (!text.isEmpty()) {
                                Message message = new Message(null,
                                        chatService.getService().getSession().getNick() + ": " + nick + ": " + text, null, 1);
                                message.setColor(-5552196);
                                message.setIcon(R.drawable.arrow_hidden);
                                currentTab.addMessage(message);
                                chatService.getService().getSession().sendNotice(nick, text);
                                onNewMessage(currentTab.getName());
                            }
                        }
                    }, 200);
                    replyDialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                replyDialog.cancel();
            }
        });
        replyDialog = builder.create();
        replyDialog.show();
    }

    @Override
    public void onSelectTab(int index) {
        pager.setCurrentItem(index, false);
    }

    @SuppressLint("InflateParams")
    public void showUserMenu(final ChatsiUser user) {
        dismissAllDialogs();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_menu, null);
        ListView listView = (ListView) view.findViewById(R.id.list);
        final String nick = user.getNick();
        final String host = user.getHost();
        ArrayList<LanguageOption> items = new ArrayList<>();
        final MenuAdapter adapter = new MenuAdapter(this, items);
        items.add(new LanguageOption(getResources().getString(R.string.user_close), R.drawable.ic_close_white_24dp));
        items.add(new LanguageOption(getResources().getString(R.string.user_clear), R.drawable.ic_clear_black_24dp));
        items.add(new LanguageOption(getResources().getString(R.string.user_profile), R.drawable.ic_account_circle_white_24dp));
        items.add(new LanguageOption(getResources().getString(R.string.user_block), R.drawable.ic_block_white_24dp));
        items.add(new LanguageOption(getResources().getString(R.string.user_favorite), R.drawable.ic_star_border_white_24dp));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    closeConversation(nick, true);
                } else if (position == 1) {
                    clearChat(nick);
                } else if (position == 2) {
                    ChatActivity.this.dismissAllDialogs();
                    userInfoTask = new ProfileTask(ChatActivity.this, user);
                    userInfoTask.execute(user);
                } else if (position == 3) {
                    onBlock(host.toLowerCase(), nick.toLowerCase());
                    chatService.getService().getSession().loadLists();
                } else if (position == 4) {
                    onFavorite(nick.trim().toLowerCase());
                    chatService.getService().getSession().loadLists();
                }
                userMenuBottomSheet.dismiss();
            }
        });
        userMenuBottomSheet = new BottomSheetDialog(this, ThemeHelper.getBottomSheetStyle(settings.isDarkTheme()));
        userMenuBottomSheet.setContentView(view);
        userMenuBottomSheet.setCancelable(true);
        userMenuBottomSheet.show();
    }

    @Override
    public void closeConversation(String channel, boolean selectPrevious) {
        String targetchannel = channel.trim();
        int index = pagerAdapter.indexOfName(targetchannel);
        Conversation currentConversation = pagerAdapter.tabModelAt(index);
        if (index != -1) {
            Intent intent = new Intent(ChatActivity.this, ChatsiService.class);
            intent.setAction("ACTION_ACK_NEW_MENTIONS");
            intent.putExtra("MENTIONS_NAME", targetchannel);
            ChatActivity.this.startService(intent);
            if (currentConversation.getType() == 1) {
                chatService.getService().getSession().part(targetchannel);
                removeRecentChannel(targetchannel);
            }
            if (currentConversation.getType() != 3) {
                if (chatsi.getChatCount() > 0) {
                    pagerAdapter.removeTab(index);
                    chatsi.removeChat(targetchannel);
                    updateBadgeCount();
                    sendBroadcast(ConversationReceiver.createConversationIntent("broadcast.conversation.remove", targetchannel));
                }
            }
            // Selects index - 1 even when nothing was removed. For example closing tab 2 selects
            // tab 1. Closing tab 0 passes -1, which ViewPager clamps to the first page.
            if (selectPrevious)
                pager.setCurrentItem(index - 1, false);
        }
    }

    @Override
    public void onKicked(String target, String message) {
        showKickDialog(target, message);
    }

    @Override
    public void onQuery(String target, String userHost, int rank) {
        chatsi.removeQueryPermission(target.toLowerCase());
        chatsi.setQueryPermission(target.toLowerCase(), 1);
        String host = userHost;
        if (!settings.isQueryBlocked() || isFavorite(target.trim().toLowerCase())) {
            if (!isBlocked(host)) {
                Conversation currentChat = chatsi.getChat(target);
                // A new conversation gets its tab and an opening notice. An existing one is only
                // selected. The selection comes after the 500 ms delay in selectChannelTab.
                if (currentChat == null) {
                    currentChat = new Conversation.Builder(target, host, rank);
                    chatsi.addChat(currentChat);
                    pagerAdapter.addTab(currentChat);
                    Message querymessage = new Message(null, getResources().getString(R.string.message_query_with) + " " + target, null, 1);
                    querymessage.setColor(-1092784);
                    currentChat.addMessage(querymessage);
                }
                selectChannelTab(target);
                updateBadgeCount();
            } else
                new ToastHelper(ChatActivity.this, getResources().getString(R.string.alert_send_blocked), 2).show();
        } else
            new ToastHelper(ChatActivity.this, getResources().getString(R.string.alert_query_are_blocked), 2).show();
    }

    /**
     * Loads the drawer photo without caches and cropped to a circle. With authentication on, a
     * null URL loads nothing and leaves the old image, an empty URL loads the default, and any
     * other URL falls back to the default on error. With authentication off, the default is
     * loaded.
     */
    public void loadProfilePhoto() {
        RequestCreator request;
        if (settings.isAuthEnabled()) {
            String photourl = settings.getMyPic();
            if (photourl == null) return;
            if ((photourl.isEmpty()) && (photourl.equals(""))) {
                request = Picasso.with(ChatActivity.this).load(R.drawable.photo_default);
                request.memoryPolicy(MemoryPolicy.NO_CACHE);
                request.networkPolicy(NetworkPolicy.NO_CACHE);
                request.transform(new CropCircleTransformation());
            } else {
                request = Picasso.with(ChatActivity.this).load(photourl);
                request.memoryPolicy(MemoryPolicy.NO_CACHE);
                request.networkPolicy(NetworkPolicy.NO_CACHE);
                request.error(R.drawable.photo_default);
                request.transform(new CropCircleTransformation());
            }
        } else {
            request = Picasso.with(ChatActivity.this).load(R.drawable.photo_default);
            request.memoryPolicy(MemoryPolicy.NO_CACHE);
            request.networkPolicy(NetworkPolicy.NO_CACHE);
            request.transform(new CropCircleTransformation());
        }
        request.noFade();
        request.into(profilePhoto);
    }

    /**
     * Creates the four receivers and registers each for its group of broadcast actions. A receiver
     * registered with several filters is removed by one unregisterReceiver call, so
     * unregisterReceivers needs one call per receiver. Any action added here must match what the
     * sender broadcasts.
     */
    public void registerReceivers() {
        conversationReceiver = new ConversationReceiver(this);
        chatReceiver = new ChatReceiver(this);
        adReceiver = new AdReceiver(this);
        serverReceiver = new ServerBroadcastReceiver(this);

        registerReceiver(this.conversationReceiver, new IntentFilter("broadcast.conversation.message"));
        registerReceiver(this.conversationReceiver, new IntentFilter("broadcast.conversation.new"));
        registerReceiver(this.conversationReceiver, new IntentFilter("broadcast.conversation.remove"));

        registerReceiver(this.chatReceiver, new IntentFilter("broadcast.chat.add.block"));
        registerReceiver(this.chatReceiver, new IntentFilter("broadcast.chat.del.block"));
        registerReceiver(this.chatReceiver, new IntentFilter("broadcast.chat.add.fav"));
        registerReceiver(this.chatReceiver, new IntentFilter("broadcast.chat.del.fav"));
        registerReceiver(this.chatReceiver, new IntentFilter("broadcast.chat.query"));
        registerReceiver(this.chatReceiver, new IntentFilter("broadcast.chat.slate"));
        registerReceiver(this.chatReceiver, new IntentFilter("broadcast.chat.remove"));
        registerReceiver(this.chatReceiver, new IntentFilter("broadcast.chat.select"));
        registerReceiver(this.chatReceiver, new IntentFilter("broadcast.chat.send"));
        registerReceiver(this.chatReceiver, new IntentFilter("broadcast.chat.notice"));
        registerReceiver(this.chatReceiver, new IntentFilter("broadcast.chat.deny"));

        registerReceiver(this.adReceiver, new IntentFilter("broadcast.ad.ready"));

        registerReceiver(this.serverReceiver, new IntentFilter("broadcast.server.mentions"));
        registerReceiver(this.serverReceiver, new IntentFilter("broadcast.server.message"));
        registerReceiver(this.serverReceiver, new IntentFilter("broadcast.server.pv.mje"));
        registerReceiver(this.serverReceiver, new IntentFilter("broadcast.server.welcome"));
        registerReceiver(this.serverReceiver, new IntentFilter("broadcast.server.channels"));
        registerReceiver(this.serverReceiver, new IntentFilter("broadcast.server.banned"));
        registerReceiver(this.serverReceiver, new IntentFilter("broadcast.server.kicked"));
        registerReceiver(this.serverReceiver, new IntentFilter("broadcast.server.glined"));
        registerReceiver(this.serverReceiver, new IntentFilter("broadcast.server.reconnect"));
        registerReceiver(this.serverReceiver, new IntentFilter("broadcast.server.connect"));
    }

    /**
     * Selects a tab by name 500 ms later, looking up its index when the delay ends. A tab added
     * just before, or moved in the meantime, is still found. An empty name or a name with no tab
     * does nothing.
     */
    public void selectChannelTab(final String targetchannel) {
        if (!targetchannel.isEmpty()) {
            tabHandler = new Handler();
            tabHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int index = pagerAdapter.indexOfName(targetchannel);
                    if (index >= 0) {
                        pager.setCurrentItem(index, false);
                        tabLayout.selectTab(tabLayout.getTabAt(index));
                    }
                }
            }, 500);
            tabHandler = null;
        }
    }

    @Override
    public void onStatusChanged(boolean status) {
    }

    /**
     * Clears a conversation's messages in the model, then in its tab's adapter. Any exception,
     * such as a missing adapter, is swallowed, which can leave the model cleared while the tab
     * still shows old lines.
     */
    public void clearChat(String channel) {
        Conversation chat = chatsi.getChat(channel);
        if (chat != null) {
            try {
                chat.clear();
                MessageAdapter fragment = pagerAdapter.adapterByName(chat.getName());
                fragment.clearMessages();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onPrivateMessage(final String message) {
        try {
            new ToastHelper(ChatActivity.this, message, 0).show();
        } catch (Exception ex) {
        }
    }

    /**
     * Starts the service with the foreground action, then binds to it. From Android 8 the start
     * goes through startForegroundService, as the platform requires for foreground services. The
     * binding delivers the binder later in onServiceConnected.
     */
    public void startChatService() {
        Intent it = new Intent(ChatActivity.this, ChatsiService.class);
        it.setAction("ACTION_START_FOREGROUND_SERVICE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(ChatActivity.this, it);
        } else
            startService(it);
        bindService(it, this, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }

    /**
     * Unregisters all four receivers. Calling it twice makes Android throw for receivers no longer
     * registered, which is why the exiting flag guards onDestroy.
     */
    public void unregisterReceivers() {
        unregisterReceiver(conversationReceiver);
        unregisterReceiver(adReceiver);
        unregisterReceiver(serverReceiver);
        unregisterReceiver(chatReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen changes nothing.
        if (resultCode == RESULT_CANCELED) return;
        // Returning from settings, request code 1, refreshes the drawer switches and sliders from
        // stored preferences and resizes the input text. For example font size 20 gives 16 sp.
        // runOnUiThread runs the block at once here because this callback is already on the main
        // thread.
        if (requestCode == 1) {
            runOnUiThread(new Runnable() {
                @SuppressLint("SetTextI18n")
                public void run() {
                    querySwitch.setChecked(settings.isQueryBlocked());
                    notificationSwitch.setChecked(settings.isNotificationEnabled());
                    fontSizeText.setText(getResources().getString(R.string.settings_font_size) + " " + settings.getFontSize());
                    fontSizeSeekBar.setProgress(settings.getFontSize());
                    emojiSizeText.setText(getResources().getString(R.string.settings_emoji_size) + " " + settings.getEmojiSize());
                    emojiSizeSeekBar.setProgress(settings.getEmojiSize());
                    double valueText = 0.8 * settings.getFontSize();
                    inputField.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) valueText);
                }
            });
        }
        if (requestCode == 2) {
            // Also after a logout (extra chat_profile_logout): the header then shows the default photo
            loadProfilePhoto();
        }
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            dismissAllDialogs();
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The night mode and theme are applied before setContentView, because the theme has to be
        // set before the layout is inflated.
        super.onCreate(savedInstanceState);
        settings = new Preferences(this);
        darkTheme = settings.isDarkTheme();
        Chatsi.setNightMode(darkTheme, this);
        setTheme(ThemeHelper.getMainThemeStyle(darkTheme));
        setContentView(R.layout.layout_chat);
        chatsi = Chatsi.getInstance();
        messageSender = new MessageSender(ChatActivity.this);
        mainLayout = (RelativeLayout) findViewById(R.id.main);
        footerLayout = (RelativeLayout) findViewById(R.id.footer);
        drawer = (DrawerLayout) findViewById(R.id.drawer_chat);
        footerNavigation = (FooterNavigationView) findViewById(R.id.main_menu);
        pager = (ViewPager) findViewById(R.id.pager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        sendButton = (FloatingActionButton) findViewById(R.id.button_send);
        searchButton = (ImageButton) findViewById(R.id.button_search);
        emoticonButton = (ImageButton) findViewById(R.id.button_emoticon);
        menuButton = (ImageButton) findViewById(R.id.button_menu);
        usersButton = (ImageButton) findViewById(R.id.button_users);
        moreButton = (ImageButton) findViewById(R.id.button_more);
        closeButton = (ImageButton) findViewById(R.id.button_close);
        badgeText = (TextView) findViewById(R.id.badge);
        alertsText = (TextView) findViewById(R.id.alerts);
        badgeContainer = (RelativeLayout) findViewById(R.id.badge_content);
        inputField = (EmojiEditText) findViewById(R.id.input);
        inputField.setOnKeyListener(inputKeyListener);
        // The input text is 0.8 times the stored font size. For example 20 gives 16 sp, the same
        // rule used after settings and the font slider.
        double valueText = 0.8 * settings.getFontSize();
        inputField.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) valueText);
        tabLayout.setupWithViewPager(pager);
        pagerAdapter = new ChatPagerAdapter(this);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(pageChangeListener);
        searchButton.setOnClickListener(nickCompletionListener);
        sendButton.setOnClickListener(sendListener);
        sendButton.setOnLongClickListener(sendLongListener);
        menuButton.setOnClickListener(menuClickListener);
        usersButton.setOnClickListener(usersClickListener);
        moreButton.setOnClickListener(moreClickListener);
        closeButton.setOnClickListener(closeClickListener);
        emoticonButton.setOnClickListener(emojiClickListener);
        badgeContainer.setOnClickListener(badgeClickListener);
        setupNavigation();
        // The emoji button stays disabled until scheduleEmojiPopup builds the popup two seconds
        // later. Until then toggleEmojiPopup does nothing.
        emoticonButton.setEnabled(false);
        scheduleEmojiPopup();
        // Receivers are registered before the service is started and bound, so broadcasts sent
        // once it is running find them in place.
        registerReceivers();
        startChatService();
        showTutorial();

        if (darkTheme) {
            sendButton.setColorNormal(getResources().getColor(R.color.colorMainDark));
            sendButton.setColorPressed(getResources().getColor(R.color.colorMainDark));
            sendButton.setImageResource(R.drawable.ic_send_white_24dp);
            pager.setBackgroundColor(getResources().getColor(R.color.colorDarkBackground));
            ThemeHelper.setDrawableTint(menuButton.getDrawable(), getResources().getColor(R.color.colorTextDark));
            ThemeHelper.setDrawableTint(searchButton.getDrawable(), getResources().getColor(R.color.colorTextDark));
            ThemeHelper.setDrawableTint(usersButton.getDrawable(), getResources().getColor(R.color.colorTextDark));
            ThemeHelper.setDrawableTint(moreButton.getDrawable(), getResources().getColor(R.color.colorTextDark));
            ThemeHelper.setDrawableTint(closeButton.getDrawable(), getResources().getColor(R.color.colorTextDark));
            ThemeHelper.setDrawableTint(emoticonButton.getDrawable(), getResources().getColor(R.color.colorTextDark));
            DrawableCompat.setTint(sendButton.getBackground(), getResources().getColor(R.color.colorDark));
        } else {
            sendButton.setColorNormal(getResources().getColor(R.color.colorMain));
            sendButton.setColorPressed(getResources().getColor(R.color.colorMain));
            sendButton.setImageResource(R.drawable.ic_send_white_24dp);
            pager.setBackgroundColor(getResources().getColor(R.color.colorLight2));
            ThemeHelper.setDrawableTint(menuButton.getDrawable(), getResources().getColor(R.color.colorText));
            ThemeHelper.setDrawableTint(searchButton.getDrawable(), getResources().getColor(R.color.colorText));
            ThemeHelper.setDrawableTint(usersButton.getDrawable(), getResources().getColor(R.color.colorText));
            ThemeHelper.setDrawableTint(moreButton.getDrawable(), getResources().getColor(R.color.colorText));
            ThemeHelper.setDrawableTint(closeButton.getDrawable(), getResources().getColor(R.color.colorText));
            ThemeHelper.setDrawableTint(emoticonButton.getDrawable(), getResources().getColor(R.color.colorText));
            DrawableCompat.setTint(sendButton.getBackground(), getResources().getColor(R.color.colorWhite));
        }
        // Second tutorial call after the theme colors are set. It starts nothing if the first call
        // has already cleared the first-chat flag.
        showTutorial();
    }

    @Override
    public void onDestroy() {
        dismissAllDialogs();
        if (!exiting) {
            unregisterReceivers();
            chatService = null;
            unbindService(this);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // While in the background the shared model is marked not in the foreground and the service
        // is told to hold its wake lock. The keep-screen-on flag is removed.
        super.onPause();
        chatsi.setInForeground(false);
        if (chatService != null) {
            chatService.getService().setWakeLock(true);
        }
        inputField.clearFocus();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Collection<Conversation> conversations = chatsi.getChatList();
        for (Conversation chat : conversations) {
            String chatName = chat.getName();
            // Rebuilds tabs for conversations that gained no tab while the activity was away.
            // onNewConversation adds the tab from the shared Chatsi model.
            MessageAdapter fragment = pagerAdapter.adapterByName(chatName);
            if (fragment == null) {
                int index = pagerAdapter.indexOfName(chatName);
                if (index == -1) {
                    onNewConversation(chatName);
                }
            }

            // State 2 marks the conversation on screen, so only its mentions are acknowledged
            // here.
            if (chat.getState() == 2) {
                if (chat.getMentions() > 0) {
                    Intent intent = new Intent(this, ChatsiService.class);
                    intent.setAction("ACTION_ACK_NEW_MENTIONS");
                    intent.putExtra("MENTIONS_NAME", chatName);
                    startService(intent);
                }
            }
        }
        int chatsInTabMenu = pagerAdapter.getCount();
        int chatsAvailable = conversations.size();
        // Removes stale tabs only when there are more tabs than conversations. After a removal, i
        // steps back so the tab that moved into index i is checked. For example tabs A, B, C with
        // model A, C: B at 1 is removed, then C, now at 1, is checked and kept.
        if (chatsInTabMenu > chatsAvailable) {
            for (int i = 0; i < chatsInTabMenu; i++) {
                Conversation byIndex = pagerAdapter.tabModelAt(i);
                if (!conversations.contains(byIndex)) {
                    pagerAdapter.removeTab(i);
                    chatsInTabMenu--;
                    i--;
                }
            }
        }
        // The foreground flag and wake lock flip only here and in onPause. The screen is kept on only
        // while the chat is in the foreground.
        chatsi.setInForeground(true);
        if (chatService != null) {
            chatService.getService().setWakeLock(false);
        }
        inputField.clearFocus();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Until this assignment chatService is null. Every handler that calls
        // chatService.getService() depends on the bind having completed.
        chatService = (ServiceBinder) service;
        // Connects only for connection state 3 started with the "chat_start_service" extra.
        // Switching to state 1 keeps a later rebind with the same intent from connecting again.
        if (chatsi.getConnectionState() == 3) {
            if (getIntent().hasExtra("chat_start_service")) {
                chatsi.setConnectionState(1);
                chatService.getService().connect();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (exiting)
            chatService = null;
    }

    /**
     * Stops the ad timer, asks the service to leave the foreground, then unbinds. restartToLogin
     * calls it, and that is also where the receivers are released.
     */
    public void stopChatService() {
        chatService.getService().stopAdTimer();
        Intent it = new Intent(ChatActivity.this, ChatsiService.class);
        it.setAction("ACTION_STOP_FOREGROUND_SERVICE");
        startService(it);
        unbindService(this);
    }

    // More than 3 messages within 10 seconds mutes the conversation for 30 seconds
    public void checkSendFlood(final String name) {
        // Traced for one conversation: sends 1 to 4 within 10 seconds raise the count to 4. The
        // fifth send finds the count above 3 and mutes the conversation for 30 seconds. Every
        // message, including that fifth one, is sent before this check runs.
        if (floodWindowStart == 0L) {
            floodWindowStart = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() < floodWindowStart + 10000L && floodCount > 3) {
            new SnackbarHelper(ChatActivity.this, footerLayout, getResources().getString(R.string.alert_send_flood), R.color.colorRed, Snackbar.LENGTH_LONG).show();
            // A conversation already muted does not get a second timer. When the timer ends, its
            // name is removed and the shared window and count are reset.
            if (!floodedChannels.contains(name)) {
                floodedChannels.add(name);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        floodedChannels.remove(name);
                        floodWindowStart = 0L;
                        floodCount = 0;
                    }
                }, 30000L);
            }
        } else {
            // A send more than 10 seconds after the window opened resets the window and count
            // without counting itself. The next send opens a new window.
            if (System.currentTimeMillis() > floodWindowStart + 10000L) {
                floodWindowStart = 0L;
                floodCount = 0;
            } else {
                floodCount = floodCount + 1;
            }
        }
    }

    @Override
    public void onUnfavorite(String nick) {
        FavoriteList fav = new FavoriteList();
        if (fav.loadFavorites(this) != null) {
            fav.removeFavorite(ChatActivity.this, nick);
            new ToastHelper(ChatActivity.this, getResources().getString(R.string.fav_delete) + " " + nick, 0).show();
        }
        chatService.getService().getSession().loadLists();
    }

    /**
     * Does nothing until scheduleEmojiPopup has built the popup.
     */
    public void toggleEmojiPopup() {
        if (emojiPopup != null) {
            if (!emojiPopup.isShowing()) {
                emojiPopup.show();
            } else {
                emojiPopup.dismiss();
            }
        }
    }

    /**
     * Builds the emoji popup two seconds after onCreate, with the main layout as its root, and
     * only then enables the emoji button.
     */
    public void scheduleEmojiPopup() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                emojiPopup = EmojiPopup.Builder.fromRootView(mainLayout).build(inputField);
                emoticonButton.setEnabled(true);
            }
        }, 2000);
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        final Preferences prefs = new Preferences(newBase);
        Locale sysLocale = new Locale(prefs.getLocale());
        super.attachBaseContext(LocaleUtils.wrap(newBase, sysLocale));
    }

    public void setupNavigation() {
        // Locked closed, the drawer cannot be swiped open. toggleDrawer can still open it from
        // code through the menu button.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        footerNavigation.setNavigationListener(navigationListener);
        View view = footerNavigation.getHeaderView();
        RelativeLayout header = (RelativeLayout) view.findViewById(R.id.headercontent);
        profileNickText = (TextView) view.findViewById(R.id.profileNick);
        profilePhoto = (ImageView) view.findViewById(R.id.profilePhoto);
        TextView appVersion = (TextView) view.findViewById(R.id.profileAppName);
        FloatingActionButton headerButton = (FloatingActionButton) view.findViewById(R.id.headerQuit);
        profileNickText.setText(settings.getMyNick());
        if (settings.isAuthEnabled()) {
            loadProfilePhoto();
        } else {
            loadDefaultPhoto();
        }
        if (darkTheme) {
            footerNavigation.setBackgroundColor(getResources().getColor(R.color.colorDark));
            appVersion.setTextColor(getResources().getColor(R.color.colorMainDark));
            header.setBackgroundResource(R.drawable.background_nav_dark);
        } else {
            footerNavigation.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            appVersion.setTextColor(getResources().getColor(R.color.colorMain));
            header.setBackgroundResource(R.drawable.background_nav);
        }
        // Each switch writes its setting as soon as it changes and confirms with a toast.
        // onActivityResult moves them back in line after the settings screen.
        querySwitch = (SwitchCompat) footerNavigation.findFooterView(R.id.footer_query);
        querySwitch.setChecked(settings.isQueryBlocked());
        querySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setQueryBlocked(isChecked);
                if (isChecked) {
                    new ToastHelper(ChatActivity.this, getResources().getString(R.string.settings_query_blocked), 2).show();
                } else {
                    new ToastHelper(ChatActivity.this, getResources().getString(R.string.settings_query_unblocked), 1).show();
                }
            }
        });

        notificationSwitch = (SwitchCompat) footerNavigation.findFooterView(R.id.footer_notification);
        notificationSwitch.setChecked(settings.isNotificationEnabled());
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setNotificationEnabled(isChecked);
                if (isChecked) {
                    new ToastHelper(ChatActivity.this, getResources().getString(R.string.settings_enabled_notification), 1).show();
                } else {
                    new ToastHelper(ChatActivity.this, getResources().getString(R.string.settings_disabled_notification), 2).show();
                }
            }
        });

        int fontSize = settings.getFontSize();
        fontSizeSeekBar = (SeekBar) footerNavigation.findFooterView(R.id.footer_fontsize);
        fontSizeSeekBar.setProgress(fontSize);
        fontSizeText = (TextView) footerNavigation.findFooterView(R.id.footer_fontsize_text);
        fontSizeText.setText(getResources().getString(R.string.settings_font_size) + " " + fontSize);

        // Every slider step saves the font size and updates the label. The input text is resized
        // only when the slider is released.
        fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                fontSizeText.setText(getResources().getString(R.string.settings_font_size) + " " + progress);
                settings.setFontSize(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The input text is resized once, on release. For example, size 20 gives 0.8 × 20
                // = 16 sp.
                double valueText = 0.8 * settings.getFontSize();
                inputField.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) valueText);
            }
        });
        int emojiSize = settings.getEmojiSize();

        emojiSizeSeekBar = (SeekBar) footerNavigation.findFooterView(R.id.footer_emojisize);
        emojiSizeSeekBar.setProgress(emojiSize);
        emojiSizeText = (TextView) footerNavigation.findFooterView(R.id.footer_emojisize_text);
        emojiSizeText.setText(getResources().getString(R.string.settings_emoji_size) + " " + emojiSize);

        // The emoji size is saved on every step. Nothing in this class resizes emoji when it
        // changes.
        emojiSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                emojiSizeText.setText(getResources().getString(R.string.settings_emoji_size) + " " + progress);
                settings.setEmojiSize(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The quit button in the drawer header opens the same confirmation as the disconnect menu
        // item.
        headerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDisconnectDialog();
            }
        });
    }

    public void toggleDrawer() {
        if (!drawer.isDrawerOpen(Gravity.START)) {
            drawer.openDrawer(Gravity.START);
        } else {
            drawer.closeDrawer(Gravity.START);
        }
    }

    /**
     * Opens UsersActivity with the tab name and the session's user list for a type 1 tab. Any
     * failure getting the list shows a generic error toast. Type 2 and type 3 tabs show a toast
     * that there is no user list.
     */
    public void showUserList() {
        Conversation currentTab = pagerAdapter.tabModelAt(pager.getCurrentItem());
        if (currentTab.getType() == 1) {
            try {
                Intent intent = new Intent(this, UsersActivity.class);
                intent.putExtra("extra_user_list_name", currentTab.getName());
                intent.putParcelableArrayListExtra("extra_user_list", chatService.getService().getSession().getUserList(currentTab.getName()));
                startActivity(intent);
            } catch (Exception e) {
                new ToastHelper(ChatActivity.this, getResources().getString(R.string.alert_error_ocurred), 2).show();
            }
        } else if (currentTab.getType() == 2) {
            new ToastHelper(ChatActivity.this, getResources().getString(R.string.alert_error_userlist), 2).show();
        } else if (currentTab.getType() == 3) {
            new ToastHelper(ChatActivity.this, getResources().getString(R.string.alert_error_userlist), 2).show();
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onMentions(int mentions) {
        // The count text is always set, and the badge is hidden when it is 0 or less.
        alertsText.setText("" + mentions);
        if (mentions > 0) {
            alertsText.setVisibility(View.VISIBLE);
        } else alertsText.setVisibility(View.GONE);
    }

    @Override
    public void onBlock(String host, String nick) {
        IgnoredUsers ignored = new IgnoredUsers();
        HashMap<String, String> blocklist = ignored.loadIgnored(this);
        ToastHelper toast;
        if (!host.isEmpty()) {
            if (host.equalsIgnoreCase(TextHelper.defaultId)) {
                toast = new ToastHelper(this, getResources().getString(R.string.blocked_imposible), 2);
            } else {
                if ((blocklist != null) && (!blocklist.isEmpty())) {
                    if (IgnoredUsers.isIgnored(host, this)) {
                        toast = new ToastHelper(ChatActivity.this, getResources().getString(R.string.blocked_already_exist) + " " + nick, 0);
                    } else {
                        ignored.addIgnored(this, host, nick);
                        chatService.getService().getSession().sendNotice(nick, getResources().getString(R.string.blocked_message));
                        toast = new ToastHelper(ChatActivity.this, getResources().getString(R.string.blocked_add) + " " + nick, 0);
                    }
                } else {
                    ignored.addIgnored(this, host, nick);
                    chatService.getService().getSession().sendNotice(nick, getResources().getString(R.string.blocked_message));
                    toast = new ToastHelper(ChatActivity.this, getResources().getString(R.string.blocked_add) + " " + nick, 0);
                }
            }
        } else toast = new ToastHelper(this, getResources().getString(R.string.blocked_imposible), 2);
        toast.show();
        closeConversation(nick, false);
        chatService.getService().getSession().loadLists();
    }

    @Override
    public void onNewMessage(String nick) {
        Conversation conversation = chatsi.getChat(nick);
        if (conversation == null) return;
        MessageAdapter fragment = pagerAdapter.adapterByName(nick);
        if (fragment == null) return;
        Message message = conversation.getLastMessage();
        if (message == null) return;
        fragment.refreshAndScrollToEnd();
        // Nothing happens when the conversation, its fragment or its last message is missing.
        // State 5 is used when the last message is of kind 1, and state 3 otherwise. The tab on
        // screen keeps state 2, which marks it as seen for mentions and notifications.
        if (conversation.getState() != 2)
            conversation.setState(message.getType() == 1 ? 5 : 3);
    }

    public void reconnect() {
        // Asks the session to reconnect. Any exception is ignored.
        try {
            chatService.getService().getSession().reconnect();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBanned(String target) {
        showBanDialog(target);
    }

    @Override
    public void onWelcome(final String message) {
        if (!message.isEmpty()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new SnackbarHelper(ChatActivity.this, footerLayout, message, R.color.colorRed, Snackbar.LENGTH_INDEFINITE).show();
                }
            }, 15000);
        }
    }

    @Override
    public void onHidden(String nick) {
        if (!(nick.equalsIgnoreCase(chatService.getService().getSession().getNick()))) {
            showNoticeDialog(nick);
        }
    }

    @Override
    public void onNames(String[] names) {
        showSearchDialog(names);
    }

    @Override
    public void onFavorite(String target) {
        ToastHelper toast;
        FavoriteList fav = new FavoriteList();
        List<String> list = fav.loadFavorites(this);
        if (list != null && !list.isEmpty()) {
            if (list.contains(target))
                toast = new ToastHelper(ChatActivity.this, getResources().getString(R.string.fav_already_exist) + " " + target, 0);
            else {
                fav.addFavorite(this, target);
                toast = new ToastHelper(ChatActivity.this, getString(R.string.fav_add) + " " + target, 0);
            }
        } else {
            fav.addFavorite(this, target);
            toast = new ToastHelper(ChatActivity.this, getResources().getString(R.string.fav_add) + " " + target, 0);
        }
        toast.show();
        chatService.getService().getSession().loadLists();
    }

    @Override
    public void onReconnect(boolean success) {
        dismissAllDialogs();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeHelper.getDialogNormalStyle(darkTheme));
        builder.setTitle(getResources().getString(R.string.dialog_lost_connection_title));
        builder.setMessage(getResources().getString(R.string.dialog_lost_connection_text));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                lostConnectionDialog.dismiss();
                chatService.getService().restartConnection();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                lostConnectionDialog.dismiss();
                exitChat();
            }
        });
        lostConnectionDialog = builder.create();
        lostConnectionDialog.show();
    }
}
