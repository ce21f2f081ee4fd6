/*
 * Collects a nick, a password and an e-mail typed twice for a new chat account, checks them on the
 * device and, if all pass, posts them from a background task to a registration endpoint. onCreate
 * reads the theme and locale preferences, binds the four fields and the button, and shows a
 * welcome dialog. The button's listener validates the input and starts RegisterTask. The task
 * turns the numeric STATUS of the JSON answer into a toast, a success dialog or a silent close,
 * switching to the UI thread first in every case. The welcome and success dialogs are kept in
 * fields so dismissDialogs can close whichever is open before anything else appears.
 */
package es.dradato.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import es.dradato.R;
import es.dradato.preferences.Preferences;
import es.dradato.ui.ToastHelper;
import es.dradato.util.HttpClient;
import es.dradato.util.LocaleUtils;
import es.dradato.util.TextHelper;
import es.dradato.util.ThemeHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Se encarga del registro de usuario en el chat.
 */

public class RegistroActivity extends AppCompatActivity
{
    /**
     * Created in onCreate and read again by RegisterTask on its worker thread to send the chosen
     * language.
     */
    private Preferences prefs;

    // Preferences
    private boolean darkTheme;

    // Views
    private EditText nickField, passwordField, emailField, emailConfirmField;
    /**
     * Its click starts validation, and its text colour changes under the dark theme.
     */
    private Button registerButton;

    // Dialogs
    private AlertDialog welcomeDialog;
    /**
     * Both dialogs are kept in fields so dismissDialogs can close whichever is open and their
     * Accept handlers can dismiss them by reference. Each one stays null until its show method
     * first runs.
     */
    private AlertDialog successDialog;

    /**
     * Checks run top to bottom and only the first failing rule shows a toast. A request is sent
     * only when every check passes. The nick and both e-mails are lowercased first; the password
     * is sent as typed.
     */
    View.OnClickListener registerClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick (View v)
        {
            // Open dialogs are closed first so that neither a toast nor the request ends up behind
            // them.
            dismissDialogs ();

            // Obtenemos los datos
            String nick = nickField.getText ().toString ().toLowerCase ();
            // Spaces around the password stay in what is sent, although the length check below
            // counts it trimmed.
            String password = passwordField.getText ().toString ();
            String email = emailField.getText ().toString ().toLowerCase ();
            // Both addresses are lowercased, so addresses that differ only in letter case still
            // match. Uppercase letters typed after the @ also still satisfy the lowercase-only
            // domain rule below.
            String confirm = emailConfirmField.getText ().toString ().toLowerCase ();

            // The first character must be a letter or an underscore, and the rest may add digits
            // and the symbols ^ - ` [ ] { } | _ and backslash. The whole string must match, so a
            // nick containing a space fails here even when its trimmed length passes. For example,
            // '_ana' matches and '1ana' does not.
            Pattern nickPattern = Pattern.compile ("^[a-zA-Z_][a-zA-Z0-9^\\-`\\[\\]{}|_\\\\]*$");
            Pattern emailPattern = Pattern.compile ("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+");

            // Validación
            if (nick.trim ().isEmpty () || nick.trim ().equals ("") || nick.trim ().equals (" "))
            {
                // A nick made only of spaces trims to empty and stops here.
                showMessage (getResources ().getString (R.string.validation_blank_nickname));
            } else if (nick.trim ().length () < 4)
            {
                // Length is counted after trimming, so ' abc ' (3 characters once trimmed) is
                // rejected as too short.
                showMessage (getResources ().getString (R.string.validation_short_nickname));
            } else if (!nickPattern.matcher (nick).matches ())
            {
                showMessage (getResources ().getString (R.string.validation_invalid_nickname));
            } else if (((nick.length () - nick.replaceAll ("[_!?]+", "").length ()) + (nick.length () - nick.replaceAll ("[-!?]+", "").length ())) > 2)
            {
                // Reached when underscores (counted by the first replace) plus hyphens (counted by
                // the second) exceed two. '!' and '?' would count in both, but the pattern above
                // already keeps them out. 'a_b-c' has 2 and passes; 'a_b-c_d' has 3 and fails.
                showMessage (getResources ().getString (R.string.validation_dash_nickname));
            } else if (password.trim ().isEmpty () || password.trim ().equals ("") || password.trim ().equals (" "))
            {
                // A password made only of spaces is treated as empty.
                showMessage (getResources ().getString (R.string.validation_password_empty));
            } else if (password.trim ().length () < 5)
            {
                // Fewer than 5 characters once trimmed: 'abcd' fails and 'abcde' passes.
                showMessage (getResources ().getString (R.string.validation_password_short));
            } else if (email.trim ().isEmpty () || email.trim ().equals ("") || email.trim ().equals (" "))
            {
                showMessage (getResources ().getString (R.string.validation_email_empty));
            } else if (!emailPattern.matcher (email).matches ())
            {
                showMessage (getResources ().getString (R.string.validation_email_invalid));
            } else if (!email.trim ().toLowerCase ().contains ("gmail"))
            {
                // Reached when the lowercased address contains no 'gmail' substring anywhere,
                // before or after the @.
                showMessage (getResources ().getString (R.string.validation_email_gmail));
            } else if ((confirm.trim ().isEmpty () || confirm.trim ().equals ("") || confirm.trim ().equals (" ")) || (!emailPattern.matcher (confirm).matches ()) || (!email.equals (confirm)))
            {
                // A single message covers three cases: a blank confirmation, a malformed one, and
                // one that differs from the first address.
                showMessage (getResources ().getString (R.string.validation_email_nomatch));
            } else
            {
                // The params order is nick, password, email, confirm, and RegisterTask reads them
                // by these positions.
                new RegisterTask ().execute (new String [] {nick, password, email, confirm});
            }
        }
    };

    // Cierra la activity
    public void closeActivity ()
    {
        // Dialogs are dismissed before finish so their windows are not left attached to a
        // finishing activity.
        dismissDialogs ();

        finish ();

        if (TextHelper.isAtLeastMarshmallow ())
        {
            // Called right after finish so this animation pair applies to this close instead of
            // the default transition.
            overridePendingTransition (R.anim.nothing, R.anim.a_exit_h);
        }
    }

    // Intenta descartar todos los dialogs
    public void dismissDialogs ()
    {
        // Either dialog may still be null if its show method has not run yet, hence the null
        // checks.
        if ((welcomeDialog != null) && welcomeDialog.isShowing ())
        {
            welcomeDialog.dismiss ();
        }

        if ((successDialog != null) && successDialog.isShowing ())
        {
            successDialog.dismiss ();
        }
    }

    // Muestra un dialog
    public void showWelcomeDialog ()
    {
        // Any open dialog is closed first, so at most one tracked dialog is on screen.
        dismissDialogs ();

        // Inflate layout
        View view = LayoutInflater.from (this).inflate (R.layout.dialog_text, null);

        // Configurar texto
        TextView title = view.findViewById (R.id.text1);
        // From API 24 the one-argument fromHtml is deprecated, so the overload that takes a mode
        // is used there. Both render the HTML markup in the string resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            title.setText (Html.fromHtml (getResources ().getString (R.string.string_register), Html.FROM_HTML_MODE_LEGACY));
        } else
        {
            title.setText (Html.fromHtml (getResources ().getString (R.string.string_register)));
        }

        // Builder
        AlertDialog.Builder builder = new AlertDialog.Builder (this, ThemeHelper.getDialogNormalStyle (darkTheme));
        // Not cancelable, so back or an outside tap cannot close it; only Accept can.
        builder.setCancelable (false);
        builder.setView (view);

        // Ok button
        builder.setPositiveButton (getResources ().getString (R.string.accept), new DialogInterface.OnClickListener ()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                welcomeDialog.dismiss ();
            }
        });

        welcomeDialog = builder.create ();
        welcomeDialog.show ();
    }

    @SuppressLint ("SetTextI18n")
    public void showSuccessDialog ()
    {
        // An answer that comes after the screen was left (back or rotation) shows no dialog.
        if (isFinishing () || isDestroyed ())
        {
            return;
        }

        // Inflate layout
        View view = LayoutInflater.from (this).inflate (R.layout.dialog_text, null);

        // Configurar texto
        TextView title = view.findViewById (R.id.text1);
        title.setText (getResources ().getString (R.string.profile_register_success));

        // Build
        AlertDialog.Builder builder = new AlertDialog.Builder (this, ThemeHelper.getDialogNormalStyle (darkTheme));
        builder.setView (view);
        // Not cancelable, so the user must press Accept, which is the only path from a successful
        // registration to closing the screen.
        builder.setCancelable (false);

        builder.setPositiveButton (getResources ().getString (R.string.accept), new DialogInterface.OnClickListener ()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                successDialog.dismiss ();
                // closeActivity calls dismissDialogs again, which finds this dialog already hidden
                // and skips it.
                closeActivity ();
            }
        });

        successDialog = builder.create ();
        successDialog.show ();
    }

    public void showMessage (String message)
    {
        new ToastHelper (this, message, Toast.LENGTH_SHORT).show ();
    }

    @Override
    public void applyOverrideConfiguration (Configuration overrideConfiguration)
    {
        // Copies the base context's configuration, which carries the locale set in
        // attachBaseContext, over the override, then restores only the override's uiMode. This
        // keeps the app locale while the override's night-mode bits still apply. A null override
        // is passed through unchanged.
        if (overrideConfiguration != null)
        {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo (getBaseContext ().getResources ().getConfiguration ());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration (overrideConfiguration);
    }

    @Override
    protected void attachBaseContext (Context newBase)
    {
        // The activity's own context is not attached yet, so preferences are read through newBase.
        // The stored locale code then wraps the base context so resources load in that language.
        Preferences preferences = new Preferences (newBase);
        super.attachBaseContext (LocaleUtils.wrap (newBase, new Locale (preferences.getLocale ())));
    }

    @Override
    public void onBackPressed ()
    {
        // Back goes through closeActivity to get the same dialog cleanup and exit animation as the
        // toolbar arrow.
        closeActivity ();
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        // Preferencias
        prefs = new Preferences (this);
        darkTheme = prefs.isDarkTheme ();

        // The theme must be set before setContentView so the inflated layout picks up its
        // attributes.
        setTheme ((ThemeHelper.getMainThemeStyle (darkTheme)));
        setContentView (R.layout.layout_registro);

        // Configure toolbar
        Toolbar toolbar = (Toolbar) findViewById (R.id.toolbar);
        setSupportActionBar (toolbar);

        if (getSupportActionBar () != null)
        {
            // Configure toolbar
            if (toolbar != null)
            {
                setSupportActionBar (toolbar);

                getSupportActionBar ().setTitle (getResources ().getString (R.string.profile_create_account));
                getSupportActionBar ().setDisplayHomeAsUpEnabled (true);
                getSupportActionBar ().setDisplayShowHomeEnabled (true);

                // Back navigation
                toolbar.setNavigationOnClickListener (new View.OnClickListener ()
                {
                    @Override
                    public void onClick (View v)
                    {
                        closeActivity ();
                    }
                });
            }
        }

        // Views
        nickField = (EditText) findViewById (R.id.reg_nick);
        passwordField = (EditText) findViewById (R.id.reg_clave);
        emailField = (EditText) findViewById (R.id.reg_correo);
        emailConfirmField = (EditText) findViewById (R.id.reg_correo2);
        registerButton = (Button) findViewById (R.id.registrar);
        registerButton.setOnClickListener (registerClickListener);

        if (TextHelper.isAtLeastMarshmallow ())
        {
            // Enter animation for this screen, paired with the exit animation in closeActivity.
            overridePendingTransition (R.anim.a_enter_h, R.anim.nothing);
        }

        if (prefs.isDarkTheme ())
        {
            // Under the dark theme the button gets a different text colour.
            registerButton.setTextColor (ContextCompat.getColor (this, R.color.colorDark));
        }

        // Muestra un mensaje de bienvenida
        showWelcomeDialog ();
    }

    /**
     * A non-static inner task, so it reaches prefs, the dialogs and runOnUiThread through the
     * activity that created it.
     */
    @SuppressLint ("StaticFieldLeak")
    private class RegisterTask extends AsyncTask<String, Void, Void>
    {
        @Override
        protected Void doInBackground (String... params)
        {
            // Creamos el cliente Http para enviar los datos al servidor
            HttpClient client = new HttpClient ();

            // Datos del usuario
            HashMap <String, String> data = new HashMap<> ();
            // Keys are the form fields the server expects. Values come from the params array in
            // the order the click listener set.
            data.put ("nombre", params [0]);
            data.put ("clave", params [1]);
            data.put ("correo", params [2]);
            data.put ("correo2", params [3]);
            // The language sent is the stored locale code, lowercased.
            data.put ("idioma", prefs.getLocale ().toLowerCase ());

            // Obtenemos la respuesta del servidor
            String response = client.post ("https://www.perfiles.example/app/reg_data.php", data);
            // A null response falls to the same generic error toast as a parse failure.
            if (response != null)
            {
                try
                {
                    final JSONObject object = new JSONObject (response);
                    // getInt throws JSONException when STATUS is missing or not numeric, and the
                    // catch below turns that into the generic error toast.
                    int status = object.getInt ("STATUS");

                    // Every branch goes through runOnUiThread, because doInBackground runs on a
                    // worker thread and dialogs and toasts must be shown from the main thread.
                    if (status == 0)
                    {
                        runOnUiThread (new Runnable ()
                        {
                            @Override
                            public void run ()
                            {
                                dismissDialogs ();

                                showMessage (getResources ().getString (R.string.apache_register_response0));
                            }
                        });
                    } else if (status == 1)
                    {
                        // Status 1 is the only path to the success dialog. Each other code from 0
                        // to 8 shows its own message and leaves the form open for another try.
                        runOnUiThread (new Runnable ()
                        {
                            @Override
                            public void run ()
                            {
                                dismissDialogs ();

                                showSuccessDialog ();
                            }
                        });
                    } else if (status == 2)
                    {
                        runOnUiThread (new Runnable ()
                        {
                            @Override
                            public void run ()
                            {
                                dismissDialogs ();

                                showMessage (getResources ().getString (R.string.apache_register_response2));
                            }
                        });
                    } else if (status == 3)
                    {
                        runOnUiThread (new Runnable ()
                        {
                            @Override
                            public void run ()
                            {
                                dismissDialogs ();

                                showMessage (getResources ().getString (R.string.apache_register_response3));
                            }
                        });
                    } else if (status == 4)
                    {
                        runOnUiThread (new Runnable ()
                        {
                            @Override
                            public void run ()
                            {
                                dismissDialogs ();

                                showMessage (getResources ().getString (R.string.apache_register_response4));
                            }
                        });
                    } else if (status == 5)
                    {
                        runOnUiThread (new Runnable ()
                        {
                            @Override
                            public void run ()
                            {
                                dismissDialogs ();

                                showMessage (getResources ().getString (R.string.apache_register_response5));
                            }
                        });
                    } else if (status == 6)
                    {
                        runOnUiThread (new Runnable ()
                        {
                            @Override
                            public void run ()
                            {
                                dismissDialogs ();

                                showMessage (getResources ().getString (R.string.apache_register_response6));
                            }
                        });
                    } else if (status == 7)
                    {
                        runOnUiThread (new Runnable ()
                        {
                            @Override
                            public void run ()
                            {
                                dismissDialogs ();

                                showMessage (getResources ().getString (R.string.apache_register_response7));
                            }
                        });
                    } else if (status == 8)
                    {
                        runOnUiThread (new Runnable ()
                        {
                            @Override
                            public void run ()
                            {
                                dismissDialogs ();

                                showMessage (getResources ().getString (R.string.apache_register_response8));

                            }
                        });
                    } else
                    {
                        // Any code outside 0 to 8 closes the screen without a message.
                        runOnUiThread (new Runnable ()
                        {
                            @Override
                            public void run ()
                            {
                                closeActivity ();
                            }
                        });

                    }
                } catch (JSONException e)
                {
                    // A parse failure shows a long toast with the generic error text, using the
                    // application context.
                    runOnUiThread (new Runnable ()
                    {
                        @Override
                        public void run ()
                        {
                            // Error al parsear los datos
                            Toast.makeText (getApplicationContext (), getResources ().getString (R.string.alert_error_ocurred), Toast.LENGTH_LONG).show ();
                        }
                    });
                }
            } else
            {
                runOnUiThread (new Runnable ()
                {
                    @Override
                    public void run ()
                    {
                        // No ha podido establecer conexion el cliente Http
                        Toast.makeText (getApplicationContext (), getResources ().getString (R.string.alert_error_ocurred), Toast.LENGTH_LONG).show ();
                    }
                });
            }
            // Esta vacío porque este thread no obtiene una lista con datos necesaria,
            // por lo que solo debemos matar la tarea cuando la completemos.
            return null;
        }

        @Override
        protected void onPreExecute ()
        {
            super.onPreExecute ();

            // Runs on the UI thread before the request starts, so no dialog stays up while it is
            // in flight.
            dismissDialogs ();
        }

        @Override
        protected void onPostExecute (Void result)
        {
            // Nothing more is done here, since each result was already handled inside
            // doInBackground.
            super.onPostExecute (result);
        }
    }
}
