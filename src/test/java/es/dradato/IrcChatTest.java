/*
 * Runs the chat end to end against the test IRC server: each test connects through the login
 * screen, adds raw Peer clients as the other users and checks both sides, what a peer reads on its
 * socket and what the app shows in tab lines, toasts, snackbars, dialogs and notifications. The
 * helpers open channels from the drawer and wait for exact lines; every wait polls through
 * TestServers.waitUntil, which keeps the app running, so steps take effect in the order the waits
 * impose. Each test uses its own nicks and channels, and reset after each one ends the chat and
 * the peers.
 */
package es.dradato;

import static es.dradato.ChatTestSupport.*;
import static es.dradato.TestServers.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import es.dradato.activity.ChatActivity;
import es.dradato.activity.LoginActivity;
import es.dradato.core.ChatsiService;
import es.dradato.preferences.ChannelList;
import es.dradato.preferences.FavoriteList;

/** The chat jobs, each from the login screen against the test IRC server, with raw clients as the other users. */
@RunWith(RobolectricTestRunner.class)
public class IrcChatTest {

    @After
    public void tearDown() {
        reset();
    }

    /** A text of the service and the IRC client (the application's resources); the screen's own are chat.getString. */
    private static String str(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Joins a channel by typing its name in the drawer's channel list, and waits for its tab on screen. */
    static void openChannel(ChatActivity chat, String name) throws Exception {
        drawer(chat, R.id.nav_channellist);
        Dialog list = dialogWith("the channel list", R.id.chanList);
        ((EditText) list.findViewById(R.id.nameChannel)).setText(name);
        list.findViewById(R.id.joinChannel).performClick();
        // Waits for the new tab to be the one on screen, so it also requires the app to switch to
        // it.
        waitUntil("the tab " + name, () -> name.equals(currentTab(chat)));
    }

    /** Another user in the channel, which the chat then opens. */
    static Peer inChannel(ChatActivity chat, String nick, String channel) throws Exception {
        // The peer joins before the chat does, so its socket later carries the chat's JOIN.
        Peer peer = peer(nick);
        peer.send("JOIN " + channel);
        peer.waitFor(" 366 ");
        openChannel(chat, channel);
        // The colon is optional in the pattern, so the JOIN matches whether or not the server puts
        // one before the channel.
        peer.waitForMatch("JOIN :?" + channel);
        return peer;
    }

    private static String currentTab(ChatActivity chat) {
        // The name of the tab at the pager's current position.
        return tabs(chat).tabModelAt(((ViewPager) chat.findViewById(R.id.pager)).getCurrentItem()).getName();
    }

    private static boolean hasTab(ChatActivity chat, String name) {
        return tabs(chat).indexOfName(name) >= 0;
    }

    private static void waitLine(ChatActivity chat, String tab, String line) throws InterruptedException {
        // Whole-line match, unlike shows, which takes any substring.
        waitUntil(line + " in " + tab, () -> lines(chat, tab).contains(line));
    }

    @Test
    public void connectRejoinsAndWelcomes() throws Exception {
        // Saved without the '#'; the tab the chat opens on its own is "#guardada".
        new ChannelList().addChannel(RuntimeEnvironment.getApplication(), "guardada");
        ChatActivity chat = connect("Ana_uno");
        List<String> status = lines(chat, "status");
        // Connecting must come before connected among the status lines.
        assertTrue(status.toString(), status.indexOf(str(R.string.alert_connecting)) < status.indexOf(str(R.string.alert_connected)));
        waitUntil("the saved channel", () -> hasTab(chat, "#guardada"));
        // The users count arrives as a toast once connected.
        waitUntil("the users count", () -> toasted(str(R.string.message_user_connected)));
        // One snackbar per line of the message of the day, each in the place of the one before.
        waitUntil("the message of the day", () -> snackbars(chat).contains(" Sé respetuoso con los demás."));
    }

    @Test
    public void channelList() throws Exception {
        ChatActivity chat = connect("Ana_dos");
        // Six users join #grande and one joins #chica, each waiting for the server's reply to its
        // join before the next starts.
        for (int i = 0; i < 7; i++) {
            Peer user = peer("Lleno" + i);
            user.send(i < 6 ? "JOIN #grande" : "JOIN #chica");
            user.waitFor(" 366 ");
        }
        drawer(chat, R.id.nav_channellist);
        Dialog list = dialogWith("the channel list", R.id.chanList);
        // The whole list is one row, the name upper-cased without '#' and its user count, so
        // #chica with its single user is not listed.
        assertEquals(List.of("GRANDE", "6"), texts(list.findViewById(R.id.chanList)));
        // Tapping the row joins the channel and brings its tab forward; openChannel then checks
        // that a typed name works too.
        tapItem(list, R.id.chanList, "GRANDE");
        waitUntil("the tab #grande", () -> "#grande".equals(currentTab(chat)));
        openChannel(chat, "#tecleada");
    }

    @Test
    public void talkInChannel() throws Exception {
        ChatActivity chat = connect("Ana_tres");
        Peer bob = inChannel(chat, "Bob3", "#charla");
        send(chat, "hola a todos");
        // The peer's buffer is consumed up to this line, so later checks see only what the chat
        // sends after it.
        bob.waitFor("PRIVMSG #charla :hola a todos");
        bob.send("PRIVMSG #charla :que tal");
        waitLine(chat, "#charla", "Bob3: que tal");
        // 201 characters; the refusal text ends with that length, alert_send_length followed by
        // 201.
        String tooLong = String.join("", Collections.nCopies(201, "a"));
        for (String[] refused : new String[][]{{"llamame al 612345678", chat.getString(R.string.alert_send_number)},
                {tooLong, chat.getString(R.string.alert_send_length) + 201}, {"😀😀😀😀😀😀", chat.getString(R.string.alert_send_emoji)}}) {
            send(chat, refused[0]);
            waitUntil(refused[1], () -> snackbars(chat).contains(refused[1]));
            // A refused message stays in the input box.
            assertEquals(refused[0], ((EditText) chat.findViewById(R.id.input)).getText().toString());
        }
        // Five messages in quick succession, mensaje 2 to 6, enough to bring the flood snackbar.
        for (int i = 2; i <= 6; i++) {
            send(chat, "mensaje " + i);
        }
        waitUntil("the flood snackbar", () -> snackbars(chat).contains(chat.getString(R.string.alert_send_flood)));
        assertTrue("nothing refused went", bob.waitFor("PRIVMSG #charla :").endsWith("mensaje 2"));
        bob.waitFor("PRIVMSG #charla :mensaje 5");
        // Moves the main looper's clock on 31 seconds; mensaje 7 then goes out, so the mute has
        // ended by then.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        send(chat, "mensaje 7");
        // The next line the peer reads after mensaje 5 is mensaje 7, so mensaje 6 never went.
        assertTrue("the muted one did not go", bob.waitFor("PRIVMSG #charla :").endsWith("mensaje 7"));
    }

    private static View requestRow(ChatActivity chat, String tab) {
        // The first row with an accept button; get() throws if the tab has none.
        return rows(chat, tab).stream().filter(row -> row.findViewById(R.id.request_accept) != null).findFirst().get();
    }

    @Test
    public void privateChat() throws Exception {
        ChatActivity chat = connect("Ana_cuatro");
        Peer bob = peer("Bob4");
        bob.send("PRIVMSG Ana_cuatro :hola ana");
        // The first private message opens a tab holding both the line and a request row.
        waitLine(chat, "Bob4", "Bob4: hola ana");
        requestRow(chat, "Bob4").findViewById(R.id.request_accept).performClick();
        // Accepting removes the request row from the tab.
        assertFalse(lines(chat, "Bob4").contains("[request]"));
        assertTrue(toasted(chat.getString(R.string.alert_query_accept)));
        select(chat, "Bob4");
        send(chat, "hola bob");
        // The peer reads the reply addressed to its own nick.
        bob.waitFor("PRIVMSG Bob4 :hola bob");

        Peer carl = peer("Carl4");
        carl.send("PRIVMSG Ana_cuatro :hola");
        waitLine(chat, "Carl4", "[request]");
        // Cancelling closes the tab, and a later message from that user is refused with a notice
        // the peer reads.
        requestRow(chat, "Carl4").findViewById(R.id.request_cancel).performClick();
        assertFalse(hasTab(chat, "Carl4"));
        carl.send("PRIVMSG Ana_cuatro :otra vez");
        carl.waitFor(str(R.string.message_query_blocked));

        // Blocking private chats in the footer refuses a new user too, and no tab opens for
        // either.
        chat.findViewById(R.id.footer_query).performClick();
        Peer dave = peer("Dave4");
        dave.send("PRIVMSG Ana_cuatro :hola");
        dave.waitFor(str(R.string.message_query_blocked));
        assertFalse(hasTab(chat, "Dave4") || hasTab(chat, "Carl4"));
    }

    private static void changeNick(ChatActivity chat, String nick) throws Exception {
        drawer(chat, R.id.nav_changenick);
        Dialog dialog = dialogWith("the nick dialog", R.id.nicktext);
        ((EditText) dialog.findViewById(R.id.nicktext)).setText(nick);
        dialog.findViewById(R.id.nickchange).performClick();
    }

    @Test
    public void nickChange() throws Exception {
        ChatActivity chat = connect("Ana_cinco");
        Peer bob = inChannel(chat, "Bob5", "#apodos");
        // (The dialog's rules: IrcRulesTest.nickRules.)
        changeNick(chat, "Bob5");
        // The peer already holds this nick: the status tab says it is in use and the session keeps
        // the old nick.
        waitLine(chat, "status", str(R.string.message_nick_in_use));
        assertEquals("Ana_cinco", service.getSession().getNick());
        changeNick(chat, "Ana_nueva");
        // The peer shares the channel, so it sees the change.
        bob.waitFor("NICK :Ana_nueva");
        waitUntil("the status line", () -> shows(chat, "status", str(R.string.message_self_rename, "Ana_nueva")));
        // The application-wide user name follows the new nick.
        assertEquals("Ana_nueva", Chatsi.getInstance().getUserName());
        select(chat, "#apodos");
        send(chat, "ya cambie");
        waitLine(chat, "#apodos", "Ana_nueva: ya cambie");
        // The channel line reaches the peer prefixed with the new nick.
        bob.waitFor(":Ana_nueva!");
    }

    @Test
    public void commands() throws Exception {
        ChatActivity chat = connect("Ana_seis");
        Peer server = peer("Servidor6");
        // Sent before /enable; the final check shows it never appears in the status tab.
        server.send("NOTICE Ana_seis :aviso oculto");
        // /join without a channel opens the command dialog instead of joining.
        send(chat, "/join");
        Dialog command = dialogWith("the command dialog", R.id.comando);
        ((EditText) command.findViewById(R.id.comando)).setText("/join #comandos");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the joined tab", () -> hasTab(chat, "#comandos"));
        // After /enable and its snackbar, notices show in the status tab as "[sender] text".
        send(chat, "/enable");
        waitUntil("the snackbar", () -> snackbars(chat).contains("NickServ Activado!"));
        server.send("NOTICE Ana_seis :aviso visible");
        waitUntil("the notice", () -> shows(chat, "status", "[Servidor6] aviso visible"));
        assertFalse(shows(chat, "status", "aviso oculto"));
    }

    @Test
    public void hiddenMessages() throws Exception {
        ChatActivity chat = connect("Ana_siete");
        Peer bob = inChannel(chat, "Bob7", "#avisos");
        bob.send("PRIVMSG #avisos :hola");
        waitLine(chat, "#avisos", "Bob7: hola");
        // Tapping the line's text opens the user sheet for its author.
        rows(chat, "#avisos").get(lines(chat, "#avisos").indexOf("Bob7: hola")).findViewById(R.id.item_message).performClick();
        tapItem(dialogWith("the user sheet", R.id.nicknamemenu), R.id.nicknamemenu, chat.getString(R.string.user_hidden));
        ((EditText) dialogWith("the notice dialog", R.id.reply).findViewById(R.id.reply)).setText("secreto");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        bob.waitFor("NOTICE Bob7 :secreto");
        // The sent notice is echoed in the channel tab as the own nick, then the target and the
        // text.
        assertTrue(lines(chat, "#avisos").contains("Ana_siete: Bob7: secreto"));
        bob.send("NOTICE Ana_siete :psst");
        // A notice from a channel member shows in the channel tab as an ordinary line and in
        // status with the sender in brackets.
        waitLine(chat, "#avisos", "Bob7: psst");
        assertTrue(shows(chat, "status", "[Bob7] psst"));
    }

    @Test
    public void channelEventsKickAndBan() throws Exception {
        ChatActivity chat = connect("Ana_ocho");
        Peer op = inChannel(chat, "Op8", "#eventos");
        Peer vic = peer("Vic8");
        vic.send("JOIN #eventos");
        // A join shows as a line holding just the nick.
        waitLine(chat, "#eventos", "Vic8");
        vic.send("NICK Vic8b");
        op.waitFor("NICK :Vic8b");
        op.send("MODE #eventos +v Vic8b");
        op.send("MODE #eventos +o Vic8b");
        op.send("TOPIC #eventos :tema nuevo");
        // Waiting for the topic echo lets the rename, voice, op and topic changes reach the server
        // before the part.
        op.waitFor("TOPIC #eventos");
        vic.send("PART #eventos");
        Peer quitter = peer("Sale8");
        quitter.send("JOIN #eventos");
        op.waitFor("Sale8!");
        quitter.send("QUIT :adios");
        // Two lines equal to the nick: its join and its quit.
        waitUntil("the quit line", () -> Collections.frequency(lines(chat, "#eventos"), "Sale8") == 2);
        assertTrue(lines(chat, "#eventos").toString(), lines(chat, "#eventos").containsAll(List.of(str(R.string.message_rename, "Vic8", "Vic8b"),
                str(R.string.message_voice, "Op8", "Vic8b"), str(R.string.message_op, "Op8", "Vic8b"),
                str(R.string.message_topic_set, "Op8", "tema nuevo"), str(R.string.message_part, "Vic8b"))));

        // commit() writes the setting before the next join arrives; with it off the join line is
        // left out while the member's message still shows.
        PreferenceManager.getDefaultSharedPreferences(chat).edit().putBoolean(str(R.string.key_show_join), false).commit();
        Peer quiet = peer("Calla8");
        quiet.send("JOIN #eventos");
        quiet.send("PRIVMSG #eventos :ya estoy");
        waitLine(chat, "#eventos", "Calla8: ya estoy");
        assertFalse(lines(chat, "#eventos").contains("Calla8"));

        op.send("KICK #eventos Ana_ocho :fuera de aqui");
        // Being kicked shows the reason in an alert and closes the channel tab at once.
        assertTrue(textOf(dialogWith("the kick dialog", android.R.id.message)).contains("fuera de aqui"));
        assertFalse(hasTab(chat, "#eventos"));
        // The ban is set while the kick alert is still open, and seen on the op's side before the
        // chat tries to rejoin.
        op.send("MODE #eventos +b Ana_ocho!*@*");
        op.waitFor("+b");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        drawer(chat, R.id.nav_channellist);
        Dialog list = dialogWith("the channel list", R.id.chanList);
        ((EditText) list.findViewById(R.id.nameChannel)).setText("#eventos");
        list.findViewById(R.id.joinChannel).performClick();
        String ban = textOf(dialogWith("the ban dialog", android.R.id.message));
        // Rejoining shows the ban alert naming the channel upper-cased without '#', and no tab
        // opens.
        assertTrue(ban, ban.contains(chat.getString(R.string.dialog_ban_text) + ": EVENTOS"));
        assertFalse(hasTab(chat, "#eventos"));
    }

    @Test
    public void closeAndClearTabs() throws Exception {
        ChatActivity chat = connect("Ana_nueve");
        Peer bob = inChannel(chat, "Bob9", "#cerrar");
        bob.send("PRIVMSG #cerrar :algo");
        waitLine(chat, "#cerrar", "Bob9: algo");
        chat.findViewById(R.id.button_more).performClick();
        tapItem(dialogWith("the chat menu", R.id.list), R.id.list, chat.getString(R.string.user_clear));
        // Clearing empties the tab's lines but keeps the tab.
        assertEquals(List.of(), lines(chat, "#cerrar"));
        chat.findViewById(R.id.button_close).performClick();
        // Closing a channel tab asks first; confirming sends a PART the peer reads.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        bob.waitForMatch("PART :?#cerrar");
        assertFalse(hasTab(chat, "#cerrar"));
        bob.send("PRIVMSG Ana_nueve :hola");
        waitUntil("Bob's private tab", () -> hasTab(chat, "Bob9"));
        select(chat, "Bob9");
        // A private tab closes without a question: no dialog is answered before the tab is gone.
        chat.findViewById(R.id.button_close).performClick();
        assertFalse(hasTab(chat, "Bob9"));
    }

    @Test
    public void mentions() throws Exception {
        ChatActivity chat = connect("Ana_diez");
        Peer bob = inChannel(chat, "Bob10", "#menciones");
        // Status is on screen, so a mention in the channel is not being read.
        select(chat, "status");
        bob.send("PRIVMSG #menciones :hola #ana_diez");
        TextView badge = chat.findViewById(R.id.alerts);
        // Mentions use notification id 2; String.valueOf keeps the check false while none is
        // posted.
        waitUntil("the notification", () -> String.valueOf(notification(2)).contains("hola #ana_diez"));
        // The badge counts one unread mention.
        waitUntil("the badge", () -> badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText()));
        select(chat, "#menciones");
        // Showing the channel tab cancels the notification and hides the badge.
        waitUntil("the acknowledgement", () -> notification(2) == null && badge.getVisibility() == View.GONE);
        bob.send("PRIVMSG #menciones :otra #ana_diez");
        bob.send("PRIVMSG #menciones :y otra #ana_diez");
        waitUntil("the lines", () -> shows(chat, "#menciones", "y otra #ana_diez"));
        // Mentions in the tab on screen post no notification.
        assertNull("no notification for the tab on screen", notification(2));
    }

    @Test
    public void nickCompletion() throws Exception {
        ChatActivity chat = connect("Ana_once");
        Peer berta = peer("Berta11");
        berta.send("JOIN #nombres");
        berta.waitFor(" 366 ");
        for (String nick : new String[]{"Bruno11", "Dario11"}) {
            peer(nick).send("JOIN #nombres");
        }
        inChannel(chat, "Zoe11", "#nombres");
        // Five members: the four peers and the chat itself.
        waitUntil("the members", () -> service.getSession().getUserNames("#nombres").length == 5);
        // Berta, the channel's operator, gives herself voice: she is completed by her nick alone.
        berta.send("MODE #nombres +v Berta11");
        // The member names carry operator and voice prefixes, here "@+Berta11".
        waitUntil("her voice", () -> Arrays.asList(service.getSession().getUserNames("#nombres")).contains("@+Berta11"));
        EditText input = chat.findViewById(R.id.input);
        input.setText("hola be");
        // The cursor sits right after the partial word.
        input.setSelection(input.length());
        chat.findViewById(R.id.button_search).performClick();
        // A single match replaces the partial word with '#', the nick and a space.
        assertEquals("hola #Berta11 ", input.getText().toString());
        input.setText("hola da");
        input.setSelection(input.length());
        chat.findViewById(R.id.button_search).performClick();
        assertEquals("hola #Dario11 ", input.getText().toString());
        input.setText("y b");
        input.setSelection(input.length());
        chat.findViewById(R.id.button_search).performClick();
        Dialog search = dialogWith("the matches", R.id.searchlist);
        // "b" matches two members, Berta11 and Bruno11, so a list with the count appears instead.
        assertTrue(textOf(search), textOf(search).contains("2 " + chat.getString(R.string.results)));
        tapItem(search, R.id.searchlist, "Bruno11");
        assertEquals("y #Bruno11 ", input.getText().toString());
    }

    @Test
    public void disconnectAndReconnect() throws Exception {
        ChatActivity chat = connect("Ana_doce");
        String connected = str(R.string.alert_connected);
        drawer(chat, R.id.nav_reconnect);
        // Reconnecting from the drawer adds a second connected line to the status tab.
        waitUntil("connected again", () -> Collections.frequency(lines(chat, "status"), connected) == 2);
        Peer op = peer("Op12");
        op.send("OPER admin oper-clave");
        // Waits for the server to accept the OPER before the peer sends KILL.
        op.waitFor(" 381 ");
        op.send("KILL Ana_doce :fuera");
        // A connection ended by the server shows the lost connection alert; its positive button
        // reconnects, giving the third connected line.
        String lost = textOf(dialogWith("the lost connection dialog", android.R.id.message));
        assertTrue(lost, lost.contains(chat.getString(R.string.dialog_lost_connection_title)));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil("connected once more", () -> Collections.frequency(lines(chat, "status"), connected) == 3);

        chat.findViewById(R.id.headerQuit).performClick();
        dialogWith("the disconnect question", android.R.id.message);
        // Answering no to the header's quit question keeps the chat connected.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        drawer(chat, R.id.nav_disconnect);
        dialogWith("the disconnect question", android.R.id.message);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent[] next = new Intent[1];
        waitUntil("the login screen", () -> (next[0] = shadowOf(chat).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        // Confirming from the drawer starts the login screen and finishes the chat.
        assertTrue(chat.isFinishing());
        op.send("ISON Ana_doce");
        // An ISON reply ending in ':' lists no nick, so the chat's session has left the server.
        assertTrue(op.waitFor(" 303 ").endsWith(":"));
    }

    @Test
    public void notifications() throws Exception {
        // Favourites stored in lower case still match the peers' mixed-case nicks.
        new FavoriteList().addFavorite(RuntimeEnvironment.getApplication(), "bob13");
        new FavoriteList().addFavorite(RuntimeEnvironment.getApplication(), "eva13");
        ChatActivity chat = connect("Ana_trece");
        // Notification id 1 carries the connected text.
        assertEquals(str(R.string.alert_connected), notification(1));
        openChannel(chat, "#avisame");
        Peer bob = peer("Bob13");
        bob.send("JOIN #avisame");
        // A favourite joining a channel the chat is in posts notification id 3.
        waitUntil("the favourite notification", () -> String.valueOf(notification(3)).contains("Bob13 entra"));
        // The mention notification: mentions(). Once a mention is seen in the chat, the next join lists only itself.
        select(chat, "status");
        bob.send("PRIVMSG #avisame :hola #ana_trece");
        waitUntil("the mention", () -> String.valueOf(notification(2)).contains("hola #ana_trece"));
        select(chat, "#avisame");
        waitUntil("the acknowledgement", () -> notification(2) == null);
        peer("Eva13").send("JOIN #avisame");
        waitUntil("the next favourite notification", () -> String.valueOf(notification(3)).contains("Eva13 entra"));
        // The later favourite notification does not name the earlier favourite.
        assertFalse(notification(3), notification(3).contains("Bob13"));
    }

    @Test
    public void wakeLockWhileAway() {
        // The chat takes the lock on each pause and lets it go on resume; the service lets it go when it ends.
        ServiceController<ChatsiService> away = Robolectric.buildService(ChatsiService.class).create();
        // The service here is built alone, without connect, so no chat session is involved.
        away.get().setWakeLock(true);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        away.get().setWakeLock(true);
        away.get().setWakeLock(false);
        // Taking the lock twice and letting it go once leaves the first lock not held.
        assertFalse(first.isHeld());
        away.get().setWakeLock(true);
        away.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
