/*
 * Holds the chat app's process-wide state in the Application object: conversations keyed by
 * lowercased name, per-nick query permission values, the current section, connection state and
 * user and connect settings. It also has a static helper that switches day/night mode on an
 * activity. onCreate stores the framework-created object in the static instance, and getInstance
 * hands out that object once onCreate has run. The constructor and resetChats both seed a single
 * status conversation under the key "status" and make it the current section.
 */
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
 * Application that also holds the in-memory chat state: conversations, query permissions, the
 * current section and user settings.
 */
public class Chatsi extends Application {

    /**
     * Set by onCreate to the application the framework creates; getInstance builds a separate
     * plain object only if it is called while this is still null.
     */
    public static Chatsi instance;
    private String userName;
    private String ident;
    private String realName;
    private ArrayList<String> connectCommands;
    private String currentSection;
    private int connectionState;
    private boolean inForeground;
    private boolean connectAllowed;
    private boolean showServerNotices;
    /**
     * Insertion-ordered, so getChatList lists the status chat first and then chats in the order
     * they were first added; putting an existing key again keeps its place.
     */
    private final LinkedHashMap<String, Conversation> chats;
    private final HashMap<String, Integer> queryPermissions;

    public Chatsi() {
        currentSection = "";
        connectionState = 0;
        inForeground = false;
        connectAllowed = false;
        showServerNotices = false;
        chats = new LinkedHashMap<>();
        queryPermissions = new HashMap<>();
        chats.put("status", new Conversation.StatusChatItem("status"));
        currentSection = "status";
    }

    /**
     * Sets the default mode used by activities created later, then patches the given activity's
     * resources through applyUiMode so that later resource reads from it use the chosen mode.
     */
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
        // Works on a copy, so the activity's configuration changes only through
        // updateConfiguration.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        // Example: when nightMode is true, a uiMode holding a type bit plus NIGHT_NO keeps the
        // type bit, and its night bits become NIGHT_YES.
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

    public void setQueryPermission(String nick, Integer permission) {
        // Only the first value stored for a nick is kept. Later calls are ignored until
        // removeQueryPermission clears it. Keys are lowercased.
        if (!hasQueryPermission(nick.toLowerCase())) {
            queryPermissions.put(nick.toLowerCase(), permission);
        }
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setCurrentSection(String currentSection) {
        this.currentSection = currentSection;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public void setStatus(String status) {
    }

    /**
     * Looks the nick up lowercased, as setQueryPermission stores it. A missing nick gives 0.
     */
    public Integer getQueryPermission(String nick) {
        Integer permission = queryPermissions.get(nick.toLowerCase());

        // Only a missing nick is changed, to 0; every stored value, including ones other than 1 or
        // 2, is returned as stored.
        if (permission == null) {
            permission = 0;
        } else if (permission == 1) {
            permission = 1;
        } else if (permission == 2) {
            permission = 2;
        }

        return permission;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super, so the base context is attached before the extra dex files are
        // installed.
        MultiDex.install(this);
    }

    public void addChat(Conversation chat) {
        if (chat != null) {
            // A second chat whose name differs only in case replaces the first under the same key.
            chats.put(chat.getName().toLowerCase(), chat);
        }
    }

    public ArrayList<String> getConnectCommands() {
        return connectCommands;
    }

    public Conversation getChat(String nick) {
        return chats.get(nick.toLowerCase());
    }

    public ArrayList<Conversation> getChatList() {
        // Returns a new list, so callers can iterate it while chats are added or removed.
        return new ArrayList<>(chats.values());
    }

    public int getChatCount() {
        return chats.size();
    }

    public String getIdent() {
        return ident;
    }

    public boolean isInForeground() {
        return inForeground;
    }

    public String getUserName() {
        return userName;
    }

    public String getRealName() {
        return realName;
    }

    public String getCurrentSection() {
        return currentSection;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public boolean isConnected() {
        // Only state 2 counts as connected; any other value set through setConnectionState gives
        // false.
        return connectionState == 2;
    }

    public boolean hasQueryPermission(String nick) {
        return queryPermissions.containsKey(nick.toLowerCase());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first, so from here on getInstance returns this framework-created object rather
        // than building its own.
        instance = this;

        MobileAds.initialize(this, getResources().getString(R.string.ad_mob_app));

        initEmojis();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public boolean isShowServerNotices() {
        return showServerNotices;
    }

    public boolean isConnectAllowed() {
        return connectAllowed;
    }

    /**
     * Returns to the constructor's state: only the status chat, with section "status". User,
     * settings and connect commands are left as they are.
     */
    public void resetChats() {
        chats.clear();
        // Clearing permissions lets setQueryPermission store a fresh value for each nick again,
        // since it keeps only the first one.
        queryPermissions.clear();
        chats.put("status", new Conversation.StatusChatItem("status"));
        currentSection = "status";
    }

    public void removeChat(String nick) {
        chats.remove(nick.toLowerCase());
    }

    public void removeQueryPermission(String nick) {
        queryPermissions.remove(nick.toLowerCase());
    }

    public void setConnectCommands(ArrayList<String> connectCommands) {
        this.connectCommands = connectCommands;
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public void setInForeground(boolean inForeground) {
        this.inForeground = inForeground;
    }

    public void setConnectAllowed(boolean connectAllowed) {
        this.connectAllowed = connectAllowed;
    }

    public void setShowServerNotices(boolean showServerNotices) {
        this.showServerNotices = showServerNotices;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
