/*
 * Drives the login screen of a chat client: it restores the saved nick, password state, country
 * and locale from Preferences, themes the views, and sends the user to ChatActivity once the nick
 * passes validation. Connecting goes validateAndConnect, then either CheckNickTask (no stored
 * password) or LoginTask (stored password), then connectToChat, which configures the shared Chatsi
 * instance and opens the chat after a delay only once chatReady is true. Many dialog fields share
 * one rule: most show methods call dismissDialogs first, so normally only one dialog is visible.
 * Theme and language changes are persisted and then applied through recreate().
 */
package es.dradato.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import es.dradato.Chatsi;
import es.dradato.R;
import es.dradato.adapter.CountryAdapter;
import es.dradato.adapter.MenuAdapter;
import es.dradato.model.Country;
import es.dradato.model.LanguageOption;
import es.dradato.preferences.Preferences;
import es.dradato.showcaseview.ShowcaseBuilder;
import es.dradato.showcaseview.ShowcaseConfig;
import es.dradato.ui.ToastHelper;
import es.dradato.util.DeviceFingerprint;
import es.dradato.util.HttpClient;
import es.dradato.util.LocaleUtils;
import es.dradato.util.TextHelper;
import es.dradato.util.ThemeHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are bound in onCreate before any listener can run, so the view fields are non-null in
 * every method below except attachBaseContext and applyOverrideConfiguration.
 */
public class LoginActivity extends AppCompatActivity {
    private RelativeLayout mainLayout;
    private InterstitialAd adView;
    private FloatingActionButton themeFab;
    private CheckBox termsCheck, passwordCheck;
    private Button connectButton, menuButton;
    private RelativeLayout nickContainer;
    private FrameLayout nickBlockedLayout;
    private EditText nickInput;
    private TextView nickHint;
    private ImageView logoView, countryFlag;
    private ImageButton closeSessionButton, languageButton;
    /**
     * Armed by the first back press and cleared 3500 ms later; a second press while it is TRUE
     * closes the activity.
     */
    private Boolean exitPending = Boolean.FALSE;
    /**
     * Each dialog field keeps the last instance shown so dismissDialogs can close it and its own
     * button listeners can dismiss it; the field is assigned after create() but before any click
     * can fire.
     */
    private AlertDialog countryDialog, feedbackDialog, logoutDialog, closeSessionDialog,
            passwordInputDialog, passwordQuestionDialog, ageDialog, termsDialog, loadingDialog, permissionDialog,
            messageDialog;
    private BottomSheetDialog menuSheet, languageSheet;
    /**
     * chatReady turns true only when network permissions are known to be held (or the SDK is below
     * M); connectToChat refuses to open the chat until it is set.
     */
    private boolean darkTheme, chatReady = false;
    private Chatsi chatsi;
    private Preferences prefs;
    /**
     * A click on the checkbox toggles it before this runs, but the terms and age dialogs then set
     * its final state explicitly.
     */
    View.OnClickListener termsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showTermsDialog();
        }
    };
    /**
     * The dialog chain started here decides the final checked state of passwordCheck, whatever the
     * click just toggled it to.
     */
    View.OnClickListener passwordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPasswordQuestion();
        }
    };
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMenu();
        }
    };
    View.OnClickListener connectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            validateAndConnect();
        }
    };
    /**
     * Flips the flag and the FAB icon, stores the choice, switches night mode and recreates, so
     * onCreate reads the new value from prefs and applies the matching theme before inflating.
     */
    View.OnClickListener themeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (darkTheme) {
                themeFab.setImageResource(R.drawable.dark);
                darkTheme = false;
            } else {
                themeFab.setImageResource(R.drawable.light);
                darkTheme = true;
            }
            prefs.setDarkTheme(darkTheme);
            Chatsi.setNightMode(darkTheme, LoginActivity.this);
            recreate();
        }
    };
    View.OnClickListener countryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showCountryDialog();
        }
    };
    View.OnClickListener languageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showLanguageDialog();
        }
    };

    /**
     * Uses the application context and checks both permissions; used after the permission request
     * returns, so finishing depends on the actual current grant and not on grantResults.
     */
    private boolean hasNetworkPermission() {
        return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.INTERNET) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_NETWORK_STATE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The interstitial loaded here is shown only in connectToChat, after the chat activity starts,
     * and only if it has finished loading by then.
     */
    private void loadAd() {
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Last step of the terms flow (terms accepted leads here). Accept marks the terms checkbox and
     * stores true; cancel clears both, so the terms count as accepted only after both dialogs.
     */
    private void showAgeDialog() {
        dismissDialogs();
        AlertDialog.Builder builder =
                new AlertDialog.Builder(LoginActivity.this, ThemeHelper.getDialogNormalStyle(darkTheme));
        builder.setTitle(getResources().getString(R.string.dialog_age_title));
        builder.setMessage(getResources().getString(R.string.dialog_age_text));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                termsCheck.setChecked(true);
                prefs.setMyTerms(true);
                ageDialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                termsCheck.setChecked(false);
                prefs.setMyTerms(false);
                ageDialog.dismiss();
            }
        });
        ageDialog = builder.create();
        ageDialog.show();
    }

    /**
     * Unlike most other show methods it does not call dismissDialogs first. The list is built by
     * hand in a fixed order whose ids 0 to 23 match the list positions.
     */
    @SuppressLint({"SetTextI18n", "InflateParams"})
    private void showCountryDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_country, null);
        ListView lv = (ListView) dialogView.findViewById(R.id.listRegions);
        final ArrayList<Country> countriesList = new ArrayList<Country>();
        final CountryAdapter adapter = new CountryAdapter(LoginActivity.this, countriesList);
        Country item = new Country(0,
                getResources().getString(R.string.country_latinamerica),
                "latinos",
                R.drawable.bamerica);
        countriesList.add(item);
        item = new Country(1,
                getResources().getString(R.string.country_argentina),
                "argentina",
                R.drawable.bargentina);
        countriesList.add(item);
        item = new Country(2,
                getResources().getString(R.string.country_espana),
                "españa",
                R.drawable.bespana);
        countriesList.add(item);
        item = new Country(3,
                getResources().getString(R.string.country_chile),
                "chile",
                R.drawable.bchile);
        countriesList.add(item);
        item = new Country(4,
                getResources().getString(R.string.country_mexico),
                "mexico",
                R.drawable.bmexico);
        countriesList.add(item);
        item = new Country(5,
                getResources().getString(R.string.country_colombia),
                "colombia",
                R.drawable.bcolombia);
        countriesList.add(item);
        item = new Country(6,
                getResources().getString(R.string.country_peru),
                "peru",
                R.drawable.bperu);
        countriesList.add(item);
        item = new Country(7,
                getResources().getString(R.string.country_venezuela),
                "venezuela",
                R.drawable.bvenezuela);
        countriesList.add(item);
        item = new Country(8,
                getResources().getString(R.string.country_usa),
                "usa",
                R.drawable.busa);
        countriesList.add(item);
        item = new Country(9,
                getResources().getString(R.string.country_uruguay),
                "uruguay",
                R.drawable.buruguay);
        countriesList.add(item);
        item = new Country(10,
                getResources().getString(R.string.country_paraguay),
                "paraguay",
                R.drawable.bparaguay);
        countriesList.add(item);
        item = new Country(11,
                getResources().getString(R.string.country_costa_rica),
                "costa_rica",
                R.drawable.bcostarica);
        countriesList.add(item);
        item = new Country(12,
                getResources().getString(R.string.country_dominicana),
                "dominicana",
                R.drawable.bdominicana);
        countriesList.add(item);
        item = new Country(13,
                getResources().getString(R.string.country_ecuador),
                "ecuador",
                R.drawable.becuador);
        countriesList.add(item);
        item = new Country(14,
                getResources().getString(R.string.country_bolivia),
                "bolivia",
                R.drawable.bbolivia);
        countriesList.add(item);
        item = new Country(15,
                getResources().getString(R.string.country_brasil),
                "brasil",
                R.drawable.bbrasil);
        countriesList.add(item);
        item = new Country(16,
                getResources().getString(R.string.country_canada),
                "canada",
                R.drawable.bcanada);
        countriesList.add(item);
        item = new Country(17,
                getResources().getString(R.string.country_cuba),
                "cuba",
                R.drawable.bcuba);
        countriesList.add(item);
        item = new Country(18,
                getResources().getString(R.string.country_el_salvador),
                "el_salvador",
                R.drawable.belsalvador);
        countriesList.add(item);
        item = new Country(19,
                getResources().getString(R.string.country_guatemala),
                "guatemala",
                R.drawable.bguatemala);
        countriesList.add(item);
        item = new Country(20,
                getResources().getString(R.string.country_honduras),
                "honduras",
                R.drawable.bhonduras);
        countriesList.add(item);
        item = new Country(21,
                getResources().getString(R.string.country_nicaragua),
                "nicaragua",
                R.drawable.bnicaragua);
        countriesList.add(item);
        item = new Country(22,
                getResources().getString(R.string.country_panama),
                "panama",
                R.drawable.bpanama);
        countriesList.add(item);
        item = new Country(23,
                getResources().getString(R.string.country_puerto_rico),
                "puerto_rio",
                R.drawable.bpuertorico);
        countriesList.add(item);
        // The adapter was created over the same list before the items were added, so it sees all
        // 24 entries once it is attached.
        lv.setAdapter(adapter);
        // The chosen country's numeric id is stored as a string (for example position 15 stores
        // "15"), which is the form loadSavedAccount parses back with Integer.parseInt.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                adapter.getCountryCode(position);
                String nameCountry = adapter.getCountryName(position);
                String countryId = String.valueOf(adapter.getCountryId(position));
                prefs.setMyCountry(countryId);
                prefs.setSelectedCountry(true);
                new ToastHelper(LoginActivity.this, getResources().getString(R.string.alert_country_selected) + " " +
                        nameCountry, 1).show();
                // Flag resource is looked up from the id and not from the list's own drawable.
                Integer bandera = DeviceFingerprint.getCountryFlagRes(adapter.getCountryId(position));
                countryFlag.setImageResource(bandera);
                countryDialog.dismiss();
            }
        });
        AlertDialog.Builder builder =
                new AlertDialog.Builder(LoginActivity.this, ThemeHelper.getDialogFullStyle(darkTheme));
        builder.setView(dialogView);
        builder.setCancelable(true);
        countryDialog = builder.create();
        countryDialog.show();
        // The window is shown first because getWindow attributes are applied to a created dialog;
        // the layout is then sized to the main layout's width and to its height plus 48 pixels,
        // with no dimming behind.
        if (countryDialog.getWindow() != null) {
            countryDialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
            countryDialog.getWindow().setDimAmount(0.0f);
            countryDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            countryDialog.getWindow().setLayout(mainLayout.getWidth(), mainLayout.getHeight() + 48);
        }
    }

    /**
     * Positions 0, 1 and 2 map to the locale codes es, en and pt. The code is stored before
     * recreate so attachBaseContext wraps the new activity in that locale.
     */
    @SuppressLint({"InflateParams"})
    private void showLanguageDialog() {
        dismissDialogs();
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_lang, null);
        ListView lv = (ListView) dialogView.findViewById(R.id.list);
        final ArrayList<LanguageOption> languagesList = new ArrayList<LanguageOption>();
        final MenuAdapter adapter = new MenuAdapter(LoginActivity.this, languagesList);
        LanguageOption item = new LanguageOption(getResources().getString(R.string.lang_spanish), -1);
        languagesList.add(item);
        item = new LanguageOption(getResources().getString(R.string.lang_english), -1);
        languagesList.add(item);
        item = new LanguageOption(getResources().getString(R.string.lang_portugues), -1);
        languagesList.add(item);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if (position == 0) {
                    prefs.setLocale("es");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recreate();
                        }
                    });
                } else if (position == 1) {
                    prefs.setLocale("en");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recreate();
                        }
                    });
                } else if (position == 2) {
                    prefs.setLocale("pt");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recreate();
                        }
                    });
                }
                languageSheet.dismiss();
            }
        });
        // Styled from prefs.isDarkTheme() rather than the darkTheme field; both hold the same
        // value, since the field is written to prefs whenever it changes.
        languageSheet = new BottomSheetDialog(this, ThemeHelper.getBottomSheetStyle(prefs.isDarkTheme()));
        languageSheet.setContentView(dialogView);
        languageSheet.setCancelable(true);
        languageSheet.show();
    }

    /**
     * Runs once from onCreate. The stored country must be a decimal string, since Integer.parseInt
     * throws on anything else.
     */
    private void loadSavedAccount() {
        String nick = prefs.getMyNick();
        String pass = prefs.getMyPass();
        String country = prefs.getMyCountry();
        String lang = prefs.getLocale();

        boolean terms = prefs.isMyTerms();
        termsCheck.setChecked(terms);

        if (!nick.equals("") && !nick.isEmpty()) {
            nickInput.setText(nick);
            nickInput.setSelection(nickInput.getText().length());
        }
        // Only the checkbox is restored; the password itself stays in prefs and is read again by
        // validateAndConnect.
        if (!pass.equals("") && !pass.isEmpty()) {
            passwordCheck.setChecked(true);
        }
        Integer bandera = DeviceFingerprint.getCountryFlagRes(Integer.parseInt(country));
        countryFlag.setImageResource(bandera);

        // A stored Portuguese locale always overrides the saved country with id 15, the Brasil
        // entry in showCountryDialog's list, and marks a country as chosen.
        if (lang.equalsIgnoreCase("pt")) {

            prefs.setMyCountry("15");
            prefs.setSelectedCountry(true);

            Integer brazilFlag = DeviceFingerprint.getCountryFlagRes(Integer.parseInt("15"));
            countryFlag.setImageResource(brazilFlag);
        }
    }

    /**
     * Sets icons, FAB colours, logo and text colours for the current darkTheme value; it runs once
     * per onCreate, since a theme change recreates the activity.
     */
    private void applyTheme() {
        if (darkTheme) {
            closeSessionButton.setImageResource(R.drawable.user4);
            languageButton.setImageResource(R.drawable.world4);
            nickContainer.setBackgroundResource(R.drawable.input_selector_dark);
            themeFab.setImageResource(R.drawable.dark);
            themeFab.setShadowColor(ContextCompat.getColor(this, R.color.colorTransparent));
            DrawableCompat.setTint(themeFab.getBackground(), ContextCompat.getColor(this, R.color.colorDark));
            themeFab.setColorNormal(ContextCompat.getColor(this, R.color.colorMainDark));
            themeFab.setColorPressed(ContextCompat.getColor(this, R.color.colorMainDark));
            logoView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.login_dark));
            nickHint.setTextColor(ContextCompat.getColor(this, R.color.colorMainDark));
            nickHint.setBackgroundColor(ContextCompat.getColor(this, R.color.colorDark));
            connectButton.setTextColor(ContextCompat.getColor(this, R.color.colorDark));
            connectButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorMainDark));
            menuButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorDarkBackground));
            menuButton.setTextColor(ContextCompat.getColor(this, R.color.colorTextDark));
        } else {
            closeSessionButton.setImageResource(R.drawable.user2);
            languageButton.setImageResource(R.drawable.world3);
            nickContainer.setBackgroundResource(R.drawable.input_selector);
            themeFab.setImageResource(R.drawable.light);
            DrawableCompat.setTint(themeFab.getBackground(), ContextCompat.getColor(this, R.color.colorWhite));
            themeFab.setColorNormal(ContextCompat.getColor(this, R.color.colorMain));
            themeFab.setColorPressed(ContextCompat.getColor(this, R.color.colorMain));
            logoView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.login));
            nickHint.setTextColor(ContextCompat.getColor(this, R.color.colorMain));
            nickHint.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite));
            connectButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorMain));
            menuButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGrey));
            menuButton.setTextColor(ContextCompat.getColor(this, R.color.colorText));
        }
    }

    /**
     * Validation runs in order, and the first failing rule sets the error shown as a toast before
     * the keyboard reopens. Checks that pass lead to a network task behind the loading dialog and
     * return early without the toast.
     */
    private void validateAndConnect() {
        dismissDialogs();
        // All whitespace is removed, not just trimmed, so "ab cd" is checked and sent as "abcd".
        String nick = nickInput.getText().toString().trim().replaceAll("\\s+", "");
        String password;
        String error;
        // The first character must be a letter or underscore; the rest may also be digits or one
        // of ^ - ` [ ] { } | _ \. For example "_nick" matches and "4nick" does not.
        Pattern pattern = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9^\\-`\\[\\]{}|_\\\\]*$");
        if (nick.trim().isEmpty() || nick.trim().equals("")) {
            error = getResources().getString(R.string.validation_blank_nickname);
        } else if (nick.trim().length() < 4) {
            error = getResources().getString(R.string.validation_short_nickname);
        } else if (nick.trim().equals(" ")) {
            error = getResources().getString(R.string.validation_blank_nickname);
        } else if (!pattern.matcher(nick).matches()) {
            error = getResources().getString(R.string.validation_invalid_nickname);
        } else if ((nick.length() - nick.replaceAll("[_!?]+", "").length()) +
                (nick.length() - nick.replaceAll("[-!?]+", "").length()) > 2) {
            error = getResources().getString(R.string.validation_dash_nickname);
        } else {
            // The password comes from prefs, not from any input, so only a password saved earlier
            // by the password dialog or a successful login is used.
            password = prefs.getMyPass();
            // Terms are checked only after the nick is valid; the terms dialog opens and the
            // connect is dropped, so the user must press connect again after accepting.
            if (!termsCheck.isChecked()) {
                showTermsDialog();
                return;
            }
            if (passwordCheck.isChecked() && password.isEmpty()) {
                error = getResources().getString(R.string.validation_password_required);
                showError(error);
                return;
            }
            // With no saved password the server is only asked whether the nick is registered; with
            // one, the nick and password are sent to log in.
            if (password.isEmpty() && password.equals("")) {
                showLoadingDialog();
                new CheckNickTask().execute(nick);
                return;
            } else {
                showLoadingDialog();
                new LoginTask().execute(nick, password);
                return;
            }
        }
        showError(error);
        showKeyboard();
    }

    /**
     * Called by LoginTask when the server accepts the credentials; everything is persisted before
     * connectToChat, which reads the password back from prefs to build its commands.
     */
    public void onLoginSuccess(String nick, String password, String photo) {
        prefs.setAuthEnabled(true);
        prefs.setMyPic(photo);
        prefs.setMyTerms(true);
        prefs.setMyNick(nick);
        prefs.setMyPass(password);
        connectToChat();
    }

    /**
     * Configuration.getLocales exists from API 24 (N); older releases expose only the single
     * locale field.
     */
    Locale getCurrentLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            return context.getResources().getConfiguration().locale;
        }
    }

    /**
     * Credentials are cleared at once, while the UI is reset only after 1500 ms behind the
     * progress dialog. updateAccountView then sees auth disabled and unlocks the nick field and
     * the password checkbox.
     */
    public void logout() {
        prefs.setAuthEnabled(false);
        prefs.setMyNick("");
        prefs.setMyPass("");
        showLogoutProgress();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateAccountView();
                nickInput.setEnabled(true);
                nickInput.setText("");
                passwordCheck.setChecked(false);
                dismissDialogs();
                if (logoutDialog != null && logoutDialog.isShowing()) logoutDialog.dismiss();
            }
        }, 1500);
    }

    /**
     * Mirrors prefs.isAuthEnabled on the views. When logged in the nick field is locked and
     * covered by nickBlockedLayout, whose click only shows a toast, and the close session button
     * becomes visible. Called from onResume, so changes made in other activities show up on
     * return.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void updateAccountView() {
        if (prefs.isAuthEnabled()) {
            String nick = prefs.getMyNick();
            nickInput.setEnabled(false);
            passwordCheck.setEnabled(false);
            nickInput.setText(nick);
            passwordCheck.setChecked(true);
            closeSessionButton.setVisibility(View.VISIBLE);
            closeSessionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLogoutConfirm();
                }
            });
            nickBlockedLayout.setVisibility(View.VISIBLE);
            nickBlockedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ToastHelper(LoginActivity.this, getResources().getString(R.string.alert_nick_blocked),
                            2).show();
                }
            });
        } else {
            passwordCheck.setEnabled(true);
            passwordCheck.setChecked(false);
            nickInput.setEnabled(true);
            closeSessionButton.setVisibility(View.GONE);
            closeSessionButton.setOnClickListener(null);
            nickBlockedLayout.setVisibility(View.GONE);
            nickBlockedLayout.setOnClickListener(null);
        }
    }

    /**
     * Reads the previous count, stores count plus one, and offers the rating dialog when the
     * previous count is a multiple of 5 from 10 to 50, until the user accepts a rating. On the
     * first run showTutorial later resets the count to 0, so the second launch reads 0 and the
     * value 10 is read on the twelfth launch.
     */
    public void countLaunch() {
        int launch = prefs.getRunNumber();
        prefs.setRunNumber(launch + 1);
        if (!prefs.isRatingsEnabled()) {
            if (launch == 10 || launch == 15 || launch == 20 ||
                    launch == 25 || launch == 30 || launch == 35 || launch == 40 || launch == 45 || launch == 50) {
                showFeedbackDialog();
            }
        }
    }

    /**
     * Closes every dialog or bottom sheet still showing; a field that is null or already hidden is
     * skipped. Called before most new dialogs and in onDestroy, so no dialog window stays attached
     * after the activity ends.
     */
    public void dismissDialogs() {
        if (logoutDialog != null && logoutDialog.isShowing()) {
            logoutDialog.dismiss();
        }
        if (feedbackDialog != null && feedbackDialog.isShowing()) {
            feedbackDialog.dismiss();
        }
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        if (termsDialog != null && termsDialog.isShowing()) {
            termsDialog.dismiss();
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (passwordQuestionDialog != null && passwordQuestionDialog.isShowing()) {
            passwordQuestionDialog.dismiss();
        }
        if (ageDialog != null && ageDialog.isShowing()) {
            ageDialog.dismiss();
        }
        if (menuSheet != null && menuSheet.isShowing()) {
            menuSheet.dismiss();
        }
        if (passwordInputDialog != null && passwordInputDialog.isShowing()) {
            passwordInputDialog.dismiss();
        }
        if (closeSessionDialog != null && closeSessionDialog.isShowing()) {
            closeSessionDialog.dismiss();
        }
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
        if (countryDialog != null && countryDialog.isShowing()) {
            countryDialog.dismiss();
        }
        if (languageSheet != null && languageSheet.isShowing()) {
            languageSheet.dismiss();
        }
    }

    /**
     * Accept logs out; cancel only closes. Not cancelable, so one of the two buttons must be
     * chosen.
     */
    public void showLogoutConfirm() {
        dismissDialogs();
        AlertDialog.Builder builder =
                new AlertDialog.Builder(LoginActivity.this, ThemeHelper.getDialogNormalStyle(darkTheme));
        builder.setMessage(getResources().getString(R.string.alert_close_sesion));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                closeSessionDialog.dismiss();
                logout();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                closeSessionDialog.dismiss();
            }
        });
        closeSessionDialog = builder.create();
        closeSessionDialog.show();
    }

    /**
     * Sets name, ident, real name and status on the shared Chatsi instance from the current nick
     * field and the device fingerprint. With a saved password it adds two raw PRIVMSG lines to
     * NICKSERV, GHOST then IDENTIFY, each with nick and password. If chatReady is false only the
     * permission check runs, and the user must connect again.
     */
    public void connectToChat() {
        DeviceFingerprint deviceFingerprint = new DeviceFingerprint(LoginActivity.this);
        chatsi.setUserName(nickInput.getText().toString().trim());
        chatsi.setIdent(deviceFingerprint.getLoginCode());
        chatsi.setRealName(deviceFingerprint.getDeviceFingerprint());
        chatsi.setStatus(getString(R.string.app_name));
        String pass = prefs.getMyPass();
        String nick = nickInput.getText().toString().trim();
        if (!pass.isEmpty() || !pass.equals("")) {
            ArrayList<String> connectCommands = new ArrayList<String>();
            String ghostCommand = "PRIVMSG NICKSERV :GHOST " + nick + " " + pass;
            connectCommands.add(ghostCommand);
            String identifyCommand = "PRIVMSG NICKSERV :IDENTIFY " + nick + " " + pass;
            connectCommands.add(identifyCommand);
            chatsi.setConnectCommands(connectCommands);
        }
        if (chatReady) {
            // After 7000 ms the dialogs close and ChatActivity starts. A connection state of 0 is
            // switched to 3 with connecting allowed, and the chat_start_service extra is added.
            // This activity returns RESULT_OK and finishes; the ad is shown only where TextHelper
            // reports Google services and the interstitial has loaded.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissDialogs();
                    Intent intent = new Intent(LoginActivity.this, ChatActivity.class);
                    if (chatsi.getConnectionState() == 0) {
                        chatsi.setConnectionState(3);
                        chatsi.setConnectAllowed(true);
                        intent.putExtra("chat_start_service", true);
                    }
                    LoginActivity.this.startActivity(intent);
                    LoginActivity.this.setResult(android.app.Activity.RESULT_OK);
                    LoginActivity.this.finish();
                    if (TextHelper.isGoogleServicesInstalled(LoginActivity.this)) {
                        if (adView.isLoaded()) {
                            adView.show();
                        }
                    }
                }
            }, 7000);
        } else {
            checkPermissions();
        }
    }

    /**
     * Shown by logout for the 1500 ms before the UI is reset; not cancelable, and the delayed
     * runnable in logout closes it.
     */
    @SuppressLint({"InflateParams"})
    public void showLogoutProgress() {
        dismissDialogs();
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
        TextView message = (TextView) dialogView.findViewById(R.id.message);
        message.setText(getResources().getString(R.string.dialog_logout_text));
        AlertDialog.Builder builder =
                new AlertDialog.Builder(LoginActivity.this, ThemeHelper.getDialogNormalStyle(darkTheme));
        builder.setCancelable(false);
        builder.setView(dialogView);
        logoutDialog = builder.create();
        logoutDialog.show();
        if (logoutDialog != null) {
            // The custom layout sets its own text; android.R.id.message exists only if the dialog
            // provides one, hence the null check before restyling.
            TextView msgTxt = (TextView) logoutDialog.findViewById(android.R.id.message);
            if (msgTxt != null) {
                msgTxt.setTextSize(14);
                msgTxt.setTextAppearance(LoginActivity.this, R.style.FontNormal);
            }
        }
    }

    /**
     * Yes opens the password entry dialog; no unchecks passwordCheck, so a declined question
     * leaves no password state.
     */
    public void showPasswordQuestion() {
        dismissDialogs();
        AlertDialog.Builder builder =
                new AlertDialog.Builder(LoginActivity.this, ThemeHelper.getDialogNormalStyle(darkTheme));
        builder.setMessage(getResources().getString(R.string.dialog_password_text));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.dialog_password_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                passwordQuestionDialog.dismiss();
                showPasswordInput();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.dialog_password_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                passwordCheck.setChecked(false);
                passwordQuestionDialog.dismiss();
            }
        });
        passwordQuestionDialog = builder.create();
        passwordQuestionDialog.show();
    }

    /**
     * Plain message with one accept button; used for server replies that stop a connect, after
     * dismissDialogs has closed the loading dialog.
     */
    public void showMessage(String text) {
        dismissDialogs();
        AlertDialog.Builder builder =
                new AlertDialog.Builder(LoginActivity.this, ThemeHelper.getDialogNormalStyle(darkTheme));
        builder.setMessage(text);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                messageDialog.dismiss();
            }
        });
        messageDialog = builder.create();
        messageDialog.show();
    }

    /**
     * Not cancelable, so it stays until a dismissDialogs call: from connectToChat's delayed
     * runnable, from a message dialog, or from another show method.
     */
    @SuppressLint({"InflateParams"})
    public void showLoadingDialog() {
        dismissDialogs();
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
        TextView message = (TextView) dialogView.findViewById(R.id.message);
        message.setText(getResources().getString(R.string.dialog_loading_text));
        AlertDialog.Builder builder =
                new AlertDialog.Builder(LoginActivity.this, ThemeHelper.getDialogNormalStyle(darkTheme));
        builder.setCancelable(false);
        builder.setView(dialogView);
        loadingDialog = builder.create();
        loadingDialog.show();
    }

    /**
     * The first entry always opens CuentaActivity for request 1235, which onActivityResult
     * handles. The second opens registration when logged out and logs out when logged in, so the
     * meaning of position 1 depends on prefs.isAuthEnabled at click time.
     */
    @SuppressLint({"InflateParams"})
    public void showMenu() {
        dismissDialogs();
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_menu, null);
        ListView lv = (ListView) dialogView.findViewById(R.id.list);
        final ArrayList<LanguageOption> options = new ArrayList<LanguageOption>();
        final MenuAdapter adapter = new MenuAdapter(LoginActivity.this, options);
        if (!prefs.isAuthEnabled()) {
            LanguageOption option = new LanguageOption(getResources().getString(R.string.login_account),
                    R.drawable.menu_account);
            options.add(option);
            option = new LanguageOption(getResources().getString(R.string.login_signin),
                    R.drawable.menu_signin);
            options.add(option);
        } else {
            LanguageOption option = new LanguageOption(getResources().getString(R.string.login_account),
                    R.drawable.menu_account);
            options.add(option);
            option = new LanguageOption(getResources().getString(R.string.login_logout),
                    R.drawable.menu_logout);
            options.add(option);
        }
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if (!prefs.isAuthEnabled()) {
                    if (position == 0) {
                        startActivityForResult(new Intent(LoginActivity.this, CuentaActivity.class),
                                1235);
                    } else if (position == 1) {
                        startActivity(new Intent(LoginActivity.this, RegistroActivity.class));
                    }
                } else {
                    if (position == 0) {
                        startActivityForResult(new Intent(LoginActivity.this, CuentaActivity.class),
                                1235);
                    } else if (position == 1) {
                        logout();
                    }
                }
                menuSheet.dismiss();
            }
        });
        menuSheet = new BottomSheetDialog(this, ThemeHelper.getBottomSheetStyle(prefs.isDarkTheme()));
        menuSheet.setContentView(dialogView);
        menuSheet.setCancelable(true);
        menuSheet.show();
    }

    /**
     * Accept sends the nick field and the typed password to PasswordCheckTask, which stores them
     * only if the server accepts. Cancel unchecks passwordCheck.
     */
    @SuppressLint({"InflateParams"})
    public void showPasswordInput() {
        dismissDialogs();
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_password, null);
        final EditText passwordInput = (EditText) dialogView.findViewById(R.id.password);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(LoginActivity.this, ThemeHelper.getDialogNormalStyle(darkTheme));
        builder.setTitle(getResources().getString(R.string.password));
        builder.setView(dialogView);
        builder.setCancelable(true);
        builder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                passwordInputDialog.dismiss();
                new PasswordCheckTask().execute(nickInput.getText().toString(), passwordInput.getText().toString());
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                passwordCheck.setChecked(false);
                passwordInputDialog.dismiss();
            }
        });
        passwordInputDialog = builder.create();
        passwordInputDialog.show();
    }

    /**
     * Accept requests both network permissions with request code 123, handled in
     * onRequestPermissionsResult; below M no request is made. Cancel closes the activity, since
     * connecting needs network access.
     */
    public void showInternetPermissionDialog() {
        dismissDialogs();
        AlertDialog.Builder builder =
                new AlertDialog.Builder(LoginActivity.this, ThemeHelper.getDialogNormalStyle(darkTheme));
        builder.setMessage(getResources().getString(R.string.dialog_permission_internet_text));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                permissionDialog.dismiss();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]
                            {
                                    Manifest.permission.INTERNET,
                                    Manifest.permission.ACCESS_NETWORK_STATE
                            }, 123);
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                permissionDialog.dismiss();
                finish();
            }
        });
        permissionDialog = builder.create();
        permissionDialog.show();
    }

    /**
     * Accept opens the store address from resources and stores ratingsEnabled, which stops
     * countLaunch from offering this again; "later" only closes it, so it returns at the next
     * matching count.
     */
    @SuppressLint({"InflateParams"})
    public void showFeedbackDialog() {
        dismissDialogs();
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_feedback, null);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(LoginActivity.this, ThemeHelper.getDialogNormalStyle(darkTheme));
        builder.setCancelable(false);
        builder.setView(dialogView);
        builder.setNegativeButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                feedbackDialog.dismiss();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                feedbackDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getResources().getString(R.string.google_play)));
                startActivity(intent);
                prefs.setRatingsEnabled(true);
            }
        });
        feedbackDialog = builder.create();
        feedbackDialog.show();
    }

    /**
     * The terms text is parsed as HTML, with FROM_HTML_MODE_LEGACY on N and later and the
     * one-argument form before it. Accept goes on to the age dialog; cancel unchecks the terms and
     * stores false.
     */
    @SuppressLint({"InflateParams"})
    public void showTermsDialog() {
        dismissDialogs();
        String terms = DeviceFingerprint.getTermsText(LoginActivity.this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_terms, null);
        TextView message = (TextView) dialogView.findViewById(R.id.text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            message.setText(Html.fromHtml(terms.trim(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            message.setText(Html.fromHtml(terms.trim()));
        }
        AlertDialog.Builder builder =
                new AlertDialog.Builder(LoginActivity.this, ThemeHelper.getDialogFullStyle(darkTheme));
        builder.setView(dialogView);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                termsDialog.dismiss();
                showAgeDialog();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                termsCheck.setChecked(false);
                prefs.setMyTerms(false);
                termsDialog.dismiss();
            }
        });
        termsDialog = builder.create();
        termsDialog.show();
        // Same window handling as the country dialog: shown first, then sized to the main layout
        // plus 48 pixels of height with no dimming.
        if (termsDialog.getWindow() != null) {
            termsDialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
            termsDialog.getWindow().setDimAmount(0.0f);
            termsDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            termsDialog.getWindow().setLayout(mainLayout.getWidth(), mainLayout.getHeight() + 48);
        }
    }

    /**
     * On the first run it shows five showcase steps (logo, nick, connect, country flag, theme FAB)
     * 200 ms apart. It stores ANDROID_ID and the current date and time, resets the launch count to
     * 0 and marks the first run done. Later runs show a one-time toast reminding the user to pick
     * a country if none was chosen.
     */
    @SuppressLint("HardwareIds")
    public void showTutorial() {
        if (prefs.isFirstMain()) {
            ShowcaseConfig config = new ShowcaseConfig();
            config.setDelay(200);
            ShowcaseBuilder builder = new ShowcaseBuilder(this);
            builder.setConfig(config);
            String message = getResources().getString(R.string.tutorial_login_1) + " " +
                    getResources().getString(R.string.app_name) + "!";
            String gotIt = "OK";
            builder.addSequenceItem(logoView, message, gotIt);

            message = getResources().getString(R.string.tutorial_login_2);
            gotIt = "GOT IT";
            builder.addSequenceItem(nickInput, message, gotIt);

            message = getResources().getString(R.string.tutorial_login_3);
            gotIt = "GOT IT";
            builder.addSequenceItem(connectButton, message, gotIt);

            message = getResources().getString(R.string.tutorial_login_4);
            gotIt = "GOT IT";
            builder.addSequenceItem(countryFlag, message, gotIt);

            message = getResources().getString(R.string.tutorial_login_5);
            gotIt = "GOT IT";
            builder.addSequenceItem(themeFab, message, gotIt);

            builder.start();
            String identifier = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String date = DateFormat.getDateTimeInstance().format(new Date());
            prefs.setLoginId(identifier);
            prefs.setLoginDate(date);
            prefs.setRunNumber(0);
            prefs.setFirstMainShown(false);
        } else {
            if (!prefs.isSelectedCountry()) {
                new ToastHelper(LoginActivity.this, getResources().getString(R.string.alert_country_remember),
                        0).show();
                // Set even though the user picked nothing, so the reminder toast appears at most
                // once.
                prefs.setSelectedCountry(true);
            }
        }
    }

    /**
     * Runtime permissions exist only from API 23 (M); on older releases install-time grants
     * suffice, so chat is allowed at once.
     */
    public void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ensureNetworkAccess();
        } else {
            chatReady = true;
        }
    }

    /**
     * Any failure to focus the field or open the keyboard is swallowed; the keyboard is only a
     * convenience after a validation error.
     */
    public void showKeyboard() {
        try {
            nickInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(nickInput, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces the requested override with the base context's full configuration, including the
     * locale applied in attachBaseContext, and keeps only the requested uiMode. Night mode
     * switches then leave the chosen language intact.
     */
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * Runs before onCreate, so the prefs field is not set yet and a local Preferences is used. On
     * the first run the device's current language is stored; the context is then wrapped in a
     * locale built from the stored code.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Preferences prefs = new Preferences(newBase);
        if (prefs.isFirstMain()) {
            Locale current = getCurrentLocale(newBase);
            prefs.setLocale(current.getLanguage());
        }
        super.attachBaseContext(LocaleUtils.wrap(newBase, new Locale(prefs.getLocale())));
    }

    /**
     * Closes any open dialog and then shows the message as a toast.
     */
    public void showError(String error) {
        dismissDialogs();
        new ToastHelper(LoginActivity.this, error, 0).show();
    }

    /**
     * PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both are
     * granted; one denial gives -1 and opens the request dialog.
     */
    public void ensureNetworkAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = checkSelfPermission(Manifest.permission.INTERNET);
            permissionCheck += checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                showInternetPermissionDialog();
            } else {
                chatReady = true;
            }
        }
    }

    /**
     * Only request 1235 (CuentaActivity, from the menu) is handled. Cancelled results and results
     * with no data are ignored, and a true chat_profile_logout extra logs out here too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == android.app.Activity.RESULT_CANCELED) {
            return;
        }
        if (data == null) {
            return;
        }
        if (requestCode == 1235) {
            if (data.getBooleanExtra("chat_profile_logout", false)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logout();
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (!exitPending) {
            new ToastHelper(LoginActivity.this, getResources().getString(R.string.login_exit),
                    0).show();
            exitPending = Boolean.TRUE;
            // The second press counts only while the toast (LENGTH_LONG) is shown.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = Boolean.FALSE;
                }
            }, 3500);
        } else {
            dismissDialogs();
            // Dialogs close first and the activity finishes 700 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 700);
        }
    }

    /**
     * Night mode and setTheme are applied before setContentView, so the inflated layout uses the
     * stored theme. Then saved values are loaded, colours applied, the ad requested, the launch
     * counted and permissions checked. The tutorial runs last because it targets the views bound
     * above.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new Preferences(this);
        darkTheme = prefs.isDarkTheme();
        chatsi = Chatsi.getInstance();

        Chatsi.setNightMode(darkTheme, this);
        setTheme(ThemeHelper.getMainThemeStyle(darkTheme));

        setContentView(R.layout.layout_login);

        mainLayout = (RelativeLayout) findViewById(R.id.main);

        nickContainer = (RelativeLayout) findViewById(R.id.nick_content);
        nickBlockedLayout = (FrameLayout) findViewById(R.id.nick_blocked);
        nickInput = (EditText) findViewById(R.id.nick);
        nickHint = (TextView) findViewById(R.id.nick_hint);

        termsCheck = (CheckBox) findViewById(R.id.check_terms);
        passwordCheck = (CheckBox) findViewById(R.id.check_pass);
        connectButton = (Button) findViewById(R.id.conectar);
        menuButton = (Button) findViewById(R.id.menu);
        logoView = (ImageView) findViewById(R.id.logo);
        closeSessionButton = (ImageButton) findViewById(R.id.close_sesion);
        themeFab = (FloatingActionButton) findViewById(R.id.change_theme);
        languageButton = (ImageButton) findViewById(R.id.lang);
        countryFlag = (ImageView) findViewById(R.id.country);

        termsCheck.setOnClickListener(termsClickListener);
        passwordCheck.setOnClickListener(passwordClickListener);
        connectButton.setOnClickListener(connectClickListener);
        themeFab.setOnClickListener(themeClickListener);
        menuButton.setOnClickListener(menuClickListener);
        countryFlag.setOnClickListener(countryClickListener);
        languageButton.setOnClickListener(languageClickListener);

        loadSavedAccount();

        // Runs after loadSavedAccount; it only styles views and does not depend on the restored
        // values.
        applyTheme();

        adView = new InterstitialAd(this);
        adView.setAdUnitId(getResources().getString(R.string.ad_mob));
        loadAd();

        countLaunch();

        checkPermissions();

        showTutorial();
    }

    @Override
    public void onDestroy() {
        dismissDialogs();
        super.onDestroy();
    }

    /**
     * Code 123 is the request made by showInternetPermissionDialog. Without both permissions the
     * activity finishes; with them chatReady is set, but the user must press connect again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 123:
                if (!hasNetworkPermission()) {
                    finish();
                    return;
                }
                chatReady = true;
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAccountView();
    }

    /**
     * Logs in with the nick and saved password. Statuses 1, 3 and 5 count as success and carry the
     * photo value; 2, 4 and 6 each show a message and stop. Any other value, including 0 for no
     * response or unreadable JSON, still goes on to connectToChat without saving the login.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoginTask extends AsyncTask<String, Void, Integer> {
        String nick, password, photo;
        int status = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {

            this.nick = params[0];
            this.password = params[1];

            HttpClient httpClient = new HttpClient();

            HashMap<String, String> datosPost = new HashMap<>();
            datosPost.put("nombre", nick);
            datosPost.put("clave", password);

            String response = httpClient.post("https://www.profiles.example/app/cuenta.php", datosPost);

            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    status = json.getInt("STATUS");
                    if (status == 1 || status == 3 || status == 5) {
                        // optString returns an empty string when FOTO is missing, so
                        // onLoginSuccess never gets a null photo from here.
                        this.photo = json.optString("FOTO");
                    }
                } catch (JSONException e) {
                    status = 0;
                }
            } else {
                status = 0;
            }

            return status;
        }

        /**
         * onPostExecute already runs on the main thread, so each runOnUiThread call here runs its
         * runnable at once.
         */
        @Override
        protected void onPostExecute(Integer status) {
            if (status == 1 || status == 3 || status == 5) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLoginSuccess(nick, password, photo);
                    }
                });
            } else if (status == 2) {
                dismissDialogs();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessage(getResources().getString(R.string.apache_account_response2));
                    }
                });
            } else if (status == 4) {
                dismissDialogs();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessage(getResources().getString(R.string.apache_account_response4));
                    }
                });
            } else if (status == 6) {
                dismissDialogs();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessage(getResources().getString(R.string.apache_account_response6));
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectToChat();
                    }
                });
            }
        }
    }

    /**
     * Checks a password typed in the dialog without connecting. Success stores nick and password
     * and enables auth, which locks the nick field via updateAccountView. Statuses 2 and 6 and
     * unknown results keep the nick but clear the password; status 4 clears both. Every failure
     * unchecks passwordCheck and disables auth.
     */
    @SuppressLint("StaticFieldLeak")
    private class PasswordCheckTask extends AsyncTask<String, Void, Integer> {
        String nick, password;
        int status = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {

            this.nick = params[0];
            this.password = params[1];

            HttpClient httpClient = new HttpClient();

            HashMap<String, String> datosPost = new HashMap<>();
            datosPost.put("nombre", nick);
            datosPost.put("clave", password);

            String response = httpClient.post("https://www.profiles.example/app/cuenta.php", datosPost);

            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    status = json.getInt("STATUS");
                } catch (JSONException e) {
                    status = 0;
                }
            } else {
                status = 0;
            }

            return status;
        }

        /**
         * Failures do not call updateAccountView; onResume does that the next time the activity
         * resumes.
         */
        @Override
        protected void onPostExecute(final Integer status) {

            if (status == 1 || status == 3 || status == 5) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new ToastHelper(LoginActivity.this, getResources().getString(R.string.login_success),
                                1).show();
                        prefs.setMyNick(nick);
                        prefs.setMyPass(password);
                        prefs.setAuthEnabled(true);
                        passwordCheck.setChecked(true);
                        updateAccountView();
                    }
                });
            } else if (status == 2) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new ToastHelper(LoginActivity.this,
                                getResources().getString(R.string.apache_account_response2),
                                2).show();
                        prefs.setMyNick(nick);
                        prefs.setMyPass("");
                        prefs.setAuthEnabled(false);
                        passwordCheck.setChecked(false);
                    }
                });
            } else if (status == 4) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new ToastHelper(LoginActivity.this,
                                getResources().getString(R.string.apache_account_response4),
                                2).show();
                        prefs.setMyNick("");
                        prefs.setMyPass("");
                        prefs.setAuthEnabled(false);
                        passwordCheck.setChecked(false);
                    }
                });
            } else if (status == 6) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new ToastHelper(LoginActivity.this,
                                getResources().getString(R.string.apache_account_response6),
                                2).show();
                        prefs.setMyNick(nick);
                        prefs.setMyPass("");
                        prefs.setAuthEnabled(false);
                        passwordCheck.setChecked(false);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new ToastHelper(LoginActivity.this,
                                getResources().getString(R.string.alert_error_ocurred),
                                2).show();
                        prefs.setMyNick(nick);
                        prefs.setMyPass("");
                        prefs.setAuthEnabled(false);
                        passwordCheck.setChecked(false);
                    }
                });
            }

        }
    }

    /**
     * Asks the server whether the lowercased nick is registered. Status 1 stops with a message,
     * leaving the nick unsaved and the password cleared. Any other status, including 0 for a
     * failed request, stores the nick with no password and connects as a guest.
     */
    @SuppressLint("StaticFieldLeak")
    private class CheckNickTask extends AsyncTask<String, Void, Integer> {
        String nick;
        int status = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {

            this.nick = params[0];

            HttpClient httpClient = new HttpClient();
            HashMap<String, String> datosPost = new HashMap<>();
            datosPost.put("nombre", nick.toLowerCase());

            String response = httpClient.post("https://www.profiles.example/app/check.php", datosPost);

            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    status = json.getInt("STATUS");
                } catch (JSONException e) {
                    status = 0;
                }
            } else {
                status = 0;
            }

            return status;
        }

        @Override
        protected void onPostExecute(final Integer status) {

            // The loading dialog is closed explicitly here; on the connect path it stays until
            // connectToChat's delayed runnable closes it.
            if (status == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialogs();
                        prefs.setAuthEnabled(false);
                        prefs.setMyTerms(termsCheck.isChecked());
                        prefs.setMyPass("");
                        showMessage(getResources().getString(R.string.login_nick_registered));
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        prefs.setAuthEnabled(false);
                        prefs.setMyTerms(termsCheck.isChecked());
                        prefs.setMyNick(nick);
                        prefs.setMyPass("");
                        connectToChat();
                    }
                });
            }

        }
    }

}
