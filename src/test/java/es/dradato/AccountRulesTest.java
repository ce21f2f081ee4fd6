package es.dradato;

import static es.dradato.AccountTest.PASS;
import static es.dradato.AccountTest.account;
import static es.dradato.AccountTest.dialog;
import static es.dradato.AccountTest.message;
import static es.dradato.AccountTest.newAccount;
import static es.dradato.AccountTest.png;
import static es.dradato.TestServers.waitUntil;
import static es.dradato.AccountTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ToggleButton;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import es.dradato.account.EditProfileFragment;
import es.dradato.account.LoginFragment;
import es.dradato.account.PhotoFragment;
import es.dradato.account.ProfileFragment;
import es.dradato.account.SecurityFragment;
import es.dradato.activity.CuentaActivity;
import es.dradato.progress.MainThreadProgress;
import es.dradato.progress.ProgressRequests;

/** The rules, branches and error paths the account screen's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountRulesTest {

    AccountTest t = new AccountTest();

    @Before
    public void servers() throws Exception {
        TestServers.startWeb();
    }

    @Test
    public void loginRefusalsAndBrokenServer() throws Exception {
        String nick = newAccount(true);
        String web = System.getProperty("es.dradato.web");
        HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        html.createContext("/", x -> {
            byte[] page = "<html>Error</html>".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        html.start();
        String broken = "http://127.0.0.1:" + html.getAddress().getPort();
        try {
            t.openAccount();
            t.logIn("  ", PASS); // blank fields are refused before any request
            t.waitToast(R.string.profile_invalid_data);
            t.logIn(nick, "");
            t.waitToast(R.string.profile_invalid_data);
            // A page that is not JSON: the connection message, no crash
            System.setProperty("es.dradato.web", broken);
            t.logIn(nick, PASS);
            t.waitToast(R.string.alert_error_connection);
            assertTrue(t.current() instanceof LoginFragment);

            System.setProperty("es.dradato.web", web);
            t.logIn(" " + nick.toUpperCase() + " ", PASS); // trimmed; the nick in any case
            t.waitFor(ProfileFragment.class, null);
            t.openPhotoScreen();
            grantAndPick(png(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)), broken);
            t.waitToast(R.string.alert_error_ocurred);
            assertEquals(View.VISIBLE, t.vis(R.id.image_layout_1));

            html.stop(0); // the server is down
            t.ca.onBackPressed();
            t.waitFor(ProfileFragment.class, null);
            t.menu(0);
            t.waitFor(EditProfileFragment.class, null);
            t.type(R.id.edit_ciudad, "Lugo");
            t.ca.findViewById(R.id.edit_button1).performClick();
            t.waitToast(R.string.alert_error_ocurred); // the profile then shows the form's values
            t.waitFor(ProfileFragment.class, null);
            assertEquals(t.line(R.string.profile_location, t.s(R.string.country_espana) + " Lugo"), t.text(R.id.profile_ubicacion));
        } finally {
            System.setProperty("es.dradato.web", web);
            html.stop(0);
        }
        assertEquals("Madrid", account(nick, PASS).getString("CIUDAD"));
    }

    @Test
    public void firstProfileMustBeCreated() throws Exception {
        String nick = newAccount(false);
        t.openAccount();
        t.logIn(nick, PASS);
        waitUntil("welcome", () -> dialog() != null);
        dialog().onBackPressed(); // cannot be dismissed without an answer
        assertTrue(dialog().isShowing());
        press(DialogInterface.BUTTON_NEGATIVE); // Cancel: leaves without a result
        assertTrue(t.ca.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(t.ca).getResultCode());

        t.openAccount();
        t.logIn(nick, PASS);
        waitUntil("welcome", () -> dialog() != null);
        press(DialogInterface.BUTTON_POSITIVE);
        t.waitFor(EditProfileFragment.class, null);
        t.ca.onBackPressed(); // back only reminds the user
        t.waitToast(R.string.profile_need_create);
        assertFalse(t.ca.isFinishing());
        assertTrue(t.current() instanceof EditProfileFragment);
        assertEquals(5, account(nick, PASS).getInt("STATUS"));
    }

    @Test
    public void securityScreenRules() throws Exception {
        String nick = newAccount(true);
        t.loggedIn(nick);
        t.menu(2);
        t.waitFor(SecurityFragment.class, null);
        t.type(R.id.edit_clave, "nueva1");
        t.type(R.id.edit_clave2, "nueva1");
        t.ca.findViewById(R.id.cambiar_clave).performClick(); // the inputs are hidden: nothing is sent
        t.ca.findViewById(R.id.checkBoxClave).performClick();

        String[][] refused = {{" ", "", "validation_password_empty"}, {"abcd", "abcd", "validation_password_short"},
                {"1abcde", "1abcde", "validation_password_invalid"}, {"abc de", "abc de", "validation_password_invalid"},
                {"abcdef", "abcdeg", "validation_password_nomatch"}};
        for (String[] r : refused) {
            ShadowToast.reset();
            t.type(R.id.edit_clave, r[0]);
            t.type(R.id.edit_clave2, r[1]);
            t.ca.findViewById(R.id.cambiar_clave).performClick();
            assertEquals(r[2], t.s(t.ca.getResources().getIdentifier(r[2], "string", t.ca.getPackageName())), AccountTest.toast());
        }
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(dialog());
        assertEquals(1, account(nick, PASS).getInt("STATUS"));

        // A status change cancelled: the toggle shows the unchanged status again
        SecurityFragment security = (SecurityFragment) t.current();
        ((ToggleButton) t.ca.findViewById(R.id.status_toggle)).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        t.waitFor(SecurityFragment.class, security);
        assertTrue(((ToggleButton) t.ca.findViewById(R.id.status_toggle)).isChecked());
        assertEquals("usuario", account(nick, PASS).getString("CONDICION"));
    }

    /** A rotation while the security screen shows: the screen reloads the profile, and its menu works. */
    @Test
    public void rotationReloadsTheAccount() throws Exception {
        String nick = newAccount(true);
        t.loggedIn(nick);
        ActivityController<CuentaActivity> controller = Robolectric.buildActivity(CuentaActivity.class, t.ca.getIntent()).setup();
        t.ca = controller.get();
        t.waitFor(ProfileFragment.class, null);
        t.menu(2);
        t.waitFor(SecurityFragment.class, null);
        t.ca = controller.recreate().get();
        t.waitFor(ProfileFragment.class, null);
        t.menu(2);
        t.waitFor(SecurityFragment.class, null);
    }

    @Test
    public void photoRefusals() throws Exception {
        String nick = newAccount(true);
        t.loggedIn(nick);
        t.openPhotoScreen();
        t.ca.findViewById(R.id.buscar).performClick(); // the user refuses access to the pictures
        press(DialogInterface.BUTTON_POSITIVE);
        t.ca.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        t.waitFor(ProfileFragment.class, null);

        t.openPhotoScreen();
        File big = File.createTempFile("big", ".png");
        try (FileOutputStream out = new FileOutputStream(big)) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a});
            out.write(new byte[3 * 1024 * 1024]);
        }
        grantAndPick(big, null);
        t.waitToast(R.string.gallery_error_size);
        assertEquals(View.VISIBLE, t.vis(R.id.image_layout_1)); // the user can retry

        File text = File.createTempFile("note", ".jpg");
        java.nio.file.Files.write(text.toPath(), "hola".getBytes(StandardCharsets.UTF_8));
        t.ca.findViewById(R.id.buscar).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        t.pick(text);
        t.waitToast(R.string.gallery_error_extension);

        t.ca.findViewById(R.id.buscar).performClick(); // the picker closed without a choice
        press(DialogInterface.BUTTON_POSITIVE);
        shadowOf(t.ca).receiveResult(AccountTest.started(t.ca, Intent.ACTION_GET_CONTENT), Activity.RESULT_CANCELED, null);
        assertTrue(t.current() instanceof PhotoFragment);
        assertEquals(View.VISIBLE, t.vis(R.id.image_layout_1));
        assertEquals("", account(nick, PASS).getString("FOTO"));
    }

    @Test
    public void uploadProgressArrivesInOrder() throws Exception {
        List<String> events = new ArrayList<>();
        RequestBody body = ProgressRequests.wrap(RequestBody.create(MediaType.parse("image/jpg"), new byte[300000]),
                new MainThreadProgress() {
                    @Override
                    public void deliverStart(long total) {
                        events.add("start");
                    }

                    @Override
                    public void deliverUpdate(long sent, long total, float progress, float speed) {
                        events.add(sent + "/" + total + "=" + progress);
                        assertEquals(progress, sent / (float) total, 0.0001f);
                    }

                    @Override
                    public void deliverComplete() {
                        events.add("complete");
                    }
                });
        Buffer sink = new Buffer();
        Thread writer = new Thread(() -> {
            try {
                body.writeTo(sink);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        writer.join();
        ShadowLooper.idleMainLooper();
        assertEquals(300000, sink.size());
        assertEquals("start", events.get(0));
        assertEquals(List.of("300000/300000=1.0", "complete"), events.subList(events.size() - 2, events.size()));
        assertEquals(1, events.stream().filter("complete"::equals).count());
    }

    /** Tap "buscar" with the permission granted, accept the warning, pick the file; uploads to web when given. */
    void grantAndPick(File image, String web) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        t.ca.findViewById(R.id.buscar).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        if (web != null) {
            System.setProperty("es.dradato.web", web);
        }
        t.pick(image);
    }
}
