package es.dradato;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import com.google.android.gms.ads.MobileAds;

import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;
import es.dradato.model.Conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Application that also holds the in-memory chat state: conversations, unread counts, the current
 * section and user settings.
 */
public class Chatsi extends Application {

    public static Chatsi instance;
    private String userName;
    private String email;
    private String currentNick;
    private ArrayList<String> blockedUsers;
    private String currentSection;
    private int themeMode;
    private boolean online;
    private boolean notificationsEnabled;
    private boolean vibrationEnabled;
    /**
     * Keys are lowercased nicks. Insertion order is kept, so getChatList lists "status" first
     * after construction or reset. Re-adding an existing key keeps its original position.
     */
    private final LinkedHashMap<String, Conversation> chats;
    private final HashMap<String, Integer> unreadCounts;

    public Chatsi() {
        currentSection = "";
        themeMode = 0;
        online = false;
        notificationsEnabled = false;
        vibrationEnabled = false;
        chats = new LinkedHashMap<>();
        unreadCounts = new HashMap<>();
        // Seeds the "status" entry so the chat list starts with one item, never empty.
        chats.put("status", new Conversation.StatusChatItem("status"));
        currentSection = "status";
    }

    public static void setNightMode(boolean nightMode, Activity activity) {
        int uiMode;

        if (nightMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            uiMode = Configuration.UI_MODE_NIGHT_YES;
        } else  {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            uiMode = Configuration.UI_MODE_NIGHT_NO;
        }

        applyUiMode(uiMode, activity);
    }

    // Replaces the night bits of the activity's current uiMode with the given ones
    private static void applyUiMode(int uiMode, Activity activity) {
        // Works on a copy and hands it to updateConfiguration, rather than editing the live
        // Configuration.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        // Clears only the night bits and ORs in the new ones, so the UI type bits in uiMode are
        // kept.
        config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | uiMode;

        activity.getResources().updateConfiguration(config, null);
    }

    private void initEmojis() {
        EmojiManager.install(new GoogleEmojiProvider());
    }


    public static Chatsi getInstance() {
        if (instance == null) {
            instance = new Chatsi();
        }

        return instance;
    }

    public void setUnreadCount(String nick, Integer unreadCount) {
        // Only the first count stored for a nick is kept. Later calls are ignored until
        // removeUnreadCount clears it. Keys are lowercased.
        if (!hasUnreadCount(nick.toLowerCase())) {
            unreadCounts.put(nick.toLowerCase(), unreadCount);
        }
    }

    public void setCurrentNick(String currentNick) {
        this.currentNick = currentNick;
    }

    public void setCurrentSection(String currentSection) {
        this.currentSection = currentSection;
    }

    public void setThemeMode(int themeMode) {
        this.themeMode = themeMode;
    }

    public void setStatus(String status) {
    }

    /**
     * Looks the nick up lowercased, as setUnreadCount stores it. A missing nick gives 0.
     */
    public Integer getUnreadCount(String nick) {
        Integer count = unreadCounts.get(nick.toLowerCase());

        if (count == null) {
            count = 0;
        } else if (count == 1) {
            count = 1;
        } else if (count == 2) {
            count = 2;
        }

        return count;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files load
        // before any other app code.
        MultiDex.install(this);
    }

    public void addChat(Conversation chat) {
        if (chat != null) {
            // A conversation with the same name, in any case, replaces the earlier one under the
            // lowercased key.
            chats.put(chat.getName().toLowerCase(), chat);
        }
    }

    public ArrayList<String> getBlockedUsers() {
        return blockedUsers;
    }

    public Conversation getChat(String nick) {
        return chats.get(nick.toLowerCase());
    }

    /**
     * Returns a new list, so changes to it do not touch the map.
     */
    public ArrayList<Conversation> getChatList() {
        return new ArrayList<>(chats.values());
    }

    public int getChatCount() {
        return chats.size();
    }

    public String getEmail() {
        return email;
    }

    public boolean isOnline() {
        return online;
    }

    public String getUserName() {
        return userName;
    }

    public String getCurrentNick() {
        return currentNick;
    }

    public String getCurrentSection() {
        return currentSection;
    }

    public int getThemeMode() {
        return themeMode;
    }

    public boolean isDarkMode() {
        return themeMode == 2;
    }

    public boolean hasUnreadCount(String nick) {
        return unreadCounts.containsKey(nick.toLowerCase());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        MobileAds.initialize(this, getResources().getString(R.string.ad_mob_app));

        initEmojis();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    /**
     * Returns to the constructor's state: only the status chat, with section "status". User,
     * settings and blocked users are left as they are.
     */
    public void resetChats() {
        chats.clear();
        unreadCounts.clear();
        chats.put("status", new Conversation.StatusChatItem("status"));
        currentSection = "status";
    }

    public void removeChat(String nick) {
        chats.remove(nick.toLowerCase());
    }

    public void removeUnreadCount(String nick) {
        unreadCounts.remove(nick.toLowerCase());
    }

    public void setBlockedUsers(ArrayList<String> blockedUsers) {
        this.blockedUsers = blockedUsers;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public void setVibrationEnabled(boolean vibrationEnabled) {
        this.vibrationEnabled = vibrationEnabled;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
