/*
 * Checks that the settings screen opened from the chat's drawer changes preferences, and that the
 * chat applies them once it receives the screen's result. Static helpers find a preference row by
 * title in the screen's RecyclerView, move a size bar one step with a key event, and convert sp to
 * pixels. The single test flips three switches and raises two sizes, then hands the result to the
 * chat by hand. It then checks the drawer, the input field, a peer's private message and join, and
 * the stored preferences. Shared chat state is reset after the test.
 */
package es.dradato;

import static es.dradato.ChatTestSupport.*;
import static es.dradato.TabsTest.str;
import static es.dradato.TestServers.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import es.dradato.activity.ChatActivity;
import es.dradato.activity.SettingsActivity;
import es.dradato.preferences.ChannelList;
import es.dradato.preferences.Preferences;

/** The settings screen, opened from the chat's drawer; its changes take effect in the chat on return. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void end() {
        reset();
    }

    /** The setting's row whose title starts with the text (headings left out). */
    static View row(SettingsActivity screen, String title) {
        // Titles are matched by prefix because size rows carry their value, as in the font title
        // followed by 20. Requiring a clickable row leaves out headings; no match throws rather
        // than returning null.
        for (View row : TabsTest.rows((RecyclerView) screen.findViewById(androidx.preference.R.id.recycler_view))) {
            TextView text = row.findViewById(android.R.id.title);
            if (text.getText().toString().startsWith(title) && row.isClickable()) {
                return row;
            }
        }
        throw new AssertionError("no setting " + title);
    }

    static String rowTitle(SettingsActivity screen, String title) {
        return TabsTest.text(row(screen, title), android.R.id.title);
    }

    /** Moves a size bar one step to the right with the keyboard, as the user's finger does. */
    static void stepRight(View row) {
        SeekBar bar = row.findViewById(androidx.preference.R.id.seekbar);
        // In the test one right-arrow press takes a size from 20 to 22.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    static float sp(float value) {
        // Uses the application's display metrics, so the result is in the same pixels that
        // getTextSize reports for a size set in sp.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
    }

    @Test
    public void changesTakeEffectInTheChatOnReturn() throws Exception {
        // Saves ajustes, without the hash, to the channel list before connecting, so the chat
        // opens #ajustes by itself.
        new ChannelList().addChannel(RuntimeEnvironment.getApplication(), "ajustes");
        ChatActivity chat = connect("Ajustesuno");
        waitUntil("the tab #ajustes", () -> tabs(chat).indexOfName("#ajustes") >= 0);
        Peer bea = peer("Beatriz5");

        drawer(chat, R.id.nav_settings);
        ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        // The chat starts settings with request code 1, and the same started intent is used below
        // to return the result.
        assertEquals(1, started.requestCode);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        // The font size starts at 20.
        assertEquals(str(R.string.settings_font_size) + " 20", rowTitle(screen, str(R.string.settings_font_size)));

        // The query and notification rows toast their new state: private chats now blocked and
        // notifications off.
        row(screen, str(R.string.settings_query)).performClick();
        assertTrue(toasted(str(R.string.settings_query_blocked)));
        row(screen, str(R.string.settings_notification)).performClick();
        assertTrue(toasted(str(R.string.settings_disabled_notification)));
        // Turning off the show-join setting is what later keeps Beatriz5's join out of the
        // channel.
        row(screen, str(R.string.settings_show_join)).performClick();
        stepRight(row(screen, str(R.string.settings_font_size)));
        stepRight(row(screen, str(R.string.settings_emoji_size)));
        assertEquals(str(R.string.settings_font_size) + " 22", rowTitle(screen, str(R.string.settings_font_size)));
        assertEquals(str(R.string.settings_emoji_size) + " 22", rowTitle(screen, str(R.string.settings_emoji_size)));

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Leaving with back still reports RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Hands the screen's result back to the chat, which is what makes the chat read the new
        // settings.
        shadowOf(chat).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        // The drawer shows the new values, and the input field writes at the new size.
        assertTrue(((SwitchCompat) chat.findViewById(R.id.footer_query)).isChecked());
        assertFalse(((SwitchCompat) chat.findViewById(R.id.footer_notification)).isChecked());
        assertEquals(22, ((SeekBar) chat.findViewById(R.id.footer_fontsize)).getProgress());
        assertEquals(22, ((SeekBar) chat.findViewById(R.id.footer_emojisize)).getProgress());
        assertEquals(str(R.string.settings_font_size) + " 22", ((TextView) chat.findViewById(R.id.footer_fontsize_text)).getText().toString());
        // The input field writes at 0.8 times the font setting, so 22 gives 17.6 sp.
        assertEquals(sp(0.8f * 22), ((EditText) chat.findViewById(R.id.input)).getTextSize(), 0.01f);

        // A stranger's private message is refused, a join is not shown, messages show at the new size.
        bea.send("PRIVMSG Ajustesuno :hola");
        // The private message is refused by a reply to the sender, not shown in the chat.
        bea.waitFor("PRIVMSG Beatriz5 :" + str(R.string.message_query_blocked));
        bea.send("JOIN #ajustes");
        bea.send("PRIVMSG #ajustes :ya estoy");
        waitUntil("her line", () -> shows(chat, "#ajustes", "ya estoy"));
        // Her line is the only one, because the join is no longer shown.
        assertEquals(Collections.singletonList("Beatriz5: ya estoy"), lines(chat, "#ajustes"));
        // No private tab is opened for the refused query.
        assertEquals(-1, tabs(chat).indexOfName("Beatriz5"));
        View line = rows(chat, "#ajustes").get(lines(chat, "#ajustes").indexOf("Beatriz5: ya estoy"));
        // Channel lines use the same 17.6 sp as the input field.
        assertEquals(sp(0.8f * 22), ((TextView) line.findViewById(R.id.item_message)).getTextSize(), 0.01f);
        Preferences prefs = new Preferences(chat);
        assertEquals(22, prefs.getEmojiSize());
        assertFalse(prefs.isNotificationEnabled());
    }
}
