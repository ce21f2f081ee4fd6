/*
 * Drives the account screen end to end under Robolectric against the local web server that
 * TestServers starts before each test. Each test registers a fresh account over HTTP, opens
 * CuentaActivity from LoginActivity's menu, acts on its fragments, then checks both the views and
 * the server's record through cuenta.php. The helpers share the fields login, loginController and
 * ca, so openAccount must run before any helper that reads ca, and returnToLogin only after the
 * account screen has finished. Asynchronous work is awaited by polling with waitUntil, while idle
 * runs whatever the main looper has queued. Dialogs and toasts are read from Robolectric's
 * latest-dialog and latest-toast shadows.
 */
package es.dradato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static es.dradato.TestServers.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import es.dradato.account.EditProfileFragment;
import es.dradato.account.LoginFragment;
import es.dradato.account.PhotoFragment;
import es.dradato.account.ProfileFragment;
import es.dradato.account.SecurityFragment;
import es.dradato.activity.ChatActivity;
import es.dradato.activity.CuentaActivity;
import es.dradato.activity.LoginActivity;
import es.dradato.preferences.Preferences;
import es.dradato.util.HttpClient;

/**
 * The account screen (CuentaActivity and its fragments) against the account web service stand-in,
 * opened from the login screen's menu as a user opens it: one test a job.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

    /**
     * Every account that newAccount registers gets this password, so the helpers that log in or
     * query cuenta.php need only the nick.
     */
    static final String PASS = "clave1";
    /**
     * Static, so it keeps counting across the test instances JUnit creates, and each nick in one
     * run gets a different number.
     */
    private static int count;

    /**
     * Kept so that returnToLogin can pause and resume the login screen; it is set only by the
     * first openAccount of a test.
     */
    ActivityController<LoginActivity> loginController;
    LoginActivity login;
    /**
     * The account screen under test, replaced each time openAccount or a test builds a new
     * CuentaActivity; almost every helper reads its views through this field.
     */
    CuentaActivity ca;

    /**
     * Runs before every test, so each one talks to a running web server before it registers its
     * account.
     */
    @Before
    public void servers() throws Exception {
        TestServers.startWeb();
    }

    @Test
    public void job1_logInFromTheForm() throws Exception {
        String nick = newAccount(true);
        openAccount();
        assertTrue(current() instanceof LoginFragment);

        // A wrong password must leave the login form on screen and authentication off in
        // Preferences, which the three checks after the toast confirm.
        logIn(nick, "otra1");
        waitToast(R.string.apache_account_response2);
        assertTrue(current() instanceof LoginFragment);
        assertFalse(prefs().isAuthEnabled());

        logIn(nick, PASS);
        // null means any ProfileFragment counts, since no profile was on screen before.
        waitFor(ProfileFragment.class, null);
        // The profile header shows the nick in upper case, for example "Cta1xs" as "CTA1XS".
        assertEquals(nick.toUpperCase(), text(R.id.profile_nick));
        assertTrue(prefs().isAuthEnabled());
        assertEquals(nick, prefs().getMyNick());

        // Back: the login screen now shows the account's nick, locked
        ca.onBackPressed();
        // openAccount reused the same LoginActivity, so the nick field checked below belongs to
        // the screen the user returns to.
        returnToLogin();
        EditText loginNick = login.findViewById(R.id.nick);
        assertEquals(nick, loginNick.getText().toString());
        assertFalse(loginNick.isEnabled());
    }

    @Test
    public void job2_viewTheProfile() throws Exception {
        String nick = newAccount(true);
        // The odd 37x23 size lets waitShowsBitmap tell this exact upload apart from any default
        // image.
        Bitmap photo = Bitmap.createBitmap(37, 23, Bitmap.Config.ARGB_8888);
        uploadDirectly(nick, png(photo));
        // Setting status "off" on the server is what makes profile_condicion visible in the checks
        // below; job8 shows the same link from the app's side.
        post("change_status.php", "nombre", nick, "clave", PASS, "status", "off");

        // All profile data here was set through the server before the login, so the checks prove
        // the profile screen loads it from the account record.
        loggedIn(nick);
        assertEquals(nick.toUpperCase(), text(R.id.profile_nick));
        assertEquals(line(R.string.profile_gender, s(R.string.array_female)), text(R.id.profile_sexo));
        assertEquals(line(R.string.profile_location, s(R.string.country_espana) + " Madrid"), text(R.id.profile_ubicacion));
        assertEquals(line(R.string.profile_age, "30"), text(R.id.profile_edad));
        assertEquals(line(R.string.profile_status, s(R.string.array_status_single)), text(R.id.profile_estado));
        assertEquals(line(R.string.profile_description, "Hola a todos"), text(R.id.profile_frase));
        assertEquals(View.VISIBLE, vis(R.id.profile_condicion));
        assertNotNull(((ImageView) ca.findViewById(R.id.profile_emoticon)).getBackground());
        waitShowsBitmap(R.id.profile_photo, 37, 23);
    }

    @Test
    public void job3_createTheFirstProfile() throws Exception {
        // Without a profile the first login shows the welcome dialog instead of ProfileFragment,
        // and Accept leads to the edit form.
        String nick = newAccount(false);
        openAccount();
        logIn(nick, PASS);
        waitUntil("welcome dialog", () -> dialog() != null
                && s(R.string.profile_welcome).equals(message(dialog())));
        press(DialogInterface.BUTTON_POSITIVE);
        EditProfileFragment form = waitFor(EditProfileFragment.class, null);
        spin(R.id.edit_pais, 17); // Mexico
        spin(R.id.edit_sexo, 1); // Hombre
        spin(R.id.edit_edad, 5); // 22
        spin(R.id.edit_estado, 3); // En Pareja
        spin(R.id.edit_emoticon, 9); // feliz
        type(R.id.edit_ciudad, "Puebla");
        type(R.id.edit_comentarios, "Primera frase");
        // edit_button1 submits the filled form; the profile that follows and the EMOTICON on the
        // server show it was stored.
        ca.findViewById(R.id.edit_button1).performClick();

        // Passing the form makes the wait end only once a different fragment, the profile, is
        // resumed.
        waitFor(ProfileFragment.class, form);
        assertEquals(line(R.string.profile_location, s(R.string.country_mexico) + " Puebla"), text(R.id.profile_ubicacion));
        assertEquals(line(R.string.profile_gender, s(R.string.array_male)), text(R.id.profile_sexo));
        assertEquals(line(R.string.profile_age, "22"), text(R.id.profile_edad));
        assertEquals(line(R.string.profile_status, s(R.string.array_status_couple)), text(R.id.profile_estado));
        assertEquals(line(R.string.profile_description, "Primera frase"), text(R.id.profile_frase));
        // The emoticon has no text on the profile screen, so its stored value is checked on the
        // server.
        assertEquals("feliz", account(nick, PASS).getString("EMOTICON"));
    }

    @Test
    public void job4_editTheProfileAndLeaveTheForm() throws Exception {
        String nick = newAccount(true);
        loggedIn(nick);
        menu(0);
        EditProfileFragment form = waitFor(EditProfileFragment.class, null);
        // The form opens filled from the account made by newAccount, with city Madrid and the
        // country spinner at position 12 for the stored country.
        assertEquals("Madrid", ((EditText) ca.findViewById(R.id.edit_ciudad)).getText().toString());
        assertEquals(12, ((Spinner) ca.findViewById(R.id.edit_pais)).getSelectedItemPosition());
        type(R.id.edit_ciudad, "Sevilla");
        spin(R.id.edit_estado, 4); // Casado/a
        // edit_button2 submits the edited form; only the changed city and status differ
        // afterwards.
        ca.findViewById(R.id.edit_button2).performClick();

        waitFor(ProfileFragment.class, form);
        assertEquals(line(R.string.profile_location, s(R.string.country_espana) + " Sevilla"), text(R.id.profile_ubicacion));
        assertEquals(line(R.string.profile_status, s(R.string.array_status_married)), text(R.id.profile_estado));
        assertEquals(line(R.string.profile_description, "Hola a todos"), text(R.id.profile_frase)); // the phrase is kept
        assertEquals("Sevilla", account(nick, PASS).getString("CIUDAD"));

        // Leaving the form asks: Accept stays in it, Cancel drops the changes
        menu(0);
        // The previous form instance is kept in form so the later wait for the profile can tell a
        // fresh profile from a stale screen.
        form = waitFor(EditProfileFragment.class, null);
        type(R.id.edit_ciudad, "Cadiz");
        // With an unsaved city change, back does not leave at once but asks whether to save
        // changes.
        ca.onBackPressed();
        assertEquals(s(R.string.profile_save_changes), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        // Runs the dismissal posted by the positive button so the fragment check sees the settled
        // screen.
        idle();
        assertTrue(current() instanceof EditProfileFragment);
        ca.onBackPressed();
        // Cancel discards the unsaved Cadiz, so both the screen and the server must still show
        // Sevilla.
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(ProfileFragment.class, form);
        assertEquals(line(R.string.profile_location, s(R.string.country_espana) + " Sevilla"), text(R.id.profile_ubicacion));
        assertEquals("Sevilla", account(nick, PASS).getString("CIUDAD"));
    }

    @Test
    public void job5_changeThePhoto() throws Exception {
        String nick = newAccount(true);
        loggedIn(nick);
        // Kept so that waitFor can wait for the profile that replaces this photo screen.
        Fragment photoScreen = openPhotoScreen();

        // The first time, the app asks for access to the pictures
        ca.findViewById(R.id.buscar).performClick();
        assertEquals(s(R.string.dialog_permission_multimedia_text), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        // Grants the permission the activity just requested and reports it back, after which a
        // warning dialog with a custom text view appears.
        grant(shadowOf(ca).getLastRequestedPermission());
        assertEquals(s(R.string.profile_pic_danger), ((TextView) dialogView()).getText().toString());
        // Accepting the warning starts the system picker, which pick answers below.
        press(DialogInterface.BUTTON_POSITIVE);

        // These views are captured while the photo screen is showing, so they can still be read
        // after the profile has replaced it.
        TextView progress = ca.findViewById(R.id.progress_text);
        ProgressBar bar = ca.findViewById(R.id.progress_bar);
        pick(png(Bitmap.createBitmap(41, 29, Bitmap.Config.ARGB_8888)));
        // Once an image is picked, image_layout_2 is shown and image_layout_1 hidden while the
        // upload runs.
        assertEquals(View.VISIBLE, vis(R.id.image_layout_2));
        assertEquals(View.GONE, vis(R.id.image_layout_1));

        waitFor(ProfileFragment.class, photoScreen);
        // The upload ends at 100, for example progress text "100%" with the bar at 100.
        assertEquals("100%", progress.getText().toString());
        assertEquals(100, bar.getProgress());
        // The server stores the photo under the lower-cased nick as a jpg, and the app keeps that
        // URL in Preferences.
        String url = TestServers.web.baseUrl() + "/fotos/" + nick.toLowerCase() + ".jpg";
        assertEquals(url, prefs().getMyPic());
        waitShowsBitmap(R.id.profile_photo, 41, 29);

        // The photo screen shows it too
        openPhotoScreen();
        // A second visit to the photo screen must preview the uploaded 41x29 image in
        // R.id.preview.
        waitShowsBitmap(R.id.preview, 41, 29);
    }

    @Test
    public void job6_deleteThePhoto() throws Exception {
        String nick = newAccount(true);
        // Uploading first means the app learns of a photo at login, which the check on getMyPic
        // confirms before deleting.
        uploadDirectly(nick, png(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        loggedIn(nick);
        assertFalse(prefs().getMyPic().isEmpty());
        Fragment photoScreen = openPhotoScreen();
        ca.findViewById(R.id.eliminar).performClick();
        assertEquals(s(R.string.profile_pic_delete), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);

        waitFor(ProfileFragment.class, photoScreen);
        // Deleting clears the photo both in the server record (FOTO) and in Preferences.
        assertEquals("", account(nick, PASS).getString("FOTO"));
        assertEquals("", prefs().getMyPic());
    }

    @Test
    public void job7_changeThePassword() throws Exception {
        String nick = newAccount(true);
        loggedIn(nick);
        menu(2);
        waitFor(SecurityFragment.class, null);
        // The security screen shows the current password in plain text, labelled by
        // profile_password.
        assertEquals(line(R.string.profile_password, PASS), text(R.id.pass_text));
        assertEquals(View.GONE, vis(R.id.passcontent));
        // The password fields stay hidden until the checkbox is clicked.
        ca.findViewById(R.id.checkBoxClave).performClick();
        assertEquals(View.VISIBLE, vis(R.id.passcontent));
        type(R.id.edit_clave, "Nueva_1");
        type(R.id.edit_clave2, "Nueva_1");
        ca.findViewById(R.id.cambiar_clave).performClick();

        String done = s(R.string.profile_change_pass_succes) + ": Nueva_1";
        waitUntil("password changed", () -> dialog() != null && done.equals(message(dialog())));
        // After the change the new password gives STATUS 1 and the old one gives 2.
        assertEquals(1, account(nick, "Nueva_1").getInt("STATUS")); // as typed
        assertEquals(2, account(nick, PASS).getInt("STATUS"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Accepting the success dialog ends the session, the same way as logging out from the
        // menu.
        assertLoggedOut();
    }

    @Test
    public void job8_changeTheStatus() throws Exception {
        String nick = newAccount(true);
        loggedIn(nick);
        // A fresh account with a profile has the condition marker hidden, since its status is not
        // "off".
        assertEquals(View.GONE, vis(R.id.profile_condicion));
        menu(2);
        Fragment security = waitFor(SecurityFragment.class, null);
        ToggleButton toggle = ca.findViewById(R.id.status_toggle);
        // The toggle starts checked for an active account; clicking it shows a confirmation that
        // names the new disabled state.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertEquals(s(R.string.profile_is_now) + " " + s(R.string.profile_disabled) + ", "
                + s(R.string.profile_save_changes), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);

        // Accept saves the change and returns to the profile, where the condition marker now
        // shows.
        waitFor(ProfileFragment.class, security);
        assertEquals(View.VISIBLE, vis(R.id.profile_condicion));
        assertEquals("off", account(nick, PASS).getString("CONDICION"));
        menu(2);
        security = waitFor(SecurityFragment.class, null);
        toggle = ca.findViewById(R.id.status_toggle);
        // A reopened security screen reflects the saved state, so the toggle is now unchecked.
        assertFalse(toggle.isChecked());

        toggle.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(ProfileFragment.class, security);
        // Switching back stores "usuario" and hides the marker again.
        assertEquals("usuario", account(nick, PASS).getString("CONDICION"));
        assertEquals(View.GONE, vis(R.id.profile_condicion));
    }

    @Test
    public void job9_deleteTheAccount() throws Exception {
        String nick = newAccount(true);
        loggedIn(nick);
        menu(2);
        waitFor(SecurityFragment.class, null);

        ca.findViewById(R.id.borrar_cuenta).performClick();
        // A wrong code such as "0" must be refused with a toast, and the account keeps STATUS 1.
        type(dialogView(), R.id.delete_code, "0");
        press(DialogInterface.BUTTON_POSITIVE);
        waitToast(R.string.profile_delete_code_error);
        assertEquals(1, account(nick, PASS).getInt("STATUS"));

        ca.findViewById(R.id.borrar_cuenta).performClick();
        // The confirmation text ends with the code to type: profile_delete_danger, a space, then
        // the code as its last word, which substring takes after the last space.
        String shown = ((TextView) dialogView().findViewById(R.id.delete_text)).getText().toString();
        assertTrue(shown.startsWith(s(R.string.profile_delete_danger) + " "));
        type(dialogView(), R.id.delete_code, shown.substring(shown.lastIndexOf(' ') + 1));
        press(DialogInterface.BUTTON_POSITIVE);
        waitToast(R.string.profile_delete_success);
        assertLoggedOut();
        // After deletion the old credentials give STATUS 2 and check.php reports the nick as free
        // with STATUS 0.
        assertEquals(2, account(nick, PASS).getInt("STATUS"));
        assertEquals(0, new JSONObject(post("check.php", "nombre", nick)).getInt("STATUS"));
    }

    @Test
    public void job10_logOutFromTheMenu() throws Exception {
        String nick = newAccount(true);
        loggedIn(nick);
        // Row 3 of the profile menu logs out at once, with no confirmation dialog.
        menu(3);
        assertLoggedOut();
        assertEquals("", prefs().getMyNick());

        // The login screen follows: the nick is free again and the menu offers to sign in
        returnToLogin();
        EditText loginNick = login.findViewById(R.id.nick);
        // The login screen updates after the result arrives, so this is polled rather than read
        // once.
        waitUntil("login screen logged out", () -> loginNick.isEnabled() && loginNick.getText().length() == 0);
        // With no session, the login screen hides close_sesion.
        assertEquals(View.GONE, login.findViewById(R.id.close_sesion).getVisibility());
    }

    @Test
    public void job11_forcedLogout() throws Exception {
        String nick = newAccount(true);
        loggedIn(nick);
        ca.onBackPressed();
        // The login screen now holds a session, and the next openAccount reuses the same
        // LoginActivity.
        returnToLogin();

        // The ban is set only on the server, so the app learns of it when the account screen
        // loads.
        TestServers.web.ban(nick);
        openAccount();
        String banned = s(R.string.apache_account_response4);
        waitUntil("forced logout dialog", () -> dialog() != null && banned.equals(message(dialog())));
        // The forced logout dialog ignores back, which the non-null dialog() right after proves.
        dialog().onBackPressed(); // back does not close it: only Accept
        assertNotNull(dialog());
        press(DialogInterface.BUTTON_POSITIVE);
        assertLoggedOut();
        assertEquals(nick, prefs().getMyNick()); // nick and password are kept for the next login
        assertEquals(PASS, prefs().getMyPass());
        returnToLogin();
        EditText loginNick = login.findViewById(R.id.nick);
        waitUntil("login screen logged out", () -> loginNick.isEnabled());
    }

    @Test
    public void job5and10_theChatDrawerFollows() throws Exception {
        String nick = newAccount(true);
        // The session starts on the login screen, then back closes the account screen before the
        // chat is connected.
        loggedIn(nick); // logged in on the login screen, then into the chat
        ca.onBackPressed();
        ChatActivity chat = ChatTestSupport.connect(nick);
        ImageView header = chat.findViewById(R.id.profilePhoto);
        // The NavigationView is taken as the first child of R.id.main_menu.
        NavigationView drawer = (NavigationView) ((ViewGroup) chat.findViewById(R.id.main_menu)).getChildAt(0);

        // A new photo shows in the drawer's header (cropped to a circle)
        drawer.getMenu().performIdentifierAction(R.id.nav_account, 0);
        // The drawer item starts CuentaActivity from the chat, and that intent is rebuilt here so
        // the result can later be returned to the chat.
        Intent account = started(chat, CuentaActivity.class.getName());
        ca = Robolectric.buildActivity(CuentaActivity.class, account).setup().get();
        waitFor(ProfileFragment.class, null);
        // Granting the permission up front skips the explanation dialog of job5, so one Accept, on
        // the warning, leads to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Fragment photoScreen = openPhotoScreen();
        ca.findViewById(R.id.buscar).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        pick(png(Bitmap.createBitmap(43, 31, Bitmap.Config.ARGB_8888)));
        waitFor(ProfileFragment.class, photoScreen);
        ca.onBackPressed();
        // The chat receives the account screen's result as it would after finishing, and from it
        // refreshes the drawer header.
        shadowOf(chat).receiveResult(account, shadowOf(ca).getResultCode(), shadowOf(ca).getResultIntent());
        // The header crops the 43x31 photo to a circle as wide as the shorter side, so the
        // drawable is 31x31.
        waitUntil("drawer photo", () -> isBitmap(header.getDrawable(), 31, 31));

        // Logging out in the account screen: the drawer shows the default photo, the chat stays
        drawer.getMenu().performIdentifierAction(R.id.nav_account, 0);
        account = started(chat, CuentaActivity.class.getName());
        ca = Robolectric.buildActivity(CuentaActivity.class, account).setup().get();
        waitFor(ProfileFragment.class, null);
        menu(3);
        assertLoggedOut();
        shadowOf(chat).receiveResult(account, shadowOf(ca).getResultCode(), shadowOf(ca).getResultIntent());
        // Once logout is reported the header leaves the 31x31 photo for a default image.
        waitUntil("drawer default photo", () -> !isBitmap(header.getDrawable(), 31, 31));
        assertFalse(chat.isFinishing());
        // The chat neither finishes nor starts another activity, so logging out here keeps the
        // user in the chat.
        assertEquals(null, shadowOf(chat).getNextStartedActivity()); // no way back to the login screen
    }

    /**
     * Resets the state ChatTestSupport kept, so the chat of one test does not leak into the next.
     */
    @After
    public void closeChat() {
        ChatTestSupport.reset();
    }

    /**
     * A new Preferences over the application each call, so every check reads what the app stored
     * last.
     */
    static Preferences prefs() {
        return new Preferences(RuntimeEnvironment.getApplication());
    }

    /** Registers an account on the stand-in (setup only); with a profile when profile is true. */
    static String newAccount(boolean profile) throws Exception {
        // The counter keeps nicks apart within the run; the tail is up to three base-36 characters
        // of nanoTime with digits replaced by x, for example 100 gives "2s" and then "xs", so the
        // first nick could be "Cta1xs".
        String nick = "Cta" + (++count) + Long.toString(System.nanoTime() % 46656, 36).replaceAll("[0-9]", "x");
        JSONObject reg = new JSONObject(post("reg_data.php", "nombre", nick, "clave", PASS,
                "correo", nick.toLowerCase() + "@gmail.com", "correo2", nick.toLowerCase() + "@gmail.com", "idioma", "es"));
        // Registration must answer STATUS 1, or the test stops here before touching the app.
        assertEquals(1, reg.getInt("STATUS"));
        if (profile) {
            assertEquals(1, new JSONObject(post("new_data.php", "nombre", nick, "clave", PASS, "pais", "España",
                    "ciudad", "Madrid", "sexo", "Mujer", "edad", "30", "comentarios", "Hola a todos",
                    "estado", "Soltero/a", "animo", "feliz")).getInt("STATUS"));
        }
        return nick;
    }

    /** A form POST to the stand-in (setup and checks), through the app's own HttpClient. */
    static String post(String script, String... pairs) {
        // pairs alternates names and values, so it needs an even length; a repeated name keeps the
        // last value.
        HashMap<String, String> form = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            form.put(pairs[i], pairs[i + 1]);
        }
        // Every script is posted under /app/ on the test server's base URL, and the raw reply body
        // is returned for the caller to parse.
        return new HttpClient().post(TestServers.web.baseUrl() + "/app/" + script, form);
    }

    static JSONObject account(String nick, String pass) throws Exception {
        // cuenta.php returns the server's record as JSON; tests read STATUS and fields such as
        // CIUDAD, FOTO and CONDICION from it.
        return new JSONObject(post("cuenta.php", "nombre", nick, "clave", pass));
    }

    /** Sets up a photo on the stand-in without the app. */
    static void uploadDirectly(String nick, File image) throws Exception {
        // The multipart form carries the image as fileToUpload plus the nick and the shared
        // password, going around the app entirely.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("fileToUpload", "image.jpg", RequestBody.create(MediaType.parse("image/jpg"), image))
                .addFormDataPart("nombre", nick).addFormDataPart("clave", PASS).build();
        String reply = new OkHttpClient().newCall(new Request.Builder()
                .url(TestServers.web.baseUrl() + "/app/upload.php").post(body).build()).execute().body().string();
        assertEquals(1, new JSONObject(reply).getInt("STATUS"));
    }

    static File png(Bitmap bitmap) throws Exception {
        // A temporary file holds the bitmap at quality 100; the stream is closed before the file
        // is returned, so readers get the whole image.
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The login screen's menu, item "account": opens the account screen. */
    CuentaActivity openAccount() {
        // JUnit builds a new test instance per test, so login starts null and is built once per
        // test, then reused when openAccount runs again.
        if (login == null) {
            loginController = Robolectric.buildActivity(LoginActivity.class).setup();
            login = loginController.get();
        }
        login.findViewById(R.id.menu).performClick();
        // Row 0 of the login menu's list dialog is the account item.
        clickRow(ShadowDialog.getLatestDialog(), 0);
        Intent intent = started(login, CuentaActivity.class.getName());
        // The activity is built from the intent the login screen actually started, so it sees the
        // same extras as in the app.
        ca = Robolectric.buildActivity(CuentaActivity.class, intent).setup().get();
        idle();
        return ca;
    }

    /** Hands the finished account screen's result to the login screen, which comes back to the front. */
    void returnToLogin() {
        // Only a finished account screen has a result to deliver.
        assertTrue(ca.isFinishing());
        ShadowActivity finished = shadowOf(ca);
        shadowOf(login).receiveResult(new Intent(login, CuentaActivity.class), finished.getResultCode(),
                finished.getResultIntent());
        // The pause and resume bring the login screen back to the front, running its resume code
        // after the result.
        loginController.pause().resume();
        idle();
    }

    void logIn(String nick, String pass) {
        type(R.id.nick, nick);
        type(R.id.pass, pass);
        // Fills the login form of the current account screen and submits it; the outcome is
        // asynchronous and left to the caller to await.
        ca.findViewById(R.id.login).performClick();
    }

    void loggedIn(String nick) throws Exception {
        openAccount();
        logIn(nick, PASS);
        // The test waits for a profile screen, so loggedIn needs an account that already has a
        // profile.
        waitFor(ProfileFragment.class, null);
    }

    /** The profile's menu button, then a row of the menu: 0 edit, 1 photo, 2 security, 3 log out. */
    void menu(int row) {
        // Opens the profile's menu dialog, clicks the chosen row, then runs queued main-looper
        // work so the chosen action starts.
        ca.findViewById(R.id.fab_menu).performClick();
        clickRow(ShadowDialog.getLatestDialog(), row);
        idle();
    }

    Fragment openPhotoScreen() throws Exception {
        menu(1);
        return waitFor(PhotoFragment.class, null);
    }

    /** The next activity started (the app's own list of started activities), by class name or action. */
    static Intent started(Activity from, String what) {
        Intent next;
        // Each call consumes started intents until one matches, so intents before the match are
        // dropped and not seen by later calls.
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            // Matches the action for system intents such as the picker, or the component's class
            // name for the app's own activities.
            if (what.equals(next.getAction()) || next.getComponent() != null && what.equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError("not started: " + what);
    }

    /** Answers the system picker (ACTION_GET_CONTENT) with the file. */
    void pick(File image) {
        Intent picker = started(ca, Intent.ACTION_GET_CONTENT);
        // The picker's reply carries a file URI, as a content picker returning RESULT_OK would.
        shadowOf(ca).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    void grant(ShadowActivity.PermissionsRequest request) {
        // The permission is granted in the shadow application before the callback, so any
        // permission check the activity makes in it sees the grant.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Reports one GRANTED result for the request, matching the single permission asserted just
        // before.
        ca.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /** The user logged out: the screen finished with RESULT_OK and chat_profile_logout. */
    void assertLoggedOut() {
        // The account screen signals logout by finishing with RESULT_OK and chat_profile_logout
        // true, and auth must be off in Preferences.
        assertTrue(ca.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ca).getResultCode());
        assertTrue(shadowOf(ca).getResultIntent().getBooleanExtra("chat_profile_logout", false));
        assertFalse(prefs().isAuthEnabled());
    }

    Fragment current() {
        // Reads whichever fragment currently fills R.id.fragment_content; it may be null before
        // the first one is added.
        return ca.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /** Waits until a fragment of the class other than {@code not} is on screen with its view. */
    <T extends Fragment> T waitFor(Class<T> cls, Fragment not) throws Exception {
        // Requiring isResumed means the fragment's view is up before the caller reads views
        // through ca; not excludes a previous instance.
        waitUntil(cls.getSimpleName(), () -> cls.isInstance(current()) && current() != not && current().isResumed());
        return cls.cast(current());
    }

    void waitShowsBitmap(int id, int width, int height) throws Exception {
        ImageView view = ca.findViewById(id);
        // Polls because images load asynchronously; the size check tells the expected bitmap apart
        // from any placeholder.
        waitUntil("photo " + width + "x" + height, () -> isBitmap(view.getDrawable(), width, height));
    }

    static boolean isBitmap(Drawable d, int width, int height) {
        // Only a BitmapDrawable with exactly this width and height counts, so placeholders of
        // other kinds or sizes do not.
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width
                && ((BitmapDrawable) d).getBitmap().getHeight() == height;
    }

    /**
     * setText only, with no key events; handlers that react to text changes still run.
     */
    void type(int id, String text) {
        ((EditText) ca.findViewById(id)).setText(text);
    }

    /**
     * Same as type, but looks the field up inside a given root, such as a dialog's custom view.
     */
    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    String s(int res) {
        return ca.getString(res);
    }

    /**
     * Profile lines are label, one space, value, for example profile_age and "30" give the label
     * followed by " 30".
     */
    String line(int label, String value) {
        return s(label) + " " + value;
    }

    int vis(int id) {
        return ca.findViewById(id).getVisibility();
    }

    /**
     * The position is an index into the spinner's adapter; the tests name the matching entries
     * next to each call.
     */
    void spin(int id, int position) {
        ((Spinner) ca.findViewById(id)).setSelection(position);
    }

    String text(int id) {
        return ((TextView) ca.findViewById(id)).getText().toString();
    }

    static void clickRow(Dialog sheet, int row) {
        ListView list = sheet.findViewById(R.id.list);
        // Builds the row's view from the adapter and clicks it with the row as both position and
        // id, as a tap on that row would.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is not an AlertDialog or is no longer showing, so
        // waits can poll on it.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    static String message(AlertDialog d) {
        TextView view = d.findViewById(android.R.id.message);
        // null when the dialog has no standard message view, for example one built only from a
        // custom view.
        return view == null ? null : view.getText().toString();
    }

    static View dialogView() {
        // The dialog's own view is the first child of appcompat's custom frame; a dialog must be
        // showing, since dialog() is null otherwise.
        return ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    static void press(int which) {
        // Clicks the given button of the showing dialog, then runs queued main-looper work so the
        // button's action and the dismissal take effect.
        dialog().getButton(which).performClick();
        idle();
    }

    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Reads the text of the latest toast's view, or null when no toast has been shown since
        // the last reset.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
    }

    void waitToast(int res) throws Exception {
        String expected = s(res);
        waitUntil("toast " + expected, () -> expected.equals(toast()));
        // Clearing the toasts keeps a later waitToast from matching this same toast.
        ShadowToast.reset();
    }

    static void idle() {
        // Runs the tasks already queued on the main looper; delayed or background work still needs
        // waitUntil.
        ShadowLooper.idleMainLooper();
    }
}
