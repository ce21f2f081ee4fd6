/*
 * Tests the user list opened from the chat's users button, with peers and a socket-registered user
 * in #gente. Helpers render the list as a string of title, nicks and R/F/B icon letters; open a
 * user's sheet by tapping a row; tap sheet entries; and pick toolbar filters through the popup
 * menu, reached by reflection. The tests cover sorting, filters and search; sheet actions that
 * keep the list open; actions that close it and return to the chat; and the rules for private
 * chats and blocking.
 */
package es.dradato;

import static es.dradato.ChatTestSupport.*;
import static es.dradato.TabsTest.str;
import static es.dradato.TestServers.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import es.dradato.activity.ChatActivity;
import es.dradato.activity.UsersActivity;
import es.dradato.preferences.ChannelList;
import es.dradato.preferences.FavoriteList;
import es.dradato.preferences.IgnoredUsers;
import es.dradato.util.HttpClient;

/** The user list (UsersActivity), opened from the chat's users button, and each action of a user's sheet. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {
    /**
     * The raw connection opened by registeredUser, kept so that end can close it and that user
     * leaves the server between tests.
     */
    private Socket registered;

    @After
    public void end() throws Exception {
        reset();
        if (registered != null) {
            registered.close();
        }
    }

    /** Connects with the saved channel #gente, where the other users will be. */
    static ChatActivity chatIn(String nick) throws Exception {
        new ChannelList().addChannel(RuntimeEnvironment.getApplication(), "gente");
        ChatActivity chat = connect(nick);
        // Waiting for the tab means the channel is joined before the tests bring other users in.
        waitUntil("the tab #gente", () -> tabs(chat).indexOfName("#gente") >= 0);
        return chat;
    }

    static void waitForUsers(int count) throws Exception {
        // Reads the session's member list, not the screen, so the count includes the test's own
        // nick.
        waitUntil(count + " users in #gente", () -> service.getSession().getUserList("#gente").size() == count);
    }

    /** Shows #gente and taps the users button; returns the screen it opens. */
    static UsersActivity openUsers(ChatActivity chat) {
        select(chat, "#gente");
        chat.findViewById(R.id.button_users).performClick();
        return Robolectric.buildActivity(UsersActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
    }

    static String nick(View row) {
        return TabsTest.text(row, R.id.username);
    }

    /** What the screen shows: its title, then each row's nick with a letter per icon shown (R registered, F favourite, B blocked). */
    static String shown(UsersActivity screen) {
        StringBuilder shown = new StringBuilder(((TextView) screen.findViewById(R.id.toolbar_title)).getText());
        for (View row : TabsTest.rows((RecyclerView) screen.findViewById(R.id.user_list))) {
            // isShown is true only if the view and all its ancestors are visible, so a GONE icon
            // adds no letter.
            shown.append(", ").append(nick(row)).append(row.findViewById(R.id.status).isShown() ? " R" : "")
                    .append(row.findViewById(R.id.favorite).isShown() ? " F" : "").append(row.findViewById(R.id.blocked).isShown() ? " B" : "");
        }
        return shown.toString();
    }

    /** Taps the user's row and returns the sheet it opens. */
    static Dialog sheet(UsersActivity screen, String nick) {
        for (View row : TabsTest.rows((RecyclerView) screen.findViewById(R.id.user_list))) {
            if (nick(row).equals(nick)) {
                row.performClick();
                Dialog sheet = ShadowDialog.getLatestDialog();
                assertTrue(sheet.isShowing());
                // The sheet's title is the nick without the "@" the row shows for an operator.
                assertEquals(nick.replace("@", ""), TabsTest.text(sheet.getWindow().getDecorView(), R.id.toolbar_title));
                return sheet;
            }
        }
        throw new AssertionError("no row " + nick + " in " + shown(screen));
    }

    /** Taps an entry of the user's sheet. */
    static void act(UsersActivity screen, String nick, int entry) {
        Dialog sheet = sheet(screen, nick);
        // tapItem comes from ChatTestSupport. After the entry is tapped, the sheet must have
        // closed.
        tapItem(sheet, R.id.nicknamemenu, str(entry));
        assertFalse(sheet.isShowing());
    }

    /** Opens the toolbar's menu and picks the filter, as a tap on it does. */
    static void filter(UsersActivity screen, int item) throws Exception {
        screen.findViewById(R.id.toolbar_menu).performClick();
        // optionsMenu is private, so reflection reads the PopupMenu the toolbar click built.
        // performIdentifierAction runs the same handler as a tap and returns true only if an item
        // with that id was handled.
        Field menu = UsersActivity.class.getDeclaredField("optionsMenu");
        menu.setAccessible(true);
        assertTrue(((PopupMenu) menu.get(screen)).getMenu().performIdentifierAction(item, 0));
    }

    /** Another user, with a registered nick (rank 1 in the ident), in #gente. */
    void registeredUser(String nick) throws Exception {
        registered = new Socket("127.0.0.1", TestServers.ircPort);
        OutputStream out = registered.getOutputStream();
        // Registers by hand with PASS, NICK and USER. The ident ends in .1, the rank the doc above
        // gives for a registered nick, which the list shows as R.
        out.write(("PASS " + TestServers.IRC_PASSWORD + "\r\nNICK " + nick + "\r\nUSER otroes-" + nick.toLowerCase() + ".1 0 * :" + nick + "\r\n").getBytes(StandardCharsets.UTF_8));
        BufferedReader in = new BufferedReader(new InputStreamReader(registered.getInputStream(), StandardCharsets.UTF_8));
        // Discards lines until the 001 welcome reply, because the server does not accept JOIN
        // before registration completes. A closed stream also ends the loop.
        for (String line = in.readLine(); line != null && !line.contains(" 001 "); line = in.readLine()) {
            // registration
        }
        // JOIN is not waited for here; the test's waitForUsers confirms it landed.
        out.write("JOIN #gente\r\n".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void listIsSortedAndFilteredAndSearched() throws Exception {
        ChatActivity chat = chatIn("Usersuno");
        peer("beatriz").send("JOIN #gente");
        peer("Carlos").send("JOIN #gente");
        registeredUser("Diana");
        // Four members: the test's nick, two peers and the registered user.
        waitForUsers(4);
        new IgnoredUsers().addIgnored(chat, "beatriz", "beatriz");

        UsersActivity screen = openUsers(chat);
        // The test's nick, an operator as the channel's first joiner, comes first; the rest follow
        // by name regardless of case, so beatriz sorts before Carlos. Only the ignored user has B
        // and only the registered one R.
        String before = "GENTE (4 online), @Usersuno, beatriz B, Carlos, Diana R";
        assertEquals(before, shown(screen));
        filter(screen, R.id.userlist_favs);
        // With no favourite online, the favourites filter only shows a toast and leaves the full
        // list in place.
        assertTrue(toasted(str(R.string.alert_nofav_online)));
        assertEquals(before, shown(screen));
        act(screen, "Carlos", R.string.user_favorite);
        // The favourite store is checked by lower-case nick.
        waitUntil("Carlos a favourite", () -> FavoriteList.isFavorite("carlos", chat));
        screen.findViewById(R.id.toolbar_close).performClick();
        assertTrue(screen.isFinishing());

        UsersActivity again = openUsers(chat);
        String all = before.replace("Carlos", "Carlos F");
        assertEquals(all, shown(again));
        filter(again, R.id.userlist_favs);
        // Each filter also changes the count in the title to the rows it shows.
        assertEquals("GENTE (1 online), Carlos F", shown(again));
        filter(again, R.id.userlist_blocks);
        assertEquals("GENTE (1 online), beatriz B", shown(again));
        filter(again, R.id.userlist_regs);
        assertEquals("GENTE (1 online), Diana R", shown(again));
        filter(again, R.id.userlist_all);
        assertEquals(all, shown(again));
        SearchView search = again.findViewById(R.id.search);
        search.setQuery("AR", false);
        // The search is case-insensitive: "AR" matches only Carlos. endsWith is used so the
        // title's count does not matter here.
        waitUntil("the search", () -> shown(again).endsWith("online), Carlos F"));
        search.setQuery("", false);
        waitUntil("the whole list", () -> shown(again).equals(all));
        // Under a filter, the search looks only at what the filter shows.
        filter(again, R.id.userlist_favs);
        search.setQuery("I", false);
        // No favourite contains an i, so no rows remain. The title still says 1 online, because
        // the count follows the filter, not the search.
        waitUntil("no favourite with an i", () -> shown(again).equals("GENTE (1 online)"));
        search.setQuery("", false);
        waitUntil("the favourites again", () -> shown(again).equals("GENTE (1 online), Carlos F"));
    }

    @Test
    public void sheetActionsThatKeepTheListReachTheChat() throws Exception {
        ChatActivity chat = chatIn("Usersdos");
        Peer carlos = peer("Carlos2");
        carlos.send("JOIN #gente");
        waitForUsers(2);
        // Carlos2 has an account with a profile on the web service.
        HashMap<String, String> form = new HashMap<>();
        // Pairs are flattened as name, value, so the loop steps by two.
        String[] fields = {"nombre", "Carlos2", "clave", "secreta", "correo", "c2@gmail.com", "correo2", "c2@gmail.com"};
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        // Both posts must answer with text containing "1". The second post reuses the form with a
        // comment added, and the profile later shows that comment.
        assertTrue(new HttpClient().post("http://www.perfiles.example/app/reg_data.php", form).contains("1"));
        form.put("comentarios", "Me gusta el mar");
        assertTrue(new HttpClient().post("http://api.example/app/save_data.php", form).contains("1"));
        UsersActivity screen = openUsers(chat);
        // The order of a sheet's entries for another user who is neither a favourite nor blocked.
        assertEquals(Arrays.asList(str(R.string.user_query), str(R.string.user_profile), str(R.string.user_block),
                str(R.string.user_favorite), str(R.string.user_hidden), str(R.string.user_reply)), texts(sheet(screen, "Carlos2").findViewById(R.id.nicknamemenu)));

        act(screen, "Carlos2", R.string.user_favorite);
        waitUntil("the favourite toast", () -> toasted(str(R.string.fav_add) + " carlos2"));
        Dialog sheet = sheet(screen, "Carlos2");
        // Once the user is a favourite, the sheet shows a favourite mark and offers unfavourite in
        // place of favourite.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.toolbar_favorite).getVisibility());
        tapItem(sheet, R.id.nicknamemenu, str(R.string.user_unfavorite));
        waitUntil("the unfavourite toast", () -> toasted(str(R.string.fav_delete) + " carlos2"));
        assertFalse(FavoriteList.isFavorite("carlos2", chat));

        act(screen, "Carlos2", R.string.user_block);
        // Blocking sends the user a notice carrying the blocked message, seen here from the peer's
        // side.
        carlos.waitFor("NOTICE Carlos2 :" + str(R.string.blocked_message));
        assertTrue(toasted(str(R.string.blocked_add) + " Carlos2"));
        sheet = sheet(screen, "Carlos2");
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.toolbar_blocked).getVisibility());
        tapItem(sheet, R.id.nicknamemenu, str(R.string.user_unblock));
        waitUntil("the unblock toast", () -> toasted(str(R.string.blocked_delete) + " Carlos2"));
        assertFalse(IgnoredUsers.isIgnored("carlos2", chat));
        // Neither the favourite nor the block action may raise the accept-query toast.
        assertFalse(toasted(str(R.string.alert_query_accept))); // favourite once landed in "accept query"

        act(screen, "Carlos2", R.string.user_profile);
        Dialog profile = dialogWith("the profile", R.id.profile_comments);
        // The profile text arrives after the dialog opens, so it is waited for. The list stays
        // open behind the dialog.
        waitUntil("the profile's text", () -> "Me gusta el mar".equals(TabsTest.text(profile.getWindow().getDecorView(), R.id.profile_comments)));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void sheetActionsThatGoBackToTheChat() throws Exception {
        ChatActivity chat = chatIn("Userstres");
        Peer carlos = peer("Carlos3");
        carlos.send("JOIN #gente");
        waitForUsers(2);

        UsersActivity screen = openUsers(chat);
        act(screen, "Carlos3", R.string.user_reply);
        // Reply, hidden message and private chat each finish the list and hand over to the chat.
        assertTrue(screen.isFinishing());
        waitUntil("the nick in the input", () -> ((EditText) chat.findViewById(R.id.input)).getText().toString().contains("Carlos3"));
        // Reply only writes the nick: the chat stays open.
        assertEquals(2, tabs(chat).getCount());

        screen = openUsers(chat);
        act(screen, "Carlos3", R.string.user_hidden);
        assertTrue(screen.isFinishing());
        // The hidden message dialog is found by its reply field; the positive button sends the
        // text to the user as a NOTICE.
        Dialog notice = dialogWith("the hidden message dialog", R.id.reply);
        ((EditText) notice.findViewById(R.id.reply)).setText("solo para ti");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        carlos.waitFor("NOTICE Carlos3 :solo para ti");

        screen = openUsers(chat);
        act(screen, "Carlos3", R.string.user_query);
        assertTrue(screen.isFinishing());
        ViewPager pager = chat.findViewById(R.id.pager);
        waitUntil("the private chat on screen", () -> tabs(chat).indexOfName("Carlos3") >= 0
                && "Carlos3".equals(tabs(chat).tabModelAt(pager.getCurrentItem()).getName()));
        // The new private chat opens with a line announcing who it is with.
        assertTrue(shows(chat, "Carlos3", str(R.string.message_query_with) + " Carlos3"));
    }

    @Test
    public void privateChatAndBlockRules() throws Exception {
        ChatActivity chat = chatIn("Userscuatro");
        Peer carlos = peer("Carlos4");
        carlos.send("JOIN #gente");
        peer("Diego4").send("JOIN #gente");
        waitForUsers(3);
        chat.findViewById(R.id.button_menu).performClick();
        // The footer toggle is tapped once to block private chats and tapped again further on to
        // allow them.
        chat.findViewById(R.id.footer_query).performClick(); // private chats blocked

        UsersActivity screen = openUsers(chat);
        act(screen, "Carlos4", R.string.user_query);
        waitUntil("the refusal", () -> toasted(str(R.string.alert_query_are_blocked)));
        assertEquals(-1, tabs(chat).indexOfName("Carlos4"));
        // A favourite gets through the block.
        screen = openUsers(chat);
        act(screen, "Diego4", R.string.user_favorite);
        // Made a favourite first, the user can be opened while private chats are blocked.
        act(screen, "Diego4", R.string.user_query);
        waitUntil("Diego4's chat", () -> tabs(chat).indexOfName("Diego4") >= 0);

        // A blocked user cannot be opened even with private chats allowed.
        chat.findViewById(R.id.footer_query).performClick();
        // Private chats are allowed again, so only the block itself refuses this user.
        screen = openUsers(chat);
        act(screen, "Carlos4", R.string.user_block);
        // Only the notice's prefix is matched; its text was already checked in another test.
        carlos.waitFor("NOTICE Carlos4 :");
        act(screen, "Carlos4", R.string.user_query);
        waitUntil("the refusal", () -> toasted(str(R.string.alert_send_blocked)));
        assertEquals(-1, tabs(chat).indexOfName("Carlos4"));

        // My own nick has no code to block by.
        screen = openUsers(chat);
        // The test's own nick appears with the operator "@". Blocking it is refused, and the
        // ignore list still holds only the one user blocked above.
        act(screen, "@Userscuatro", R.string.user_block);
        waitUntil("the refusal", () -> toasted(str(R.string.blocked_imposible)));
        assertEquals(1, new IgnoredUsers().loadIgnored(chat).size());
    }
}
