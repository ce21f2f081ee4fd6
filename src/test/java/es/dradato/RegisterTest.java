/*
 * Tests the sign-up and password-recovery screens through Robolectric by typing into their fields
 * and tapping buttons, then checking toasts, dialogs and whether each activity finishes. Tests
 * that need answers start the web server first. The form-rule tests need no server, because each
 * bad input must be refused with a message before any request; their last case runs offline to see
 * the no-answer message. fill and recoverWith type into fields that both screens share ids for and
 * then tap submit. openRegister and openRecover reach each screen through the login menu, using
 * helpers imported statically from LoginTest and ChatTestSupport.
 */
package es.dradato;

import static es.dradato.LoginTest.*;
import static es.dradato.ChatTestSupport.*;
import static es.dradato.TestServers.waitUntil;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.os.AsyncTask;
import android.text.Html;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import es.dradato.activity.*;
import es.dradato.preferences.Preferences;

/** The register and recover-password screens, as a user reaches them, against the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class RegisterTest {

    /** Job 6: reg_data.php creates the account, which then logs in; the server's refusals show their messages. */
    @Test
    public void registerCreatesAccountThatLogsIn() throws Exception {
        TestServers.startWeb();
        LoginActivity login = open().get();
        RegistroActivity register = openRegister(login);
        fill(register, "Nuevo6", "Clave66", "nuevo6@gmail.com", "NUEVO6@gmail.com");
        // Success shows a dialog rather than a toast; its positive button is what finishes the
        // register screen.
        waitForMessage(text(register, "profile_register_success"));
        button(BUTTON_POSITIVE);
        assertTrue(register.isFinishing());

        // The nick is typed in lower case while it was registered as Nuevo6, so login accepts any
        // letter case for the nick, while the password below must match exactly.
        type(login, R.id.nick, "nuevo6");
        answerPassword(login, "clave66"); // the password is kept as typed
        waitUntil("the wrong-password message", () -> text(login, "apache_account_response2").equals(lastToast()));
        answerPassword(login, "Clave66");
        waitUntil("the login", () -> text(login, "login_success").equals(lastToast()));
        // A successful login turns on the stored authentication flag.
        assertTrue(new Preferences(login).isAuthEnabled());

        // A fresh register screen shows the welcome dialog again, which must be accepted before
        // the form can be used.
        register = Robolectric.buildActivity(RegistroActivity.class).setup().get();
        button(BUTTON_POSITIVE); // welcome
        // NUEVO6 differs from the account just made only in case, and the server still answers
        // with the taken-nick message.
        fill(register, "NUEVO6", "otra666", "otro6@gmail.com", "otro6@gmail.com");
        String taken = text(register, "apache_register_response2");
        waitUntil("the taken-nick message", () -> taken.equals(lastToast()));
        // A new nick with an e-mail already in use gets its own message, and neither refusal
        // finishes the screen.
        fill(register, "Otro6", "otra666", "nuevo6@gmail.com", "nuevo6@gmail.com");
        String used = text(register, "apache_register_response7");
        waitUntil("the used-e-mail message", () -> used.equals(lastToast()));
        assertFalse(register.isFinishing());
    }

    /** The register form's rules, in order, each with its message and no request; no answer at all has its own message. */
    @Test
    public void registerFormRules() throws Exception {
        RegistroActivity register = Robolectric.buildActivity(RegistroActivity.class).setup().get();
        button(BUTTON_POSITIVE); // welcome
        String g = "ana1@gmail.com";
        // Each row holds nick, password, e-mail, repeated e-mail and the name of the expected
        // message string. Rows follow the form's order of checks: each is valid up to the field it
        // breaks, which shows every rule runs after the earlier ones. A password of only spaces
        // counts as empty, only Gmail addresses pass, and an empty repeated e-mail is reported as
        // a mismatch rather than as empty.
        String[][] cases = {{"", "clave1", g, g, "validation_blank_nickname"}, {"ana", "clave1", g, g, "validation_short_nickname"},
                {"1ana", "clave1", g, g, "validation_invalid_nickname"}, {"a_n-a_1", "clave1", g, g, "validation_dash_nickname"},
                {"ana1", "  ", g, g, "validation_password_empty"}, {"ana1", " cl4 ", g, g, "validation_password_short"},
                {"ana1", "clave1", "", g, "validation_email_empty"}, {"ana1", "clave1", "ana1@gmail", "ana1@gmail", "validation_email_invalid"},
                {"ana1", "clave1", "a@hotmail.com", "a@hotmail.com", "validation_email_gmail"},
                {"ana1", "clave1", g, "", "validation_email_nomatch"}, {"ana1", "clave1", g, "ana2@gmail.com", "validation_email_nomatch"}};
        for (String[] c : cases) {
            fill(register, c[0], c[1], c[2], c[3]);
            // The toast is read straight after the tap with no wait, so each message must appear
            // at once, without a request.
            assertEquals(c[0] + "/" + c[1] + "/" + c[2] + "/" + c[3], text(register, c[4]), lastToast());
        }
        offline(() -> {
            fill(register, "ana1", "clave1", g, g);
            // With no answer, the register form shows alert_error_ocurred as a toast.
            waitUntil("the error toast", () -> text(register, "alert_error_ocurred").equals(ShadowToast.getTextOfLatestToast()));
        });
        assertFalse(register.isFinishing());
    }

    /** Job 7: opened from the account screen's login form; lost_pass.php answers success for a matching nick and e-mail, "invalid data" otherwise. */
    @Test
    public void recoverPassword() throws Exception {
        TestServers.startWeb();
        register("Socio7", "clave77", "socio7@gmail.com");
        RecuperarActivity recover = openRecover();
        // The e-mail does not belong to Socio7, so the server answers with invalid data in a
        // dialog.
        recoverWith(recover, "Socio7", "otro7@gmail.com", "otro7@gmail.com");
        waitForMessage(text(recover, "alert_invalid_data"));
        button(BUTTON_POSITIVE);
        // The nick and the first e-mail differ in case from the registered ones and from each
        // other, yet the account is found and the repeated e-mail still counts as matching.
        recoverWith(recover, "socio7", "Socio7@gmail.com", "socio7@gmail.com");
        waitForMessage(text(recover, "profile_recover_success"));
        button(BUTTON_POSITIVE);
        assertTrue(recover.isFinishing());
    }

    /** The recover form's rules, each as a message, and no answer from the server. */
    @Test
    public void recoverFormRules() throws Exception {
        RecuperarActivity recover = Robolectric.buildActivity(RecuperarActivity.class).setup().get();
        String g = "ana1@gmail.com";
        // Unlike the register form, recovery reports each rule in a dialog, which the loop closes
        // with the positive button before the next case.
        String[][] cases = {{" ", g, g, "validation_blank_nickname"}, {"ana", g, g, "validation_short_nickname"},
                {"1ana", g, g, "validation_invalid_nickname"}, {"ana1", "", g, "validation_email_empty"},
                {"ana1", "ana1@", "ana1@", "validation_email_invalid"}, {"ana1", g, "ana2@gmail.com", "validation_email_nomatch"}};
        for (String[] c : cases) {
            recoverWith(recover, c[0], c[1], c[2]);
            assertTrue(c[0] + "/" + c[1] + "/" + c[2], textOf(dialog()).contains(text(recover, c[3])));
            button(BUTTON_POSITIVE);
        }
        offline(() -> {
            // The repeated e-mail differs only in case, so it passes the match rule and the
            // request goes out, failing with the recover screen's own connection message.
            recoverWith(recover, "ana1", g, "ANA1@gmail.com");
            waitUntil("the error toast", () -> text(recover, "alert_error_connection").equals(ShadowToast.getTextOfLatestToast()));
        });
    }

    /** Back before the server answers: the screen is gone, so neither answer shows a dialog on it. */
    @Test
    public void answerAfterLeavingShowsNoDialog() throws Exception {
        TestServers.startWeb();
        RegistroActivity register = Robolectric.buildActivity(RegistroActivity.class).setup().get();
        button(BUTTON_POSITIVE); // welcome
        fill(register, "Tarde6", "clave66", "tarde6@gmail.com", "tarde6@gmail.com");
        register.onBackPressed();
        RecuperarActivity recover = Robolectric.buildActivity(RecuperarActivity.class).setup().get();
        recoverWith(recover, "Tarde6", "tarde6@gmail.com", "tarde6@gmail.com");
        recover.onBackPressed();
        // A one-element array lets the lambda set a flag the wait can read. SERIAL_EXECUTOR runs
        // its tasks one at a time in order, so this marker can only run after both earlier
        // requests.
        boolean[] answered = new boolean[1];
        AsyncTask.SERIAL_EXECUTOR.execute(() -> answered[0] = true); // runs after both requests
        waitUntil("both answers", () -> answered[0]);
        // Lets the main-thread callbacks of both answers run before anything is asserted.
        ShadowLooper.idleMainLooper();
        assertTrue(register.isFinishing() && recover.isFinishing());
        // Whatever dialog was created last, by the welcome screen or an answer, must not be on
        // screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The login screen's menu, "sign up"; the welcome text is accepted. */
    private static RegistroActivity openRegister(LoginActivity login) {
        tap(login, R.id.menu);
        item(text(login, "login_signin"));
        // Builds the register screen from the intent the login screen started, as the system
        // would.
        RegistroActivity register = Robolectric.buildActivity(RegistroActivity.class, nextActivity(login)).setup().get();
        // The welcome resource holds HTML, so it is rendered with Html.fromHtml and compared as
        // plain text with what the dialog shows.
        assertTrue(textOf(dialog()).contains(Html.fromHtml(text(register, "string_register"), Html.FROM_HTML_MODE_LEGACY).toString()));
        button(BUTTON_POSITIVE);
        return register;
    }

    /** The login screen's menu, "my account", then the account screen's "forgot the password" link. */
    private static RecuperarActivity openRecover() {
        LoginActivity login = open().get();
        tap(login, R.id.menu);
        item(text(login, "login_account"));
        // The account screen is started for a result, so its intent is read from the for-result
        // queue.
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        CuentaActivity account = Robolectric.buildActivity(CuentaActivity.class, intent).setup().get();
        // Runs the account screen's pending main-thread work before the recover link is tapped.
        ShadowLooper.idleMainLooper();
        tap(account, R.id.recover);
        Intent next = nextActivity(account);
        // Checks that the link really opens the recover screen before building it.
        assertEquals(RecuperarActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(RecuperarActivity.class, next).setup().get();
    }

    private static void fill(Activity register, String nick, String password, String email, String email2) {
        // The same field ids exist on both screens, which is why recoverWith uses them too.
        type(register, R.id.reg_nick, nick);
        type(register, R.id.reg_clave, password);
        type(register, R.id.reg_correo, email);
        type(register, R.id.reg_correo2, email2);
        tap(register, R.id.registrar);
    }

    private static void recoverWith(Activity recover, String nick, String email, String email2) {
        type(recover, R.id.reg_nick, nick);
        type(recover, R.id.reg_correo, email);
        type(recover, R.id.reg_correo2, email2);
        tap(recover, R.id.recuperar);
    }
}
