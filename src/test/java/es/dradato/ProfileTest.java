/*
 * Drives a Robolectric chat activity, connected to test IRC and web servers, to check two things:
 * that a nick change is first checked against registered accounts, and that the user sheet's
 * profile dialog shows a user's data. The profile test covers a full profile, a user without a
 * photo and a nick with no account. Each test starts the web server and registers accounts through
 * LoginTest before connecting the chat. It then acts through the drawer, dialogs and channel rows
 * as a user would, with changeNick and openProfile wrapping those tap sequences. State kept in
 * ChatTestSupport, such as the connected service, is cleared after every test.
 */
package es.dradato;

import static es.dradato.ChatTestSupport.connect;
import static es.dradato.ChatTestSupport.dialogWith;
import static es.dradato.ChatTestSupport.drawer;
import static es.dradato.ChatTestSupport.peer;
import static es.dradato.ChatTestSupport.rows;
import static es.dradato.ChatTestSupport.service;
import static es.dradato.ChatTestSupport.texts;
import static es.dradato.ChatTestSupport.toasted;
import static es.dradato.LoginTest.post;
import static es.dradato.LoginTest.text;
import static es.dradato.TestServers.waitUntil;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.*;

import java.text.DateFormat;
import java.util.*;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import es.dradato.activity.ChatActivity;

/** Jobs 8 and 9, in a chat connected to the test IRC server, against the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class ProfileTest {

    /** A 3 x 2 PNG. */
    private static final byte[] PHOTO = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR4nGP4z8AAQQxwFgBB0gX7h/C5SAAAAABJRU5ErkJggg==");

    @After
    public void tearDown() {
        // Runs after each test so the next one does not inherit the connection, service or peers
        // held in ChatTestSupport.
        ChatTestSupport.reset();
    }

    /** Job 8: the nick-change dialog asks check.php first: a registered nick is refused, a free one is taken. */
    @Test
    public void nickChangeChecksTheRegistry() throws Exception {
        TestServers.startWeb();
        // The account is registered as Ocupado8 but the change below asks for OCUPADO8, so the
        // expected refusal shows the check ignores letter case.
        LoginTest.register("Ocupado8", "clave88", "ocupado8@gmail.com");
        ChatActivity chat = connect("Charla8");

        changeNick(chat, "OCUPADO8");
        waitUntil("the nick-registered message", () -> toasted(text(chat, "login_nick_registered")));
        // Lets pending main-looper work run for two seconds, so a nick change sent despite the
        // refusal would have reached the session before the unchanged nick is asserted.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("Charla8", service.getSession().getNick());

        changeNick(chat, "Libre8");
        // changeNick does not wait, so the test polls the session until the server has accepted
        // the free nick.
        waitUntil("the new nick", () -> "Libre8".equals(service.getSession().getNick()));
    }

    /** Job 9: the user sheet's "profile" shows photo, gender and age, place, status and sign-up date; an unknown user, its message. */
    @Test
    public void profileDialogFromTheUserSheet() throws Exception {
        TestServers.startWeb();
        LoginTest.register("Perfil9", "clave99", "perfil9@gmail.com");
        // Stores the profile fields that the dialog assertions below look for; the account name is
        // sent in lower case while it was registered as Perfil9.
        post("new_data.php", "nombre", "perfil9", "clave", "clave99", "pais", "España", "ciudad", "Madrid", "sexo", "Mujer",
                "edad", "30", "estado", "Soltero/a", "comentarios", "Me gusta charlar", "animo", "feliz");
        // Only Perfil9 gets PHOTO, so Sinfoto9's dialog exercises the default-picture path.
        TestServers.web.setPhoto("Perfil9", PHOTO);
        LoginTest.register("Sinfoto9", "clave99", "sinfoto9@gmail.com");
        // pais is sent as Mexico but later expected as México, so the dialog shows a display form
        // of the country rather than the stored text. An edad of Anónimo leads to a gender line
        // with no age, and the empty comentarios hides the comment view.
        post("new_data.php", "nombre", "sinfoto9", "clave", "clave99", "pais", "Mexico", "ciudad", "Puebla", "sexo", "Hombre",
                "edad", "Anónimo", "estado", "Casado/a", "comentarios", "", "animo", "feliz");
        ChatActivity chat = connect("Mirona9");
        ChatTestSupport.Peer perfil = peer("Perfil9");
        // Nadie9 is never registered, so its profile request has no account behind it.
        ChatTestSupport.Peer nadie = peer("Nadie9");
        ChatTestSupport.Peer sinFoto = peer("Sinfoto9");
        perfil.send("JOIN #perfiles");
        nadie.send("JOIN #perfiles");
        sinFoto.send("JOIN #perfiles");
        IrcChatTest.openChannel(chat, "#perfiles");
        perfil.send("PRIVMSG #perfiles :hola soy perfil");
        nadie.send("PRIVMSG #perfiles :hola soy nadie");
        sinFoto.send("PRIVMSG #perfiles :hola sin foto");
        // All three lines must be on screen, because openProfile finds the row to tap by its text.
        waitUntil("the lines", () -> ChatTestSupport.shows(chat, "#perfiles", "hola soy nadie")
                && ChatTestSupport.shows(chat, "#perfiles", "hola soy perfil") && ChatTestSupport.shows(chat, "#perfiles", "hola sin foto"));

        openProfile(chat, "hola soy perfil");
        Dialog profile = dialogWith("the profile", R.id.profile_title);
        View content = profile.findViewById(R.id.profile_content);
        // The content view only becomes visible once the profile, photo included, has loaded, so
        // texts read earlier could be incomplete.
        waitUntil("the photo", () -> content.getVisibility() == View.VISIBLE);
        List<String> shown = texts(profile.getWindow().getDecorView());
        // The sign-up date is expected to be today, since the account was registered during this
        // test, in the Spanish long date format.
        String since = DateFormat.getDateInstance(DateFormat.LONG, new Locale("es")).format(new Date());
        // Each value must match exactly, leading space included; with sexo Mujer and edad 30 the
        // gender line reads " Mujer, 30 años".
        for (String expected : new String[] {"Perfil9", " Mujer, 30 años", " España Madrid", " Soltero/a", " " + since, "Me gusta charlar"}) {
            assertTrue(expected + " in " + shown, shown.contains(expected));
        }
        ImageView photo = profile.findViewById(R.id.profile_photo);
        BitmapDrawable loaded = (BitmapDrawable) photo.getDrawable();
        // A width of 3 matches PHOTO's 3 x 2 size, which shows that the stored bytes, not the
        // default picture, were decoded into the view.
        assertEquals(3, loaded.getBitmap().getWidth());
        assertEquals(View.GONE, profile.findViewById(R.id.profile_progress).getVisibility());
        // Closes this dialog before the next profile is opened, so the next lookup finds the new
        // one.
        profile.findViewById(R.id.profile_close).performClick();

        // No photo: the default picture, no age, no comment.
        openProfile(chat, "hola sin foto");
        Dialog plain = dialogWith("the profile without photo", R.id.profile_title);
        waitUntil("the default photo", () -> plain.findViewById(R.id.profile_content).getVisibility() == View.VISIBLE);
        shown = texts(plain.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains(" Hombre") && shown.contains(" México Puebla") && shown.contains(" Casado/a"));
        // An empty comment hides its view entirely rather than showing a blank line.
        assertEquals(View.GONE, plain.findViewById(R.id.profile_comments).getVisibility());
        plain.findViewById(R.id.profile_close).performClick();

        openProfile(chat, "hola soy nadie");
        // A nick with no account gets a toast instead of a dialog.
        waitUntil("the unknown-user message", () -> toasted(text(chat, "apache_profile_response2")));
    }

    private static void changeNick(ChatActivity chat, String nick) throws Exception {
        // Opens the nick dialog from the drawer, types the nick and presses change without
        // waiting; callers wait on a toast or on the session's nick.
        drawer(chat, R.id.nav_changenick);
        Dialog dialog = dialogWith("the nick dialog", R.id.nicktext);
        ((EditText) dialog.findViewById(R.id.nicktext)).setText(nick);
        dialog.findViewById(R.id.nickchange).performClick();
    }

    /** Taps the sender of the channel line (as a user taps a nick), then "profile" in the user sheet. */
    private static void openProfile(ChatActivity chat, String line) throws Exception {
        // Selects the channel first so that rows returns the lines of #perfiles.
        ChatTestSupport.select(chat, "#perfiles");
        for (View row : rows(chat, "#perfiles")) {
            // Clicks every row whose texts contain the line; the test's lines are distinct, so
            // only one row matches.
            if (texts(row).toString().contains(line)) {
                row.findViewById(R.id.item_message).performClick();
            }
        }
        Dialog sheet = dialogWith("the user sheet", R.id.nicknamemenu);
        // The profile entry is found by its localised label in the user sheet.
        ChatTestSupport.tapItem(sheet, R.id.nicknamemenu, text(chat, "user_profile"));
    }
}
