/*
 * Asks the account server to recover a password: the screen checks a nickname and a twice-typed
 * email on the UI thread, then a background task posts them with the saved language and the result
 * is shown. The click listener runs its checks in a fixed order and stops at the first rule that
 * fails, showing that rule's message in a dialog. Only when all checks pass does it copy the field
 * text into nickname and email, which RecoverTask reads. RecoverTask reduces the reply to 0, 1 or
 * -1, and onPostExecute maps these to an invalid-data dialog, a success dialog that closes the
 * screen, or a connection-error toast.
 */
package es.dradato.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import es.dradato.R;
import es.dradato.preferences.Preferences;
import es.dradato.util.HttpClient;
import es.dradato.util.LocaleUtils;
import es.dradato.util.TextHelper;
import es.dradato.util.ThemeHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RecuperarActivity extends AppCompatActivity  {
    private EditText nickField;
    private EditText emailField;
    private EditText emailConfirmField;
    private Button recoverButton;
    /**
     * Set only after validation passes and read by RecoverTask on its worker thread; they hold the
     * text as typed, not the lowercased copies used for checking.
     */
    private String nickname;
    private String email;
    private Preferences preferences;
    private boolean darkTheme;
    private AlertDialog errorDialog;
    private AlertDialog successDialog;

    View.OnClickListener recoverClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String nick = nickField.getText().toString().toLowerCase();
            String email = emailField.getText().toString().toLowerCase();
            String email2 = emailConfirmField.getText().toString().toLowerCase();
            // Nick rule: the first character is a letter or underscore, then letters, digits and
            // the symbols ^ - ` [ ] { } | _ \. Example: "1abc" fails on its first character, while
            // "_abc" passes.
            String pattern = "^[a-zA-Z_][a-zA-Z0-9^\\-`\\[\\]{}|_\\\\]*$";
            String patternEmail = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";
            Pattern nickRegex = Pattern.compile(pattern);
            Pattern emailRegex = Pattern.compile(patternEmail);
            String message;

            // The checks go nick blank, nick length, nick pattern, email blank, email pattern,
            // then confirmation, and the first failure picks the message. Length is counted on the
            // trimmed nick but the pattern is matched on the untrimmed one, so "abcd " passes the
            // length check and then fails as invalid.
            if (!nick.trim().isEmpty() && !nick.trim().equals("") && !nick.trim().equals(" ")) {
                if (nick.trim().length() >= 4) {
                    Matcher nickMatcher = nickRegex.matcher(nick);

                    if (nickMatcher.matches()) {
                        if (!email.trim().isEmpty() && !email.trim().equals("") && !email.trim().equals(" ")) {
                            Matcher emailMatcher = emailRegex.matcher(email);

                            if (emailMatcher.matches()) {
                                // The confirmation must be non-blank, fit the same email pattern
                                // and equal the first email after lowercasing; if any of these
                                // fails, the no-match message is shown.
                                if (!email2.trim().isEmpty() && !email2.trim().equals("") && !email2.trim().equals(" ")
                                        && emailRegex.matcher(email2).matches() && email.equals(email2)) {
                                    RecuperarActivity.this.nickname = nickField.getText().toString();
                                    RecuperarActivity.this.email = emailField.getText().toString();

                                    // Returns at once so the error dialog below is skipped; the
                                    // outcome arrives later in onPostExecute.
                                    new RecoverTask().execute();

                                    return;
                                }

                                message = getResources().getString(R.string.validation_email_nomatch);
                            } else {
                                message = getResources().getString(R.string.validation_email_invalid);
                            }
                        } else {
                            message = getResources().getString(R.string.validation_email_empty);
                        }
                    } else {
                        message = getResources().getString(R.string.validation_invalid_nickname);
                    }
                } else {
                    message = getResources().getString(R.string.validation_short_nickname);
                }
            } else {
                message = getResources().getString(R.string.validation_blank_nickname);
            }

            showError(message);
        }
    };

    private void showError(String message) {
        // Closes any open dialog first, so at most one is shown and the fields point at the
        // visible one. A screen already left (an answer that came after back) shows none.
        dismissDialogs();
        if (isFinishing() || isDestroyed()) {
            return;
        }

        AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(RecuperarActivity.this, ThemeHelper.getDialogNormalStyle(darkTheme));

        errorDialogBuilder.setMessage(message);
        errorDialogBuilder.setCancelable(false);
        errorDialogBuilder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                errorDialog.dismiss();
            }
        });

        errorDialog = errorDialogBuilder.create();
        errorDialog.show();
    }

    /**
     * Dialogs are dismissed before finish so none is left on the closing screen; the exit
     * animation is set only when TextHelper.isAtLeastMarshmallow() is true.
     */
    public void closeScreen() {
        dismissDialogs();

        finish();

        if (TextHelper.isAtLeastMarshmallow()) {
            overridePendingTransition(R.anim.nothing, R.anim.a_exit_h);
        }
    }

    public void dismissDialogs() {
        if (successDialog != null && successDialog.isShowing()) {
            successDialog.dismiss();
        }

        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }

    /**
     * Follows the same order as showError: close any open dialog, skip if the screen is gone, then
     * show a non-cancelable dialog whose accept button also closes the screen.
     */
    public void showSuccess() {
        dismissDialogs();
        if (isFinishing() || isDestroyed()) {
            return;
        }

        AlertDialog.Builder successDialogBuilder = new AlertDialog.Builder(RecuperarActivity.this, ThemeHelper.getDialogNormalStyle(darkTheme));

        successDialogBuilder.setMessage(getResources().getString(R.string.profile_recover_success));
        successDialogBuilder.setCancelable(false);
        successDialogBuilder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                successDialog.dismiss();
                closeScreen();
            }
        });

        successDialog = successDialogBuilder.create();
        successDialog.show();
    }

    @Override
    public void applyOverrideConfiguration(Configuration newOverrideConfiguration) {
        // Keeps only uiMode from the incoming override and takes everything else from the base
        // context, which attachBaseContext has already wrapped with the saved locale. This way the
        // locale survives when a night-mode override is applied.
        if (newOverrideConfiguration != null) {
            int uiMode = newOverrideConfiguration.uiMode;
            newOverrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            newOverrideConfiguration.uiMode = uiMode;
        }

        super.applyOverrideConfiguration(newOverrideConfiguration);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Preferences preferences = new Preferences(newBase);
        // The saved locale string becomes the language of a new Locale, and the base context is
        // wrapped before super sees it, so resources loaded by this activity use that language.
        Locale locale = new Locale(preferences.getLocale());

        super.attachBaseContext(LocaleUtils.wrap(newBase, locale));
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = new Preferences(this);
        darkTheme = preferences.isDarkTheme();

        // The theme is set before setContentView so the inflated layout picks up the light or dark
        // style.
        setTheme(ThemeHelper.getMainThemeStyle(darkTheme));
        setContentView(R.layout.layout_recuperar);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);

        // The title and back arrow are set only when a toolbar was found; its navigation click
        // closes the screen the same way the back key does.
        if (getSupportActionBar() != null && mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setTitle(getResources().getString(R.string.profile_recover_pass));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeScreen();
                }
            });
        }

        nickField = (EditText) findViewById(R.id.reg_nick);
        emailField = (EditText) findViewById(R.id.reg_correo);
        emailConfirmField = (EditText) findViewById(R.id.reg_correo2);

        recoverButton = (Button) findViewById(R.id.recuperar);
        recoverButton.setOnClickListener(recoverClickListener);

        if (TextHelper.isAtLeastMarshmallow()) {
            overridePendingTransition(R.anim.a_enter_h, R.anim.nothing);
        }

        if (preferences.isDarkTheme()) {
            recoverButton.setTextColor(ContextCompat.getColor(this, R.color.colorDark));
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class RecoverTask extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            // Starts at -1, which stays when there is no response, when the JSON cannot be read,
            // or when STATUS is neither 0 nor 1.
            Integer returnValue = -1;
            HttpClient client = new HttpClient();
            HashMap<String, String> post = new HashMap<String, String>();

            post.put("nombre", RecuperarActivity.this.nickname);
            post.put("email", RecuperarActivity.this.email);
            // The language is sent lowercased, unlike the nick and email, which go as typed.
            post.put("idioma", preferences.getLocale().toLowerCase());

            String response = client.post("https://www.accounts.example/mobile/lost_pass.php", post);

            if (response != null) {
                try {
                    JSONObject result = new JSONObject(response);
                    int status = result.getInt("STATUS");

                    if (status == 0) {
                        returnValue = 0;
                    } else if (status == 1) {
                        returnValue = 1;
                    }
                } catch (Exception ignored) {
                }
            }

            return returnValue;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // Example: a reply with STATUS 1 gives result 1 and the success dialog, while STATUS 3
            // or an unreadable reply gives -1 and the toast. onPostExecute already runs on the UI
            // thread, so each runOnUiThread call runs its action immediately.
            if (result == 0) {
                RecuperarActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        String error = getResources().getString(R.string.alert_invalid_data);
                        RecuperarActivity.this.showError(error);
                    }
                });
            } else if (result == 1) {
                RecuperarActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        RecuperarActivity.this.showSuccess();
                    }
                });
            } else {
                RecuperarActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(RecuperarActivity.this.getApplicationContext(),
                                RecuperarActivity.this.getResources().getString(R.string.alert_error_connection) , Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
}
