/*
 * Drives the app's login and chat screens under Robolectric and stands in for the other chat users
 * with raw IRC socket clients. connect builds the chat service by hand, hands its binder to
 * bindService and sets deliverServiceIntents as TestServers.onIdle, so every polling turn of
 * waitUntil forwards the intents the app starts the service with; only then does it walk the login
 * screen. The static service and peers outlive a single call, so reset must run after each test to
 * disconnect the session, close the peers and clear the hook. The reading helpers bind adapter
 * rows and walk view trees, returning plain strings that tests compare or search.
 */
package es.dradato;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import es.dradato.activity.ChatActivity;
import es.dradato.activity.LoginActivity;
import es.dradato.adapter.ChatPagerAdapter;
import es.dradato.adapter.MessageAdapter;
import es.dradato.core.ChatsiService;

/** Shared by the chat tests: a chat connected the way a user gets there, and raw IRC clients as the other users. */
public final class ChatTestSupport {
    /** The chat service of the chat made by the last connect(). */
    public static ChatsiService service;
    /**
     * Every Peer made by peer(), held so reset can close their sockets and so end their reader
     * threads.
     */
    private static final List<Peer> peers = new ArrayList<>();

    /**
     * From the login screen (nick, terms, age, connect) to the chat screen, connected. Robolectric
     * starts no service: the chat service is built here, its binder handed to bindService, and the
     * intents the app starts it with are handed over on every turn of TestServers.waitUntil.
     */
    public static ChatActivity connect(String nick) throws Exception {
        TestServers.startWeb();
        TestServers.startIrc();
        // Disconnects a session left by an earlier connect before service is replaced, so the old
        // one does not stay on the server beside the new one.
        endChat();
        Application app = RuntimeEnvironment.getApplication();
        // create() runs onCreate only; nothing here calls onStartCommand, which is why
        // deliverServiceIntents feeds it by hand.
        service = Robolectric.buildService(ChatsiService.class).create().get();
        // Any bindService for this component now gets this same instance's binder, so the screens
        // and the static service field share one session.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatsiService.class), service.onBind(null));
        // Set before the login taps, since the connect button's start intents are only queued and
        // reach the service on the waitUntil turns that follow.
        TestServers.onIdle = ChatTestSupport::deliverServiceIntents;
        // Normal permissions, granted at install on a phone.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // setup() takes the activity through create, start and resume so its views exist and
        // respond to clicks.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.nick)).setText(nick);
        login.findViewById(R.id.check_terms).performClick();
        // clickDialog taps whatever dialog is latest, so these two taps answer the dialogs in the
        // order they appear.
        clickDialog(DialogInterface.BUTTON_POSITIVE); // terms
        clickDialog(DialogInterface.BUTTON_POSITIVE); // age
        login.findViewById(R.id.conectar).performClick();
        Intent[] next = new Intent[1];
        // The one-slot array lets the lambda keep the intent it popped; getNextStartedActivity
        // removes it from the queue, so a second read would return null.
        TestServers.waitUntil("the chat screen", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        // Building ChatActivity from that same intent hands it whatever extras the login screen
        // put there.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, next[0]).setup().get();
        String connected = app.getString(R.string.alert_connected);
        // Returns only once the status tab holds the connected line, so callers start with a live
        // session.
        TestServers.waitUntil("connected", () -> lines(chat, "status").contains(connected));
        return chat;
    }

    /** Ends the chat and the other users (their threads outlive a test): call it after each test. */
    public static void reset() {
        // Disconnect first, while the session still exists; then the peer sockets close, which
        // makes each reader thread's readLine fail or end and its loop stop.
        endChat();
        peers.forEach(Peer::close);
        peers.clear();
        // Cleared so a later test that never calls connect does not run this class's intent
        // forwarding.
        TestServers.onIdle = null;
    }

    private static void endChat() {
        if (service != null) {
            service.getSession().disconnect();
        }
        service = null;
    }

    /** Hands the intents the app started the chat service with to the service. */
    public static void deliverServiceIntents() {
        // Drains the whole queue: each getNextStartedService call removes one intent, and the loop
        // ends at the first null.
        for (Intent it; (it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Intents for other components, or any that arrive while service is null, are taken
            // off the queue and dropped.
            if (service != null && it.getComponent() != null && it.getComponent().getClassName().equals(ChatsiService.class.getName())) {
                // Flags 0 and start id 1 are passed for every intent.
                service.onStartCommand(it, 0, 1);
            }
        }
    }

    /** Waits for a shown dialog holding a view with that id (android.R.id.message: an alert). */
    public static Dialog dialogWith(String what, int viewId) throws InterruptedException {
        Dialog[] found = new Dialog[1];
        // The latest dialog must both be showing and contain the view, so a dismissed dialog or an
        // unrelated newer one keeps the wait going instead of being returned.
        TestServers.waitUntil(what, () -> (found[0] = ShadowDialog.getLatestDialog()) != null && found[0].isShowing()
                && found[0].findViewById(viewId) != null);
        return found[0];
    }

    /** The texts a dialog shows. */
    public static String textOf(Dialog dialog) {
        // The result is List.toString, for example "[Title, Message]", so callers test it with
        // contains rather than equality.
        return texts(dialog.getWindow().getDecorView()).toString();
    }

    /** Taps a button of the latest dialog (its listener runs on the next looper turn). */
    public static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    public static ChatPagerAdapter tabs(ChatActivity chat) {
        return (ChatPagerAdapter) ((ViewPager) chat.findViewById(R.id.pager)).getAdapter();
    }

    /** Shows the tab of that name, as a tap on its title does. */
    public static void select(ChatActivity chat, String tab) {
        ((ViewPager) chat.findViewById(R.id.pager)).setCurrentItem(tabs(chat).indexOfName(tab), false);
    }

    /** The rows of a tab, made and bound by its own adapter; null for no such tab. */
    public static List<View> rows(ChatActivity chat, String tab) {
        // A null adapter means no tab has that name; lines turns this into an empty list.
        MessageAdapter adapter = tabs(chat).adapterByName(tab);
        if (adapter == null) {
            return null;
        }
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder per position with a throwaway FrameLayout parent: rows come from the
            // adapter's data, not from what a RecyclerView has laid out, and each item's view type
            // picks its own layout.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(chat), adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /** The text of each row of a tab (a request row reads "[request]"). */
    public static List<String> lines(ChatActivity chat, String tab) {
        List<String> lines = new ArrayList<>();
        List<View> rows = rows(chat, tab);
        // A missing tab yields no lines, so a wait on a tab that has not opened yet keeps polling
        // rather than throwing.
        for (View row : rows == null ? new ArrayList<View>() : rows) {
            TextView text = row.findViewById(R.id.item_message);
            // Any row without an item_message view is reported as "[request]"; the others give
            // their text with surrounding spaces trimmed.
            lines.add(text != null ? text.getText().toString().trim() : "[request]");
        }
        return lines;
    }

    public static boolean shows(ChatActivity chat, String tab, String text) {
        // Substring match on any line, unlike lines().contains, which needs the whole line.
        return lines(chat, tab).stream().anyMatch(line -> line.contains(text));
    }

    public static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.input)).setText(text);
        chat.findViewById(R.id.button_send).performClick();
    }

    /** Opens the drawer with the menu button and taps the item. */
    public static void drawer(ChatActivity chat, int itemId) {
        // The NavigationView is taken as the first child of main_menu, and the item's action is
        // run directly on its menu, as a tap on the item would.
        chat.findViewById(R.id.button_menu).performClick();
        ((NavigationView) ((ViewGroup) chat.findViewById(R.id.main_menu)).getChildAt(0)).getMenu().performIdentifierAction(itemId, 0);
    }

    /** Taps the row of a dialog's list whose text contains the label. */
    public static void tapItem(Dialog dialog, int listId, String label) {
        ListView list = dialog.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view builds a fresh row, so rows never laid out are read
            // too.
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).toString().contains(label)) {
                // The first row containing the label wins, so a label found in two rows always
                // taps the upper one.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // Lists every row's text to show what was there instead.
        throw new AssertionError("no item " + label + " in " + texts(list));
    }

    /** The texts of the visible TextViews under a view, list rows included. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Visibility is checked on the TextView alone, not its ancestors, so a visible TextView
        // inside a hidden layout is still collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        // ListView rows are read through the adapter rather than as children, giving each row's
        // texts in adapter order; a one-row list holding a name and a count yields something like
        // [GRANDE, 6].
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                texts.addAll(texts(list.getAdapter().getView(i, null, list)));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The texts of every toast shown so far. */
    public static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        // Every toast since the application started, so toasted also matches toasts shown before
        // the step under test.
        shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().forEach(toast -> texts.addAll(texts(toast.getView())));
        return texts;
    }

    public static boolean toasted(String text) {
        return toasts().stream().anyMatch(t -> t.contains(text));
    }

    /** The texts of the snackbars the screen shows now. */
    public static List<String> snackbars(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Matched by id only, whatever its visibility; a view with this id is taken to be a
        // TextView.
        if (view.getId() == R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The text of the notification the app shows under that id, or null. */
    public static String notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        // String.valueOf turns a notification with no text into the string "null" rather than
        // null.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Connects another user (a raw IRC client) and waits until the server has welcomed it. */
    public static Peer peer(String nick) throws Exception {
        // Started here as well, so a peer can be made before connect or without it.
        TestServers.startIrc();
        Peer peer = new Peer(nick);
        peers.add(peer);
        // The lines read up to and including the welcome are consumed, so later waits start after
        // it.
        peer.waitFor(" 001 ");
        return peer;
    }

    /** Another user: a raw IRC client that answers PING and keeps the lines it reads. */
    public static final class Peer {
        public final String nick;
        private final Socket socket;
        private final Writer out;
        /**
         * Filled by the reader thread and read by waitForMatch on the test thread, so both sides
         * lock on it.
         */
        private final List<String> received = new ArrayList<>();

        Peer(String nick) throws Exception {
            this.nick = nick;
            socket = new Socket("127.0.0.1", TestServers.ircPort);
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Reads until the server closes the stream (null) or close() makes readLine throw,
            // which the empty catch turns into a quiet end.
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; ) {
                        if (line.startsWith("PING ")) {
                            // Answered from the reader thread itself, which is why send locks on
                            // out: the test thread may be writing at the same time. Example: "PING
                            // :abc" becomes "PONG :abc".
                            send("PONG " + line.substring(5));
                        }
                        synchronized (received) {
                            // PING lines are kept too, so a wait for text found in one could match
                            // it.
                            received.add(line);
                        }
                    }
                } catch (Exception closed) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            // Registration goes PASS, NICK, USER in that order; with the nick "Carla" the USER
            // line carries the ident otroes-carla.0.
            send("PASS " + TestServers.IRC_PASSWORD);
            send("NICK " + nick);
            // An ident of the app's form (code-id.rank).
            send("USER otroes-" + nick.toLowerCase() + ".0 0 * :" + nick);
        }

        public void send(String line) {
            try {
                synchronized (out) {
                    out.write(line + "\r\n");
                    out.flush();
                }
            } catch (Exception e) {
                // Wrapped unchecked so send can be called from lambdas; on the reader thread the
                // exception reaches its catch and ends the loop.
                throw new IllegalStateException(e);
            }
        }

        /** Waits (running the app) for a line containing the text; takes it and the lines before it. */
        public String waitFor(String text) throws InterruptedException {
            // Quoted so the text is matched literally, dots and brackets included.
            return waitForMatch(Pattern.quote(text));
        }

        /** As waitFor, for a line in which the regular expression finds a match. */
        public String waitForMatch(String regex) throws InterruptedException {
            Pattern pattern = Pattern.compile(regex);
            String[] found = new String[1];
            // The check runs on every waitUntil turn while the app keeps running, and scans from
            // the oldest unconsumed line.
            TestServers.waitUntil(nick + " to read /" + regex + "/", () -> {
                synchronized (received) {
                    int i = 0;
                    while (i < received.size() && !pattern.matcher(received.get(i)).find()) {
                        i++;
                    }
                    found[0] = i < received.size() ? received.get(i) : null;
                    // Removes the match and every line before it, and nothing when there is no
                    // match. Example: with [A, B, "x 001 y", C], waiting for " 001 " returns the
                    // third line and leaves [C], so one line never satisfies two waits.
                    received.subList(0, found[0] == null ? 0 : i + 1).clear();
                    return found[0] != null;
                }
            });
            return found[0];
        }

        public void close() {
            try {
                // Closing the socket also ends the reader thread, whose blocked readLine then
                // fails.
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }
}
