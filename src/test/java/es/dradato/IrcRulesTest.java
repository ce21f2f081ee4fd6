/*
 * Tests the IRC client and the chat screen under Robolectric. A loopback socket stands in for the
 * server: it sends a 001 welcome and records every line the client writes. The tests hand server
 * lines straight to handleLine, then check the user list, the broadcasts and the commands sent
 * back. The chat-screen tests bind a service that never connects and drive its send input and nick
 * dialog. The session and socket sit in fields so tearDown can close them after each test.
 */
package es.dradato;

import static es.dradato.ChatTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import es.dradato.activity.ChatActivity;
import es.dradato.core.ChatsiService;
import es.dradato.core.ChatsiUser;
import es.dradato.core.IrcClient;
import es.dradato.model.Conversation;

/** The rules the chat jobs rest on: the client's reading of server lines, the channel text rules, the nick rules. */
@RunWith(RobolectricTestRunner.class)
public class IrcRulesTest {
    /**
     * Set from the accept thread in connect; tearDown closes it only when a session was made, so
     * tests that never connect leave it null.
     */
    private Socket server;
    private IrcClient session;
    /**
     * Synchronized because the socket thread appends lines while the waitUntil lambdas on the test
     * thread call contains.
     */
    private final List<String> serverRead = Collections.synchronizedList(new ArrayList<>());

    @After
    public void tearDown() throws Exception {
        // Null in the tests that only use the offline chat screen, so there is nothing to
        // disconnect or close.
        if (session != null) {
            session.disconnect();
            server.close();
        }
        reset();
    }

    /** A session connected to a bare socket that says 001; the test then hands the client each line. */
    private IrcClient connect(String nick) throws Exception {
        // A service built and created by Robolectric; the session it holds is the client under
        // test.
        session = Robolectric.buildService(ChatsiService.class).create().get().getSession();
        // Saved so the finally block can restore it; a null setting is put back as "" because
        // System.setProperty rejects a null value.
        String setting = System.getProperty("es.dradato.irc");
        // Port 0 lets the system pick a free port. The listener closes when connect returns, but
        // the socket it already accepted stays open.
        try (ServerSocket listen = new ServerSocket(0)) {
            // Must be set before session.connect, which is what reads it, so the client dials this
            // listener.
            System.setProperty("es.dradato.irc", "127.0.0.1:" + listen.getLocalPort() + ":clave");
            // Accepts one connection, sends the 001 reply for the nick, then reads lines until the
            // socket closes; the exception that closing raises just ends the thread.
            new Thread(() -> {
                try {
                    server = listen.accept();
                    server.getOutputStream().write((":fake 001 " + nick + " :hola\r\n").getBytes(StandardCharsets.UTF_8));
                    BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
                    for (String line; (line = in.readLine()) != null; ) {
                        serverRead.add(line);
                    }
                } catch (Exception closed) {
                    // end of the test
                }
            }).start();
            // The thread is already waiting in accept, so the connect finds the listener ready.
            session.connect(nick);
        } finally {
            // In finally so a failed connect still restores the setting for later tests.
            System.setProperty("es.dradato.irc", setting == null ? "" : setting);
        }
        return session;
    }

    /**
     * Goes through every broadcast sent so far and keeps overwriting, so it returns the extra of
     * the latest intent with that action, or null if there was none.
     */
    private static String broadcast(String action, String extra) {
        String found = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            found = action.equals(intent.getAction()) ? intent.getStringExtra(extra) : found;
        }
        return found;
    }

    /**
     * Null when the nick is not in the channel list, which is how the KICK check sees the removal.
     */
    private ChatsiUser user(String nick) {
        return session.getUserList("#sala").stream().filter(u -> u.getNick().equals(nick)).findFirst().orElse(null);
    }

    @Test
    public void clientReadsChannelLines() throws Exception {
        // A JOIN carrying the session's own nick is what creates the channel chat.
        connect("Ana").handleLine(":Ana!pces-x.0@h JOIN :#sala");
        // In the application the platform made, which the screens share.
        assertEquals(1, ((Chatsi) RuntimeEnvironment.getApplication()).getChat("#sala").getType());
        // Two prefixes (multi-prefix NAMES): the nick keeps none, the user the first.
        session.handleLine(":fake 353 Ana = #sala :@+Bob!otroes-bob.1@h +Eva!otroes-eva.0@h Ana!pces-x.0@h");
        // From otroes-bob.1 the asserts expect host bob and rank 1: the text between the dash and
        // the dot, then the digit after it.
        assertTrue(user("Bob").isOperator());
        assertEquals("bob", user("Bob").getHost());
        assertEquals(1, user("Bob").getRank());
        assertEquals("+", user("Eva").getPrefixes());
        // A mode change keeps the target's own code, not the setter's; its last parameter may carry a colon.
        session.handleLine(":Bob!otroes-bob.1@h MODE #sala +o :Eva");
        // Eva keeps her voice and gains operator; her host and rank stay eva and 0 from her own
        // user part, not bob and 1 from the setter.
        assertTrue(user("Eva").isOperator() && user("Eva").isVoiced());
        assertEquals("eva", user("Eva").getHost());
        assertEquals(0, user("Eva").getRank());
        // KICK names the channel, then the kicked nick.
        session.handleLine(":Bob!otroes-bob.1@h KICK #sala Eva :fuera");
        assertNull(user("Eva"));
    }

    @Test
    public void clientReadsServerReplies() throws Exception {
        // A nick with characters that mean something in a regular expression.
        connect("Ana{").handleLine(":fake 372 Ana{ :- Hola a todos");
        // The 372 text after ":-" is kept with its leading space and is sent as a broadcast, not
        // through a return value.
        assertEquals(" Hola a todos", broadcast("broadcast.server.welcome", "broadcast.server.string.one"));
        session.handleLine("PING :fake");
        // Polls serverRead, which the socket thread fills, until the client's reply arrives.
        TestServers.waitUntil("the PONG", () -> serverRead.contains("PONG :fake"));
        // A nick in use before registration: the client tries another.
        session.handleLine(":fake 433 * Ana{ :Nickname is already in use.");
        String retry = session.getNick();
        // The brace is escaped because matches takes a regular expression; the retry is the old
        // nick followed by digits.
        assertTrue(retry, retry.matches("Ana\\{\\d+"));
        TestServers.waitUntil("the new NICK", () -> serverRead.contains("NICK " + retry));
        // Registration (004) sends the connect commands the login stored.
        Chatsi.getInstance().setConnectCommands(new ArrayList<>(List.of("PRIVMSG NICKSERV :IDENTIFY Ana clave")));
        // Uses the retried nick, as the server would address the client by it after the 433.
        session.handleLine(":fake 004 " + retry + " fake InspIRCd-3 iosw biklmnopstv :bklov");
        TestServers.waitUntil("the connect command", () -> serverRead.contains("PRIVMSG NICKSERV :IDENTIFY Ana clave"));
    }

    /** The chat screen with a channel and a private tab, its service not connected. */
    private static ChatActivity offlineChat() {
        Application app = RuntimeEnvironment.getApplication();
        // Added to the shared application before the activity is built, so the screen starts with
        // both tabs.
        Chatsi.getInstance().addChat(new Conversation.Room("#sala"));
        Chatsi.getInstance().addChat(new Conversation.Builder("Bob", "bob", 0));
        ChatsiService service = Robolectric.buildService(ChatsiService.class).create().get();
        // Routes the activity's bindService to this service's binder; nobody calls connect, so the
        // session stays offline.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatsiService.class), service.onBind(null));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // Runs the posted work, including delivery of the service connection, before the test taps
        // anything.
        ShadowLooper.idleMainLooper();
        return chat;
    }

    /** Sends from the input: true when it went (the input is emptied), false when refused. */
    private static boolean sent(ChatActivity chat, String text) {
        send(chat, text);
        ShadowLooper.idleMainLooper();
        // An emptied input means the text was accepted; refused text stays in the field.
        return ((EditText) chat.findViewById(R.id.input)).getText().length() == 0;
    }

    @Test
    public void channelTextRules() {
        ChatActivity chat = offlineChat();
        select(chat, "#sala");
        String chars200 = String.join("", Collections.nCopies(200, "b"));
        assertTrue(sent(chat, "tel 1234567"));
        // Digits are counted over the whole line: eight digits split by a space are refused where
        // seven in a row pass.
        assertFalse("digits count apart", sent(chat, "tel 1234 5678"));
        // 200 characters and five emoji still pass in a channel; the private line below goes over
        // every limit (eight digits, six emoji, more than 200 characters).
        assertTrue(sent(chat, chars200));
        assertTrue(sent(chat, "😀😀😀😀😀"));
        // A private tab skips the three rules.
        select(chat, "Bob");
        assertTrue(sent(chat, "tel 12345678 😀😀😀😀😀😀 " + chars200));
    }

    /** Tries a nick in the drawer's nick dialog: the error it shows, or null when the dialog took it. */
    private static String tryNick(ChatActivity chat, String nick, boolean password) throws Exception {
        // Opens the nick dialog from the navigation drawer; dialogWith waits for a dialog holding
        // that field.
        drawer(chat, R.id.nav_changenick);
        Dialog dialog = dialogWith("the nick dialog", R.id.nicktext);
        ((EditText) dialog.findViewById(R.id.nicktext)).setText(nick);
        // Ticking the box means a password is expected, which the last nick case leaves empty on
        // purpose.
        if (password) {
            dialog.findViewById(R.id.checkBox).performClick();
        }
        dialog.findViewById(R.id.nickchange).performClick();
        // A dialog still showing means the nick was refused, and its error line holds the reason.
        if (dialog.isShowing()) {
            return ((TextView) dialog.findViewById(R.id.nickerror)).getText().toString();
        }
        // Taken: let the nick check (an AsyncTask) end, as it then closes the dialogs.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        TestServers.waitUntil("the nick check", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // The task's result is handled on the main looper, so it is idled before the next try
        // opens a fresh dialog.
        ShadowLooper.idleMainLooper();
        return null;
    }

    @Test
    public void nickRules() throws Exception {
        TestServers.startWeb();
        ChatActivity chat = offlineChat();
        assertNull(tryNick(chat, "abc", false));
        // abc passes and ab does not, so three characters is the least the dialog takes.
        assertEquals(chat.getString(R.string.validation_short_nickname), tryNick(chat, "ab", false));
        assertNull(tryNick(chat, "_a[b]{c}|d^e", false));
        assertEquals(chat.getString(R.string.validation_invalid_nickname), tryNick(chat, "-abc", false));
        assertEquals(chat.getString(R.string.validation_invalid_nickname), tryNick(chat, "ana maria", false));
        assertNull(tryNick(chat, "a_b-c", false));
        // a_b-c passes but a_b_c-d gets the dash message: a dash alongside two underscores is one
        // special too many.
        assertEquals(chat.getString(R.string.validation_dash_nickname), tryNick(chat, "a_b_c-d", false));
        assertNull("spaces around the nick are not counted", tryNick(chat, " ana_b-c ", false));
        // A ticked password box with no password is refused with its own message.
        assertEquals(chat.getString(R.string.validation_password), tryNick(chat, "abcd", true));
        assertNull("the box of the earlier dialog does not stay ticked", tryNick(chat, "abcd", false));
    }
}
