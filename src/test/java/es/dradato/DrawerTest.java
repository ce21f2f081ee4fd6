/*
 * Checks the chat drawer's favourites and blocked-users dialogs and the footer's controls against
 * a chat connected through the login screen. The lists are seeded through FavoriteList and
 * IgnoredUsers before connect, then read back from RecyclerView rows through TabsTest helpers,
 * with names leaving out rows whose content is hidden. Each removal is checked both on screen and
 * in the stored lists, and each by waiting, since both change after the tap returns.
 */
package es.dradato;

import static es.dradato.ChatTestSupport.*;
import static es.dradato.TabsTest.str;
import static es.dradato.TestServers.waitUntil;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import es.dradato.activity.ChatActivity;
import es.dradato.preferences.FavoriteList;
import es.dradato.preferences.IgnoredUsers;
import es.dradato.preferences.Preferences;

/** The chat drawer: the favourites and blocked-users lists, and the footer's switches and size bars. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @After
    public void end() {
        reset();
    }

    /** The names a drawer list shows, in order (rows being closed or on their way out are left out). */
    static List<String> names(Dialog dialog, int listId) {
        List<String> names = new ArrayList<>();
        for (View row : TabsTest.rows((RecyclerView) dialog.findViewById(listId))) {
            // A row counts only while its item_content is VISIBLE; null entries from TabsTest.rows
            // are skipped.
            if (row != null && row.findViewById(R.id.item_content).getVisibility() == View.VISIBLE) {
                names.add(name(row));
            }
        }
        return names;
    }

    static String name(View row) {
        return TabsTest.text(row, R.id.item_name);
    }

    /**
     * Exact match on the shown name, for example "BRUNO" rather than "bruno"; unlike names it does
     * not skip hidden rows, so the first row with that name is returned whatever its state.
     */
    static View row(Dialog dialog, int listId, String name) {
        for (View row : TabsTest.rows((RecyclerView) dialog.findViewById(listId))) {
            if (name(row).equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void favouritesAndBlockedListsRemoveByButtonAndBySwipe() throws Exception {
        // Three favourites stored before the chat starts, in non-alphabetical order and mixed
        // case, to be compared with the list the dialog shows.
        FavoriteList favourites = new FavoriteList();
        for (String nick : new String[] {"zoe", "Bruno", "ana"}) {
            favourites.addFavorite(RuntimeEnvironment.getApplication(), nick);
        }
        // Blocked users are stored under a code and a nick; the later isIgnored check looks them
        // up by the code.
        new IgnoredUsers().addIgnored(RuntimeEnvironment.getApplication(), "codigo-luis", "luis");
        new IgnoredUsers().addIgnored(RuntimeEnvironment.getApplication(), "codigo-marta", "marta");
        new IgnoredUsers().addIgnored(RuntimeEnvironment.getApplication(), "codigo-nora", "nora");
        ChatActivity chat = connect("Cajonuno");
        // A favourite made twice from a private chat's menu is stored once.
        Peer carla = peer("Carla");
        carla.send("PRIVMSG Cajonuno :hola");
        waitUntil("her private chat", () -> tabs(chat).indexOfName("Carla") >= 0);
        select(chat, "Carla");
        // The second tap finds the favourite already stored and only toasts; the toast names the
        // nick in lower case.
        for (int time = 0; time < 2; time++) {
            chat.findViewById(R.id.button_more).performClick();
            tapItem(dialogWith("the user menu", R.id.list), R.id.list, str(R.string.user_favorite));
        }
        assertTrue(toasted(str(R.string.fav_already_exist) + " carla"));

        drawer(chat, R.id.nav_favorites);
        Dialog dialog = dialogWith("the favourites", R.id.fav_list);
        // Four: the three seeded favourites plus the one made from the private chat.
        assertTrue(textOf(dialog).contains(str(R.string.title_favlist) + " (4)"));
        // Sorted and upper-cased on screen, whatever the order and case they were stored in.
        assertEquals(Arrays.asList("ANA", "BRUNO", "CARLA", "ZOE"), names(dialog, R.id.fav_list));
        row(dialog, R.id.fav_list, "BRUNO").findViewById(R.id.item_close).performClick();
        // Row and store are waited on separately, as each changes after the tap returns.
        waitUntil("bruno's row closed", () -> names(dialog, R.id.fav_list).equals(Arrays.asList("ANA", "CARLA", "ZOE")));
        waitUntil("bruno removed", () -> !FavoriteList.isFavorite("bruno", chat));
        // A row below a closed one closes itself, not the row now at its old place.
        row(dialog, R.id.fav_list, "ZOE").findViewById(R.id.item_close).performClick();
        // Carla must still be stored, showing that the tap closed ZOE's row and not the row that
        // moved into its slot.
        waitUntil("zoe removed", () -> !FavoriteList.isFavorite("zoe", chat) && FavoriteList.isFavorite("carla", chat));
        // The chat forgets him too: with private chats blocked, his private message is refused.
        chat.findViewById(R.id.footer_query).performClick();
        Peer bruno = peer("Bruno");
        bruno.send("PRIVMSG Cajonuno :hola");
        bruno.waitFor(str(R.string.message_query_blocked));
        // -1 from indexOfName: no private tab was opened for him.
        assertEquals(-1, tabs(chat).indexOfName("Bruno"));
        // This removal uses a swipe on the row instead of the close button.
        TabsTest.swipe(dialog.findViewById(R.id.fav_list), row(dialog, R.id.fav_list, "CARLA"));
        waitUntil("carla removed", () -> !FavoriteList.isFavorite("carla", chat));
        waitUntil("carla's row gone", () -> names(dialog, R.id.fav_list).equals(Arrays.asList("ANA")));

        // Closed first so the blocked-users dialog becomes the latest dialog, the one dialogWith
        // looks at.
        dialog.findViewById(R.id.toolbar_close).performClick();
        drawer(chat, R.id.nav_blocks);
        Dialog blocks = dialogWith("the blocked users", R.id.block_list);
        // Three: the three seeded blocked users.
        assertTrue(textOf(blocks).contains(str(R.string.title_blocklist) + " (3)"));
        // Rows MARTA, NORA, LUIS: LUIS, below NORA, is then closed by its own button.
        row(blocks, R.id.block_list, "NORA").findViewById(R.id.item_close).performClick();
        waitUntil("nora unblocked", () -> toasted(str(R.string.blocked_delete) + " nora"));
        row(blocks, R.id.block_list, "LUIS").findViewById(R.id.item_close).performClick();
        waitUntil("luis unblocked", () -> toasted(str(R.string.blocked_delete) + " luis"));
        // Looked up by the code it was stored under, not by the nick.
        assertFalse(IgnoredUsers.isIgnored("codigo-luis", chat));
        waitUntil("luis's row gone", () -> names(blocks, R.id.block_list).equals(Arrays.asList("MARTA")));
        TabsTest.swipe(blocks.findViewById(R.id.block_list), row(blocks, R.id.block_list, "MARTA"));
        waitUntil("marta unblocked", () -> toasted(str(R.string.blocked_delete) + " marta"));
        // All three are gone from storage before the list itself is seen empty.
        assertTrue(new IgnoredUsers().loadIgnored(chat).isEmpty());
        waitUntil("the list empty", () -> names(blocks, R.id.block_list).isEmpty());
    }

    @Test
    public void footerSwitchesAndSizeBarsChangeTheSettings() throws Exception {
        ChatActivity chat = connect("Cajondos");
        chat.findViewById(R.id.button_menu).performClick();
        SeekBar font = chat.findViewById(R.id.footer_fontsize);
        SeekBar emoji = chat.findViewById(R.id.footer_emojisize);
        // The font label reads 20 before any change.
        assertEquals(str(R.string.settings_font_size) + " 20", TabsTest.text(chat.getWindow().getDecorView(), R.id.footer_fontsize_text));

        // Each footer switch flips its setting and confirms with a toast; here private chats
        // become blocked and notifications off.
        chat.findViewById(R.id.footer_query).performClick();
        assertTrue(toasted(str(R.string.settings_query_blocked)));
        chat.findViewById(R.id.footer_notification).performClick();
        assertTrue(toasted(str(R.string.settings_disabled_notification)));
        // A finger drags the font bar to its three-quarter mark; the keyboard moves the emoji bar a step.
        font.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // Measured and laid out at 400 by 100 so the bar has a width for touch positions to map
        // onto progress.
        font.layout(0, 0, 400, 100);
        // Three quarters along the track between the paddings: with 20 of padding on each side, x
        // = 20 + 0.75 × 360 = 290.
        float x = font.getPaddingLeft() + 0.75f * (400 - font.getPaddingLeft() - font.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        // The press starts 40 to the left so the move carries the thumb to x; the release at x
        // fixes the value.
        font.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 40, 50, 0));
        font.onTouchEvent(MotionEvent.obtain(t, t + 25, MotionEvent.ACTION_MOVE, x, 50, 0));
        font.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 50, 0));
        // One key step moves the emoji bar by a single unit.
        emoji.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));

        Preferences prefs = new Preferences(chat);
        assertTrue(prefs.isQueryBlocked());
        assertFalse(prefs.isNotificationEnabled());
        // Font 30 comes from the drag, emoji 21 from the single key step.
        assertEquals(30, prefs.getFontSize());
        assertEquals(21, prefs.getEmojiSize());
        assertEquals(str(R.string.settings_font_size) + " 30", TabsTest.text(chat.getWindow().getDecorView(), R.id.footer_fontsize_text));
        assertEquals(str(R.string.settings_emoji_size) + " 21", TabsTest.text(chat.getWindow().getDecorView(), R.id.footer_emojisize_text));
        // The input's text size follows 0.8 of the font setting: 0.8 × 30 = 24 sp, turned into
        // pixels with the screen's metrics and compared within 0.01.
        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 0.8f * 30, chat.getResources().getDisplayMetrics());
        assertEquals(sp, ((EditText) chat.findViewById(R.id.input)).getTextSize(), 0.01f);
    }
}
