/*
 * Drives the conversation list that the chat's badge opens, against the running IRC server, with
 * peers that join rooms and write to the test user. Static helpers read what the list shows
 * (titles, icons, badges, the tutorial overlay) and act on rows by tap, long-press quick reply or
 * swipe. Other test classes reuse these helpers. The tests check the rows and the first-visit
 * tutorial, the rules the quick reply enforces before sending, and that closing, refusing or being
 * kicked from a conversation removes it from both the list and the chat.
 */
package es.dradato;

import static es.dradato.ChatTestSupport.*;
import static es.dradato.TestServers.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import es.dradato.activity.ChatActivity;
import es.dradato.activity.TabsActivity;
import es.dradato.preferences.ChannelList;
import es.dradato.preferences.Preferences;

/** The conversation list (TabsActivity), opened from the chat's badge. Also holds helpers the other issue-6 tests share. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    @After
    public void end() {
        // Runs after every test, pass or fail, so the next test starts from whatever
        // ChatTestSupport's reset restores.
        reset();
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Reads, through Robolectric's shadow, the drawable resource id the icon's background was
     * created from, so tests compare resource ids instead of pixels.
     */
    static int icon(View row) {
        return shadowOf(row.findViewById(R.id.tab_icon).getBackground()).getCreatedFromResId();
    }

    /** The rows a list shows now, by position: laid out as on a phone, rows on their way out left out. */
    static List<View> rows(RecyclerView list) {
        // The width is exact at 1080 and the height is at most 20000, so the list can grow tall
        // enough to bind a child for every row of a short list.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        // The array is sized by the adapter's count and filled by adapter position, not by child
        // index. Children reporting NO_POSITION are rows still animating out after a removal; they
        // are skipped so they cannot overwrite a live row. A position with no child stays null.
        View[] rows = new View[list.getAdapter().getItemCount()];
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = list.getChildAdapterPosition(list.getChildAt(i));
            if (position != RecyclerView.NO_POSITION) {
                rows[position] = list.getChildAt(i);
            }
        }
        return Arrays.asList(rows);
    }

    /** A finger moving right across the row, as a user swipes it away; halfway, the delete icon shows where the row was (native graphics). */
    static void swipe(RecyclerView list, View row) {
        // Events go to the list, not the row, at the row's vertical centre, starting 5 px from the
        // left edge.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of a tenth of the width each. For a 1080 px list, move i reaches 5 +
            // 108·i, so move 5 is at 545 px, about halfway across.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 5 + i * list.getWidth() / 10f, y, 0));
            if (i == 5) {
                Bitmap drawn = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
                // This canvas ignores drawRect, so the red box under the icon is not painted. A
                // red pixel at x 20 can then only come from the delete icon itself.
                list.draw(new Canvas(drawn) {
                    @Override
                    public void drawRect(Rect box, Paint paint) { // the red box under the icon left out
                    }
                });
                // Column 20 lies in the strip the row has uncovered on its left. Without native
                // graphics the bitmap would stay blank and this check would fail.
                assertEquals(list.getContext().getColor(R.color.colorRed), drawn.getPixel(20, (int) y));
            }
        }
        // The up event comes 10 ms after the last move, at the list's right edge, ending the
        // gesture past halfway.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
    }

    /** Taps the chat's badge and opens the screen it starts. */
    static TabsActivity openList(ChatActivity chat) {
        // The badge click makes the chat ask for the list activity; replaying that recorded intent
        // gives the list whatever extras the chat put in it.
        chat.findViewById(R.id.badge_content).performClick();
        return Robolectric.buildActivity(TabsActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
    }

    static RecyclerView list(TabsActivity screen) {
        return screen.findViewById(R.id.tab_list);
    }

    static List<String> titles(TabsActivity screen) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(list(screen))) {
            titles.add(text(row, R.id.tab_text));
        }
        return titles;
    }

    /** The row whose title starts with the text. */
    static View row(TabsActivity screen, String title) {
        List<String> titles = titles(screen);
        for (int i = 0; i < titles.size(); i++) {
            if (titles.get(i).startsWith(title)) {
                // Titles come from rows() in adapter order, so index i maps back to position i of
                // a fresh layout. The first prefix match wins, so two rows sharing a prefix
                // resolve to the upper one.
                return rows(list(screen)).get(i);
            }
        }
        throw new AssertionError("no row " + title + " in " + titles);
    }

    static String currentTab(ChatActivity chat) {
        // The pager's current item index is looked up in the chat's tab model to get the name of
        // the conversation on screen.
        return tabs(chat).tabModelAt(((ViewPager) chat.findViewById(R.id.pager)).getCurrentItem()).getName();
    }

    /** The text of the tutorial step on screen (an overlay over the window), or null. */
    static String tutorialStep(TabsActivity screen) {
        ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
        // The tutorial is detected as an extra child of the decor view. The last child is taken as
        // the overlay and its first text as the step; with only the window's own content child
        // present, this returns null.
        return decor.getChildCount() > 1 ? texts(decor.getChildAt(decor.getChildCount() - 1)).get(0) : null;
    }

    /** Long-presses the row, types the text in the quick reply and taps send. */
    static void quickReply(TabsActivity screen, String row, String text) {
        // performLongClick returns true only if a listener consumed it, so a row with no
        // long-press handler fails here.
        assertTrue(row(screen, row).findViewById(R.id.tab_content).performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.reply)).setText(text);
        // The positive button sends. The dialog is taken as the latest one shown, which the
        // long-press just opened.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listShowsEveryConversationTeachesAndOpensTheTappedOne() throws Exception {
        // The channel is saved before connecting so the app joins it when the connection is made.
        new ChannelList().addChannel(RuntimeEnvironment.getApplication(), "sala");
        ChatActivity chat = connect("Tabsuno");
        Peer bea = peer("Beatriz");
        bea.send("JOIN #sala");
        bea.send("PRIVMSG #sala :hola sala");
        bea.send("PRIVMSG Tabsuno :hola tabs");
        // Each turn of waitUntil runs the main looper, letting the lines the app received reach
        // their chat tabs.
        waitUntil("both lines", () -> shows(chat, "#sala", "hola sala") && shows(chat, "Beatriz", "hola tabs"));
        // #sala is put on screen before the list opens. Its row is then expected to have no unread
        // badge, while the private chat, never shown, keeps its one.
        select(chat, "#sala");

        TabsActivity screen = openList(chat);
        // Each title is the upper-cased conversation name followed by the last sender and line.
        // Status comes first, then the channel, then the private chat.
        assertEquals(Arrays.asList("STATUS", "#SALA Beatriz hola sala", "Beatriz hola tabs"), titles(screen));
        View status = row(screen, "STATUS");
        View sala = row(screen, "#SALA");
        View bea_ = row(screen, "Beatriz");
        // Expected icons, in order: status uses i_channel, the channel row i_user, and the private
        // chat i_locked.
        assertArrayEquals(new int[] {R.drawable.i_channel, R.drawable.i_user, R.drawable.i_locked}, new int[] {icon(status), icon(sala), icon(bea_)});
        // She wrote to me once: one unread; her pending request can be refused; status cannot be closed.
        assertEquals("1", text(bea_, R.id.tab_notifications));
        assertEquals(View.GONE, sala.findViewById(R.id.tab_notifications).getVisibility());
        assertEquals(View.VISIBLE, bea_.findViewById(R.id.tab_deny).getVisibility());
        assertEquals(View.GONE, sala.findViewById(R.id.tab_deny).getVisibility());
        assertEquals(View.GONE, status.findViewById(R.id.tab_close).getVisibility());

        // The first visit teaches the screen in three steps, each moved on by its button.
        for (int step : new int[] {R.string.tutorial_conversation_1, R.string.tutorial_conversation_2, R.string.tutorial_conversation_3}) {
            // The overlay appears only after looper turns, so each step is waited for until its
            // text equals the string resource.
            waitUntil("the tutorial step", () -> str(step).equals(tutorialStep(screen)));
            ArrayList<View> button = new ArrayList<>();
            // The first step's button reads OK and the later ones GOT IT. The last match is
            // clicked, taken to be the one inside the overlay, which is the decor's last child.
            screen.getWindow().getDecorView().findViewsWithText(button, step == R.string.tutorial_conversation_1 ? "OK" : "GOT IT", View.FIND_VIEWS_WITH_TEXT);
            button.get(button.size() - 1).performClick();
        }
        waitUntil("the tutorial's end", () -> tutorialStep(screen) == null);
        // After the third step the first-visit flag is stored as false. That is why the second
        // opening below shows no tutorial.
        assertFalse(new Preferences(screen).isFirstConversation());

        row(screen, "Beatriz").findViewById(R.id.tab_content).performClick();
        // Tapping a row's content finishes the list, and the chat then switches to that
        // conversation on a later looper turn.
        assertTrue(screen.isFinishing());
        waitUntil("Beatriz's chat on screen", () -> "Beatriz".equals(currentTab(chat)));
        TabsActivity again = openList(chat);
        // Idling a full second gives a tutorial time to appear if it were going to, so the null
        // check means it is really not shown again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(tutorialStep(again));
    }

    @Test
    public void quickReplySendsToThatConversationWithinTheRules() throws Exception {
        new ChannelList().addChannel(RuntimeEnvironment.getApplication(), "charla");
        ChatActivity chat = connect("Tabsdos");
        Peer bea = peer("Beatriz2");
        bea.send("JOIN #charla");
        bea.send("PRIVMSG Tabsdos :hola");
        waitUntil("her private chat", () -> shows(chat, "Beatriz2", "hola"));
        TabsActivity screen = openList(chat);

        // A number is allowed in a private chat. The text reaches the peer, shows in the chat
        // prefixed with the own nick, and the list stays open.
        quickReply(screen, "Beatriz2", "te llamo al 612345678");
        bea.waitFor("PRIVMSG Beatriz2 :te llamo al 612345678");
        waitUntil("my line in her chat", () -> shows(chat, "Beatriz2", "Tabsdos: te llamo al 612345678"));
        assertFalse(screen.isFinishing());

        // Refused, each with its toast: a phone number in a room, a long text, five emojis, a command, anything to status.
        String[][] refused = {
                {"#CHARLA", "llama al 612 345 678", str(R.string.alert_send_number)},
                {"Beatriz2", new String(new char[201]).replace('\0', 'a'), str(R.string.alert_send_length) + "201"},
                {"Beatriz2", "\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00", str(R.string.alert_send_emoji)},
                {"#CHARLA", "/quit adios", str(R.string.message_send_error)},
                {"STATUS", "hola servidor", str(R.string.message_send_error)}};
        // The 201-character text is built by turning 201 NUL chars into letters, and its toast
        // must end with that count. Each toast is waited for before the next reply, so they are
        // matched one at a time.
        for (String[] r : refused) {
            quickReply(screen, r[0], r[1]);
            waitUntil("the toast " + r[2], () -> toasted(r[2]));
        }
        // Four emoji are accepted where five were refused.
        quickReply(screen, "#CHARLA", "cuatro \uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00");
        // The pattern matches any channel or private message, or a QUIT. If a refused text had
        // slipped through, it would arrive here first and the endsWith check would fail.
        String next = bea.waitForMatch("PRIVMSG #charla :|PRIVMSG Beatriz2 :|QUIT");
        assertTrue(next, next.endsWith("PRIVMSG #charla :cuatro \uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void closingFromTheListClosesInTheChat() throws Exception {
        // Both channels are saved so the app joins them on connect. #tres is left unsaved and
        // opened by hand later.
        new ChannelList().addChannel(RuntimeEnvironment.getApplication(), "uno");
        new ChannelList().addChannel(RuntimeEnvironment.getApplication(), "dos");
        ChatActivity chat = connect("Tabstres");
        Peer bea = peer("Beatriz3");
        bea.send("JOIN #uno");
        bea.send("JOIN #dos");
        bea.send("JOIN #tres");
        // Waiting for the echo of her JOIN makes sure she is in #tres first, which on IRC makes
        // her its operator.
        bea.waitFor("JOIN :#tres");
        // I join #tres after her, through the drawer's channel list, so she can kick me.
        IrcChatTest.openChannel(chat, "#tres");
        bea.send("PRIVMSG Tabstres :hola");
        waitUntil("her private chat", () -> shows(chat, "Beatriz3", "hola"));
        TabsActivity screen = openList(chat);

        // The close button makes the app PART the room. The optional colon accepts either form of
        // the channel parameter the server relays.
        row(screen, "#UNO").findViewById(R.id.tab_close).performClick();
        bea.waitForMatch("PART :?#uno");
        // The swipe gesture on #dos must have the same effect as the close button.
        swipe(list(screen), row(screen, "#DOS"));
        bea.waitForMatch("PART :?#dos");
        bea.send("PRIVMSG #tres :listo"); // read by the app after its own PARTs
        waitUntil("her line in the list", () -> titles(screen).equals(Arrays.asList("STATUS", "#TRES Beatriz3 listo", "Beatriz3 hola")));
        // I refuse her private chat as her next line in #tres comes in, so the list reloads before
        // the chat has closed hers: it closes, the list follows, and she stays refused.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        int before = sent.size();
        bea.send("PRIVMSG #tres :otra");
        // Waits up to 1000 × 10 ms for a new broadcast, the app's notice of the received line. The
        // main looper is not run here, so the screens have not yet reacted when the deny button is
        // tapped.
        for (int wait = 0; wait < 1000 && sent.size() == before; wait++) {
            Thread.sleep(10); // the app has read the line; the screens hear of it on their next turn
        }
        // Refusing sends the private chat away while the list is about to reload with stale data;
        // the assertions below check that the result is still consistent.
        row(screen, "Beatriz3").findViewById(R.id.tab_deny).performClick();
        waitUntil("the chats gone", () -> tabs(chat).getCount() == 2);
        assertTrue(toasted(str(R.string.alert_query_deny) + " Beatriz3"));
        // After a refusal, the permission stored under the lower-case nick is expected to be 2.
        assertEquals(Integer.valueOf(2), Chatsi.getInstance().getQueryPermission("beatriz3"));
        assertEquals(Arrays.asList("STATUS", "#TRES Beatriz3 otra"), titles(screen));

        // Kicked out of a room while the list is open: its row goes too.
        bea.send("KICK #tres Tabstres :fuera");
        // The kick removes the room's row, leaving only status, and the chat keeps a single tab.
        waitUntil("the row of #tres gone", () -> titles(screen).equals(Arrays.asList("STATUS")));
        assertEquals(1, tabs(chat).getCount());
    }
}
