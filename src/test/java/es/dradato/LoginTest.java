package es.dradato;

import static es.dradato.ChatTestSupport.*;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static es.dradato.TestServers.waitUntil;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.text.Html;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import es.dradato.activity.*;
import es.dradato.preferences.Preferences;
import es.dradato.util.HttpClient;

/** The login screen on a phone set to Spanish, against the account web service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class LoginTest {

    /** Job 1: each broken nick rule stops the connect with its own message. */
    @Test
    public void nickRulesOnConnect() {
        LoginActivity login = open().get();
        // Each row holds the typed nick and the name of the string resource expected in the toast.
        // Blank and spaces-only give the same blank message, and "ab c" counts as short once its
        // space is dropped.
        String[][] cases = {{"", "validation_blank_nickname"}, {"   ", "validation_blank_nickname"},
                {"ab c", "validation_short_nickname"}, {"1abcd", "validation_invalid_nickname"},
                {"ab*cd", "validation_invalid_nickname"}, {"a_b-c_d", "validation_dash_nickname"},
                {"a__b-c", "validation_dash_nickname"}};
        for (String[] c : cases) {
            type(login, R.id.nick, c[0]);
            tap(login, R.id.conectar);
            // The case's nick is the assert message, so a failure shows which row broke.
            assertEquals(c[0], text(login, c[1]), lastToast());
            // No dialog at all: a broken rule stops the connect before the terms question.
            assertNull(ShadowDialog.getLatestDialog());
        }
        // Spaces inside are dropped and two specials are allowed: the nick passes, so the terms come next.
        type(login, R.id.nick, " ab c_d-e ");
        tap(login, R.id.conectar);
        // The terms dialog is recognised by its numbered text; with the terms not yet accepted, no
        // screen starts.
        assertTrue(textOf(dialog()).contains("1."));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** Job 2: the terms box opens the terms, then the age question; only both accepted tick it, and it is kept. */
    @Test
    public void termsAndAgeDialogs() {
        ActivityController<LoginActivity> controller = open();
        LoginActivity login = controller.get();
        CheckBox terms = login.findViewById(R.id.check_terms);
        // Reads the same store the screen writes, so it sees each answer right away.
        Preferences prefs = new Preferences(login);

        tap(terms);
        String shown = textOf(dialog());
        // Compares against the first 40 characters of the resource rendered from HTML, since the
        // dialog shows rendered text rather than markup.
        assertTrue(shown, shown.contains(Html.fromHtml(text(login, "string_terms"), Html.FROM_HTML_MODE_LEGACY).toString().substring(0, 40)));
        // Declining the terms leaves the box unticked and saves nothing.
        button(BUTTON_NEGATIVE);
        assertFalse(terms.isChecked());
        assertFalse(prefs.isMyTerms());

        // Accepting the terms does not tick the box yet: it opens the age question, and declining
        // that also leaves the box unticked.
        tap(terms);
        button(BUTTON_POSITIVE);
        String age = textOf(dialog());
        assertTrue(age.contains(text(login, "dialog_age_title")) && age.contains(text(login, "dialog_age_text")));
        button(BUTTON_NEGATIVE);
        assertFalse(terms.isChecked());
        assertFalse(prefs.isMyTerms());

        acceptTerms(login);
        assertTrue(terms.isChecked());
        assertTrue(prefs.isMyTerms());
        // The screen is destroyed and a new one opened, so the ticked box must come from the saved
        // preference.
        controller.pause().stop().destroy();
        assertTrue(((CheckBox) open().get().findViewById(R.id.check_terms)).isChecked());
    }

    /** Job 3: a free nick enters as a guest; a registered one (in any case) gets its message and no connect. */
    @Test
    public void guestEntersAndRegisteredNickIsRefused() throws Exception {
        TestServers.startWeb();
        // Registered as Socio3 and typed as SOCIO3, so the registered-nick check ignores case.
        register("Socio3", "clave33", "socio3@gmail.com");

        LoginActivity login = open().get();
        type(login, R.id.nick, "SOCIO3");
        acceptTerms(login);
        tap(login, R.id.conectar);
        // The refusal comes as a dialog message, not a toast.
        waitForMessage(text(login, "login_nick_registered"));
        // Idles past the delay before the chat starts, so a connect that went on anyway would show
        // up as a started screen.
        idleMainLooper(8, TimeUnit.SECONDS);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());

        type(login, R.id.nick, "Invitado3");
        tap(login, R.id.conectar);
        // A free nick gets the loading dialog while the connect runs.
        assertTrue(textOf(dialog()).contains(text(login, "dialog_loading_text")));
        started(login, ChatActivity.class);
        assertTrue(login.isFinishing());
        Preferences prefs = new Preferences(login);
        assertEquals("Invitado3", prefs.getMyNick());
        // A guest is saved with its nick but without account login.
        assertFalse(prefs.isAuthEnabled());
    }

    /**
     * Job 4: the password question checks the password with cuenta.php: wrong, its message; right, the
     * account view. Connecting then logs in again first: a password changed meanwhile stops the connect.
     */
    @Test
    public void passwordQuestionAndSavedAccount() throws Exception {
        TestServers.startWeb();
        register("Socio4", "clave44", "socio4@gmail.com");
        ActivityController<LoginActivity> controller = open();
        LoginActivity login = controller.get();
        Preferences prefs = new Preferences(login);
        CheckBox passBox = login.findViewById(R.id.check_pass);
        type(login, R.id.nick, "Socio4");

        // Ticks the password box, confirms, and types a wrong password; the check runs against
        // cuenta.php in the background.
        answerPassword(login, "mala44");
        waitUntil("the wrong-password message", () -> text(login, "apache_account_response2").equals(lastToast()));
        assertFalse(passBox.isChecked());
        assertFalse(prefs.isAuthEnabled());
        // A wrong password is not kept: the saved password stays empty and the box unticked.
        assertEquals("", prefs.getMyPass());

        answerPassword(login, "clave44");
        waitUntil("the right-password message", () -> text(login, "login_success").equals(lastToast()));
        EditText nick = login.findViewById(R.id.nick);
        // A right password locks the nick field, ticks and disables the box, and shows the
        // close-session button.
        assertFalse(nick.isEnabled());
        assertEquals("Socio4", nick.getText().toString());
        assertTrue(passBox.isChecked() && !passBox.isEnabled());
        assertEquals(View.VISIBLE, login.findViewById(R.id.close_sesion).getVisibility());
        // Tapping the locked nick area explains why it cannot be edited.
        tap(login, R.id.nick_blocked);
        assertEquals(text(login, "alert_nick_blocked"), lastToast());

        acceptTerms(login);
        tap(login, R.id.conectar);
        started(login, ChatActivity.class);
        assertTrue(prefs.isAuthEnabled());

        // Next start: the saved account is shown locked; its password was changed elsewhere meanwhile.
        controller.pause().stop().destroy();
        post("change_pass.php", "nombre", "socio4", "clave", "clave44", "pass1", "nueva44", "pass2", "nueva44");
        LoginActivity again = open().get();
        assertFalse(again.findViewById(R.id.nick).isEnabled());
        // Connecting logs in again with the saved, now outdated password, so it is refused with
        // the wrong-password message.
        tap(again, R.id.conectar);
        waitForMessage(text(again, "apache_account_response2"));
        // Idles past the chat's start delay to show that no chat screen follows the refusal.
        idleMainLooper(8, TimeUnit.SECONDS);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /**
     * A banned account is refused by the password question (nick cleared). With no answer at all the
     * password question fails, and the nick check lets the guest in.
     */
    @Test
    public void bannedAccountAndNoAnswer() throws Exception {
        TestServers.startWeb();
        register("Vetado4", "clave44", "vetado4@gmail.com");
        TestServers.web.ban("Vetado4");
        LoginActivity login = open().get();
        Preferences prefs = new Preferences(login);
        type(login, R.id.nick, "Vetado4");
        answerPassword(login, "clave44");
        waitUntil("the banned message", () -> text(login, "apache_account_response4").equals(lastToast()));
        // A banned account clears the saved nick and leaves login off.
        assertEquals("", prefs.getMyNick());
        assertFalse(prefs.isAuthEnabled());

        // Inside this block the web address points at a port nothing answers on, so every web call
        // fails.
        offline(() -> {
            LoginActivity guest = open().get();
            type(guest, R.id.nick, "Alguien4");
            answerPassword(guest, "clave44");
            waitUntil("the error message", () -> text(guest, "alert_error_ocurred").equals(lastToast()));
            assertFalse(prefs.isAuthEnabled());
            acceptTerms(guest);
            tap(guest, R.id.conectar);
            // With the web unreachable the nick check does not block, so the guest still reaches
            // the chat.
            started(guest, ChatActivity.class);
        });
    }

    /** Job 5: country (flag and saved id), then language: the screen and the next screens change language. */
    @Test
    public void countryAndLanguage() {
        ActivityController<LoginActivity> controller = open();
        LoginActivity login = controller.get();
        tap(login, R.id.country);
        // Picks the region by its label in the dialog's list.
        tapItem(ShadowDialog.getLatestDialog(), R.id.listRegions, "México");
        // The saved id for México that this screen uses; the toast adds the country name after its
        // fixed text.
        assertEquals("4", new Preferences(login).getMyCountry());
        assertEquals(text(login, "alert_country_selected") + " México", lastToast());
        assertEquals(R.drawable.bmexico, flag(login));
        // Choosing a country does not change the screen's language.
        assertEquals("Entrar al chat", shown(login, R.id.conectar));

        // Choosing a language recreates the activity, so the helper returns the controller's new
        // instance.
        login = language(controller, "English");
        assertEquals("Enter the chat", shown(login, R.id.conectar));
        assertEquals("I accept the terms of use", shown(login, R.id.check_terms));
        assertEquals(R.drawable.bmexico, flag(login));

        login = language(controller, "Português");
        assertEquals("Entrar no chat", shown(login, R.id.conectar));
        assertEquals(R.drawable.bbrasil, flag(login)); // Portuguese means Brazil
        // Switching to Portuguese also switches the saved country, to id 15.
        assertEquals("15", new Preferences(login).getMyCountry());
        tap(login, R.id.menu);
        item("Criar uma conta");
        // Built from the intent the menu started, so the sign-up screen is checked in the language
        // just chosen.
        RegistroActivity register = Robolectric.buildActivity(RegistroActivity.class, nextActivity(login)).setup().get();
        assertEquals("Cadastrar-me", shown(register, R.id.registrar));
        assertEquals("Criar conta", register.getSupportActionBar().getTitle().toString());

        login = language(controller, "Español");
        assertEquals("Entrar al chat", shown(login, R.id.conectar));
    }

    /** Job 5: the theme button switches dark and light, and the choice is kept. */
    @Test
    public void themeSwitch() throws Exception {
        ActivityController<LoginActivity> controller = open();
        LoginActivity light = controller.get();
        // Drops the delegates left by earlier tests, so the night-mode change recreates only this
        // screen.
        onlyStarted(light);
        assertEquals(R.drawable.login, logo(light));

        // The theme tap recreates the activity; controller.get() then returns a new instance,
        // which the next line checks.
        tap(light, R.id.change_theme);
        LoginActivity dark = controller.get();
        assertTrue(dark != light && new Preferences(dark).isDarkTheme());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(R.drawable.login_dark, logo(dark));
        controller.pause().stop().destroy();
        // Reopening reads the saved dark choice; onlyStarted again keeps other screens out of the
        // mode switch.
        ActivityController<LoginActivity> reopened = open();
        onlyStarted(reopened.get());
        assertEquals(R.drawable.login_dark, logo(reopened.get()));

        tap(reopened.get().findViewById(R.id.change_theme));
        // The preference is read through the old activity's context, which reaches the same store.
        assertFalse(new Preferences(dark).isDarkTheme());
        assertEquals(R.drawable.login, logo(reopened.get()));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    /** Job 5: the tutorial runs on the first start only, step by step; later starts remind to choose a country once. */
    @Test
    public void firstRunTutorial() {
        LoginActivity first = open().get();
        // The tutorial overlay appears after posted work, so the looper is idled a little first.
        idleMainLooper(300, TimeUnit.MILLISECONDS);
        ViewGroup root = (ViewGroup) first.getWindow().getDecorView();
        String[] steps = {text(first, "tutorial_login_1") + " " + text(first, "app_name") + "!", text(first, "tutorial_login_2"),
                text(first, "tutorial_login_3"), text(first, "tutorial_login_4"), text(first, "tutorial_login_5")};
        for (String step : steps) {
            // The overlay is the last child added to the window's decor view, and its first text
            // is the step's message.
            ViewGroup overlay = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
            assertEquals(step, texts(overlay).get(0));
            ViewGroup box = (ViewGroup) overlay.getChildAt(0);
            // The last child of the step's box is the button that moves on to the next step.
            tap(box.getChildAt(box.getChildCount() - 1));
            idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
        // After the fifth step the overlay is gone, and the first-run flag and login date are
        // saved.
        assertFalse(texts(root).contains(steps[4]));
        Preferences prefs = new Preferences(first);
        assertFalse(prefs.isFirstMain());
        assertFalse(prefs.getLoginDate().isEmpty());

        ShadowToast.reset();
        LoginActivity second = open().get();
        idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertFalse(texts(second.getWindow().getDecorView()).contains(steps[0]));
        // A later start skips the tutorial but reminds the user to choose a country.
        assertEquals(text(second, "alert_country_remember"), lastToast());
        ShadowToast.reset();
        open();
        // A third start shows no toast, so the reminder comes only once.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** Job 5: the menu (account, sign up; logged in: account, log out), the close-session button and the account screen's logout. */
    @Test
    public void menuAndCloseSession() {
        LoginActivity login = open().get();
        tap(login, R.id.menu);
        // The logged-out menu lists account and sign-up in this order, read as the list's texts
        // joined by toString.
        assertEquals("[" + text(login, "login_account") + ", " + text(login, "login_signin") + "]",
                items());
        item(text(login, "login_signin"));
        started(login, RegistroActivity.class);
        tap(login, R.id.menu);
        item(text(login, "login_account"));
        // The account screen is started for a result, which is how it later reports a logout.
        Intent account = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(CuentaActivity.class.getName(), account.getComponent().getClassName());

        // Logged in (as the password question leaves it): the menu's log out.
        login = loggedIn();
        tap(login, R.id.menu);
        assertEquals("[" + text(login, "login_account") + ", " + text(login, "login_logout") + "]",
                items());
        item(text(login, "login_logout"));
        assertLoggedOut(login);

        // The close-session button asks first.
        login = loggedIn();
        tap(login, R.id.close_sesion);
        assertTrue(textOf(dialog()).contains(text(login, "alert_close_sesion")));
        // Declining the close-session question keeps the login.
        button(BUTTON_NEGATIVE);
        assertTrue(new Preferences(login).isAuthEnabled());
        tap(login, R.id.close_sesion);
        button(BUTTON_POSITIVE);
        assertLoggedOut(login);

        // The account screen answers that the user logged out there.
        login = loggedIn();
        tap(login, R.id.menu);
        item(text(login, "login_account"));
        Intent opened = shadowOf(login).getNextStartedActivityForResult().intent;
        // Stands in for the account screen returning with the logout extra, which the login screen
        // handles as a logout.
        shadowOf(login).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra("chat_profile_logout", true));
        assertLoggedOut(login);
    }

    /** Job 5: the rate dialog comes at the 10th start; rating stops it for good and leaves private chats alone, "later" does not. */
    @Test
    public void rateDialog() {
        Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());
        // Marks the first run as done so the tutorial does not run in front of the rate dialog.
        prefs.setFirstMainShown(false);
        prefs.setRunNumber(10);
        LoginActivity login = open().get();
        assertTrue(textOf(dialog()).contains(text(login, "dialog_feedback_title")));
        button(BUTTON_NEGATIVE); // later
        // After "later" the dialog comes back at a later start.
        prefs.setRunNumber(15);
        login = open().get();
        assertTrue(textOf(dialog()).contains(text(login, "dialog_feedback_title")));
        button(BUTTON_POSITIVE);
        // Rating opens a view intent whose data is the google_play string.
        Intent store = nextActivity(login);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(text(login, "google_play"), store.getData().toString());
        assertTrue(prefs.isRatingsEnabled());
        assertFalse(prefs.isQueryBlocked());
        prefs.setRunNumber(20);
        // Once rated, a later start shows no dialog.
        open();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Job 5: the first back only warns; the second leaves. */
    @Test
    public void backTwiceLeaves() {
        LoginActivity login = open().get();
        login.onBackPressed();
        assertEquals(text(login, "login_exit"), lastToast());
        // Waits two seconds after the first press, and the screen still does not close.
        idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(login.isFinishing());
        login.onBackPressed();
        // The second press closes the screen, but only after a short delay, so the looper is idled
        // before checking.
        idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertTrue(login.isFinishing());
    }

    // helpers (RegisterTest and ProfileTest use them too)

    /** Opens the login screen as the launcher does; INTERNET and ACCESS_NETWORK_STATE are granted at install on a phone. */
    static ActivityController<LoginActivity> open() {
        // Granted to the application before the screen is built, so the screen starts with them
        // already given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Cleared so getLatestDialog only sees dialogs this screen opens.
        ShadowDialog.reset();
        // setup() takes the activity through create, start and resume; the idle then runs what
        // those posted.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        idleMainLooper();
        return controller;
    }

    static String text(Activity activity, String name) {
        // Looks the string up by resource name through the activity, so expected texts follow the
        // screen's current language.
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    static void tap(View view) {
        // performClick returns true only when a click listener ran, so tapping a view that ignores
        // clicks fails the test.
        assertTrue(view.performClick());
        idleMainLooper();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a dialog shows", dialog != null && dialog.isShowing());
        return dialog;
    }

    static void button(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        idleMainLooper();
    }

    /** The text of the latest toast (the app's toasts have their own view). */
    static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown since the last ShadowToast.reset().
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }

    /** Waits for the next screen the activity starts (the chat comes 7 s after the connect). */
    static Intent nextActivity(Activity activity) {
        // getNextStartedActivity consumes each intent it returns, so the one found in the poll is
        // kept in this array.
        Intent[] next = new Intent[1];
        try {
            waitUntil("the next screen", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        } catch (InterruptedException e) {
            // waitUntil throws a checked interruption, rethrown as an assertion error so callers
            // need no throws clause.
            throw new AssertionError(e);
        }
        return next[0];
    }

    static void started(Activity activity, Class<?> screen) {
        assertEquals(screen.getName(), nextActivity(activity).getComponent().getClassName());
    }

    static void acceptTerms(LoginActivity login) {
        // Two confirmations in a row: first the terms dialog, then the age question.
        tap(login, R.id.check_terms);
        button(BUTTON_POSITIVE);
        button(BUTTON_POSITIVE);
    }

    static void answerPassword(LoginActivity login, String password) {
        // Ticking the box first asks a question; confirming it opens the password field, and the
        // second confirm submits.
        tap(login, R.id.check_pass);
        button(BUTTON_POSITIVE);
        ((EditText) dialog().findViewById(R.id.password)).setText(password);
        button(BUTTON_POSITIVE);
    }

    /** Posts to a script of the web service stand-in (test set-up) and returns its answer. */
    static String post(String script, String... pairs) {
        // The pairs alternate key and value; an odd count runs past the array's end.
        HashMap<String, String> form = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            form.put(pairs[i], pairs[i + 1]);
        }
        String answer = new HttpClient().post(TestServers.web.baseUrl() + "/app/" + script, form);
        assertNotNull(script, answer);
        return answer;
    }

    static void register(String nick, String password, String email) {
        assertEquals("{\"STATUS\":1}", post("reg_data.php", "nombre", nick, "clave", password, "correo", email, "correo2", email, "idioma", "es"));
    }

    /** Runs the steps with the web service unreachable. */
    static void offline(Step steps) throws Exception {
        // Started first so the web address setting is in place before it is saved and overridden.
        TestServers.startWeb();
        String web = System.getProperty("es.dradato.web");
        System.setProperty("es.dradato.web", "http://127.0.0.1:1");
        try {
            steps.run();
        } finally {
            System.setProperty("es.dradato.web", web);
        }
    }

    interface Step {
        void run() throws Exception;
    }

    static void item(String label) {
        tapItem(ShadowDialog.getLatestDialog(), R.id.list, label);
        idleMainLooper();
    }

    private static String items() {
        return texts(ShadowDialog.getLatestDialog().findViewById(R.id.list)).toString();
    }

    static void waitForMessage(String message) throws InterruptedException {
        waitUntil("the message " + message, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && textOf(dialog).contains(message);
        });
    }

    /** On a phone no other screen of the app is started under the login screen; earlier tests leave theirs started. */
    @SuppressWarnings("unchecked")
    private static void onlyStarted(AppCompatActivity screen) throws Exception {
        // Reaches appcompat's private static list of live delegates by reflection, then keeps only
        // this screen's delegate.
        Field active = AppCompatDelegate.class.getDeclaredField("sActiveDelegates");
        active.setAccessible(true);
        ((Collection<WeakReference<AppCompatDelegate>>) active.get(null)).removeIf(r -> r.get() != screen.getDelegate());
    }

    private static int logo(LoginActivity login) {
        // getCreatedFromResId gives the drawable resource the image was made from, so it can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) login.findViewById(R.id.logo)).getDrawable()).getCreatedFromResId();
    }

    private static int flag(LoginActivity login) {
        return shadowOf(((ImageView) login.findViewById(R.id.country)).getDrawable()).getCreatedFromResId();
    }

    private static LoginActivity language(ActivityController<LoginActivity> controller, String label) {
        // The view is fetched again through the controller each time, since every language change
        // replaced the activity.
        tap(controller.get().findViewById(R.id.lang));
        item(label);
        idleMainLooper();
        return controller.get();
    }

    /** A login screen with a saved, checked account, as the password question leaves it. */
    private static LoginActivity loggedIn() {
        // Sets the same values a successful password question saves: nick, password and login
        // enabled.
        Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());
        prefs.setMyNick("Socio5");
        prefs.setMyPass("clave55");
        prefs.setAuthEnabled(true);
        LoginActivity login = open().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.close_sesion).getVisibility());
        return login;
    }

    private static void assertLoggedOut(LoginActivity login) {
        assertTrue(textOf(dialog()).contains(text(login, "dialog_logout_text")));
        // The logout takes effect after its dialog shows, so the looper is idled before the saved
        // state and views are checked.
        idleMainLooper(1600, TimeUnit.MILLISECONDS);
        Preferences prefs = new Preferences(login);
        assertFalse(prefs.isAuthEnabled());
        assertEquals("", prefs.getMyPass());
        assertTrue(login.findViewById(R.id.nick).isEnabled());
        assertEquals("", shown(login, R.id.nick));
        assertFalse(((CheckBox) login.findViewById(R.id.check_pass)).isChecked());
        assertEquals(View.GONE, login.findViewById(R.id.close_sesion).getVisibility());
    }
}
