/*
 * Hosts the account screens: it reads an account and flags from the starting intent, picks the
 * first screen from the saved login state and the account's status, and sets up a Google sign-in
 * client and result launcher. Back presses and the in-dialog back button go through navigateBack,
 * which decides from the navigator's current screen name whether to switch screens, report a login
 * result or close. The preferences store, the account, the views and the dialog fields are shared
 * state that onCreate fills before any of the other methods can use them.
 */
package es.dradato.account;

import D1.f_2;

import E1.p_2;

import L0.b_2;

import accountui.AccountHost;
import accountui.AccountResultHandler;
import accountui.SignInResultCallback;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.internal.ads.Ac;
import com.google.android.gms.internal.ads.md;
import com.google.android.material.button.MaterialButton;

import e0.D_2;

import es.dradato.Chatsi;

import h.i;
import h.k_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import model.AccountInfo;

import storage.PrefsStore;

import util.ThemeUtils;

import widget.MessageBar;

import z1.a_2;

@SuppressLint("InflateParams, SetTextI18n")
public class AccountActivity extends k_2 implements AccountHost {
    
    /**
     * Read once in onCreate from the preferences; it picks one of the two themes before the layout
     * is inflated.
     */
    public boolean isDarkMode;
    public PrefsStore prefs;
    
    /**
     * Self-reference set in onCreate and used as the Context for message bars, the inflater and
     * theme tinting.
     */
    public AccountActivity activity;
    public RelativeLayout rootLayout;
    public AppCompatTextView titleText;
    public MaterialButton actionButton;
    public FrameLayout contentContainer;
    
    public AppCompatTextView loadingText;
    public ProgressBar progressBar;
    public FrameLayout loadingContainer;
    
    /**
     * dismissDialogs closes all of these together; in this class only showPhotoDialog assigns one
     * of them.
     */
    public g2.e_2 progressDialog;
    public g2.e_2 errorDialog;
    public i banDialog, confirmDialog;
    public i logoutDialog, deleteDialog, exitDialog, photoDialog;
    
    /**
     * navigateBack reads its field u as the name of the screen currently shown.
     */
    public md fragmentNavigator;
    public AccountResultHandler resultHandler;
    public a_2 signInClient;
    public e.g_2 signInLauncher;
    
    public final PrefsStore authSession = new PrefsStore(this, new D_2(3));
    
    public AccountInfo account;
    public boolean isValidation, wasHandled;
    
    public String pendingFragment = "";
    
    // CONSTANTS
    public static final int INITIAL_VALUE = 0;
    
    /**
     * Copies the base context's whole configuration into the override but restores the override's
     * own uiMode, so only the UI mode differs from the base resources; for example, an override
     * asking for night mode over a base with a Spanish locale ends up Spanish and in night mode.
     */
    @Override
    public final void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // A null override is passed to the superclass unchanged.
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }
    
    /**
     * The application context supplies the preference key and its default, both string resources,
     * because the activity's own resources are not ready before super.attachBaseContext runs.
     */
    @Override()
    public final void attachBaseContext(Context newBase) {
        // Get the default preferences
        SharedPreferences configuration = PreferenceManager.getDefaultSharedPreferences(newBase);
        // Get the context to retrieve the internationalized string
        Context context = newBase.getApplicationContext();
        // Change language
        // (The language code is read from the preferences, with a default from the resources)
        super.attachBaseContext(Ac.a(newBase, new Locale(configuration.getString(context.getString(2131951962), context.getString(2131951832)))));
    }
    
    /**
     * Any exception from navigateBack closes the activity instead of propagating; when
     * navigateBack keeps the screen open, for example a new account on the edit screen, the back
     * press is consumed.
     */
    @Override()
    public final void onBackPressed() {
        try {
            navigateBack();
        } catch (Exception e) {
            finish();   // Finish a tiempo
        }
        // The superclass handler runs only once navigateBack has closed the activity.
        if (isFinishing()) super.onBackPressed();
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this;  // Referencia a la clase
        
        // Tema de status bar
        prefs = new PrefsStore(this);
        isDarkMode = prefs.isDarkTheme();
        Chatsi.applyTheme(this, isDarkMode);
        setTheme(isDarkMode ? 2132017167 : 2132017166);
        
        setContentView(2131558428);
        
        // Referenciar vistas
        rootLayout = findViewById(2131362112);
        titleText = findViewById(2131362461);
        actionButton =  findViewById(2131362456);
        contentContainer =  findViewById(2131362040);
        loadingContainer = findViewById(2131362296);
        loadingText =  findViewById(2131362298);
        progressBar =  findViewById(2131362294);
        
        // Created only after contentContainer has been looked up, since the container is passed
        // in.
        fragmentNavigator = new md(this, contentContainer);  // Cargador de fragmentos
        
        actionButton.setOnClickListener(v -> navigateBack());  // Botón back
        
        if (getIntent() != null) {
            // Stays null when the extra is absent, which the login branch below turns into an
            // immediate finish.
            account = getIntent().getParcelableExtra("my.account");
            getIntent().getBooleanExtra("account.chat", false);
            isValidation = getIntent().getBooleanExtra("account.validation", false);
        }
        
        // Mostrar Fragmento inicial
        if (prefs.isLoggedIn()) {
            if (account != null) {  // Con referencia valida del usuario
                if (account.status == null) {
                    // A null status, like an unknown one below, shows the loading overlay and an
                    // error bar instead of a screen.
                    showLoadingAndFinish();
                    new MessageBar(activity, rootLayout, "Error 0", 2131099710, 0);
                } else if (account.status.equalsIgnoreCase("ban")) {
                    showLoadingAndFinish();
                    new MessageBar(activity, rootLayout, getResources().getString(2131951665), 2131099710, 0);
                } else if (account.status.equalsIgnoreCase("new")) { // mostrar datos editables
                    showFragment("EDIT_FRAGMENT");
                } else if (account.status.equalsIgnoreCase("usuario")) { // mostrar datos
                    showFragment("ACCOUNT_FRAGMENT");
                } else {
                    showLoadingAndFinish();
                    new MessageBar(activity, rootLayout, "Error 0", 2131099710, 0);
                }
            } else {  // Sin ninguna referencia a la cuenta
                // finish is called right away here, while showLoadingAndFinish has already posted
                // its delayed task.
                showLoadingAndFinish();
                finish();
            }
        } else if (isValidation) {
            showFragment("VALIDATE_FRAGMENT");
        } else {
            showFragment("LOGIN_FRAGMENT");
        }
        
        if (ThemeUtils.shouldOverrideTransition()) overridePendingTransition(2130771968, 2130772016);  // Animación
        ThemeUtils.tintButton(activity, actionButton, prefs.isDarkTheme());
        
        // Opciones de inicio de sesión de Google a partir de las opciones por defecto
        GoogleSignInOptions opciones = GoogleSignInOptions.B;
        new HashSet<>();
        new HashMap<>();
        F1.D_2.h(opciones);
        ArrayList scopes = opciones.s;
        HashSet hashSet = new HashSet<>(scopes);
        boolean multiline = opciones.u;
        String serverClientId = opciones.x;
        Account account = opciones.t;
        String extraValue = opciones.y;
        HashMap extrasMap = GoogleSignInOptions.g(opciones.z);
        String trailingValue = opciones.A;
        hashSet.add(GoogleSignInOptions.C);
        if (hashSet.contains(GoogleSignInOptions.F)) {
            Scope scope = GoogleSignInOptions.E;
            if (hashSet.contains(scope)) {
                hashSet.remove(scope);
            }
        }
        // After C is added the set is never empty, so this condition holds whenever multiline is
        // true.
        if (multiline && (account == null || !hashSet.isEmpty())) {
            hashSet.add(GoogleSignInOptions.D);
        }
        ArrayList scopeList = new ArrayList<>(hashSet);
        boolean v = opciones.v;
        boolean w = opciones.w;
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions(3, scopeList, account, multiline, v, w, serverClientId, extraValue, extrasMap, trailingValue);
        B2.e_2 apiMapper = new B2.e_2(2);
        Looper mainLooper = getMainLooper();
        F1.D_2.i(mainLooper, "Looper must not be null.");
        f_2 settings = new f_2(apiMapper, mainLooper);
        c0.a_2 api = y1.a_2.a;
        // The activity is passed twice, once as the context and once more in the second slot.
        signInClient = new a_2(this, this, api, googleSignInOptions, settings);
        
        // Registrar el resultado del inicio de sesión
        signInLauncher = (e.g_2) k(new SignInResultCallback(this, 0), new D_2(1));
    }
    
    /**
     * Example: on "EDIT_FRAGMENT" with status "new" the user stays and sees a message; with any
     * other status the account screen is shown; from "ACCOUNT_FRAGMENT" while logged in, RESULT_OK
     * with "account.login" set to true is returned before closing.
     */
    public final void navigateBack() {
        if (((String) fragmentNavigator.u).equalsIgnoreCase("EDIT_FRAGMENT")) {
            if (account.status.equalsIgnoreCase("new"))
                new MessageBar(activity, rootLayout, getResources().getString(2131951661), 2131099710, 0);
            else
                showFragment("ACCOUNT_FRAGMENT");
        } else if (((String) fragmentNavigator.u).equalsIgnoreCase("ACCOUNT_FRAGMENT")) {
            if (prefs.isLoggedIn()) {    // Agregar nueva cuenta
                Intent data = new Intent();
                data.putExtra("account.login", true);
                setResult(RESULT_OK, data);
            }
            // Called before finish on both closing paths, whatever the login state.
            signInClient.d(); // Cerrar Sesión de Google
            finish();
            if (ThemeUtils.shouldOverrideTransition()) {
                overridePendingTransition(2130772016, 2130771969);
            }
        } else {
            signInClient.d(); // Cerrar Sesión de Google
            finish();
            if (ThemeUtils.shouldOverrideTransition()) {
                overridePendingTransition(2130772016, 2130771969);
            }
        }
    }
    
    /**
     * Each dialog is null-checked because it exists only once it has been created; the order of
     * dismissal has no effect.
     */
    public final void dismissDialogs() {
        
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        
        if (banDialog != null && banDialog.isShowing()) {
            banDialog.dismiss();
        }
        
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        
        if (logoutDialog != null && logoutDialog.isShowing()) {
            logoutDialog.dismiss();
        }
        
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
        
        if (photoDialog != null && photoDialog.isShowing()) {
            photoDialog.dismiss();
        }
        
    }
    
    /**
     * The overlay is shown without its text, and the task is posted on the calling thread's looper
     * to run 1500 ms later.
     */
    public final void showLoadingAndFinish() {
        setLoadingVisible(true, false);
        new Handler().postDelayed(new p_2(this, 26), 1500);
    }
    
    /**
     * Dismissing the others first keeps at most one of the dialog fields visible; the view counter
     * goes from its stored value, say 2, to 3 under a string-resource key, written asynchronously
     * by apply.
     */
    public final void showPhotoDialog() {
        // Close other dialogs if they where visble
        dismissDialogs();
        // increase the counter of views of the dialog
        int views = prefs.getDialogViewCount() ;
        views++;
        ((SharedPreferences) prefs.preferences).edit().putInt(((Context) prefs.context).getString(2131951973), views).apply();
        
        // Inflate the content of the dialog
        View dialogView = LayoutInflater.from(activity).inflate(2131558478, null);
        AppCompatImageView imageView = dialogView.findViewById(2131362333);
        // Set the colors acoording the theme
        ThemeUtils.tintDrawable(activity, imageView.getDrawable(), prefs.isDarkTheme());
        
        // This button runs navigateBack directly and does not dismiss the dialog itself.
        dialogView.findViewById(2131361807).setOnClickListener(v -> navigateBack());  // Volver
        
        // Cargar vista en el diálogo
        b_2 builder = new b_2(activity, 2132017608);
        ((h.f_2)builder.s).p = dialogView;
        ((h.f_2)builder.s).k = false;
        photoDialog = builder.g();
        photoDialog.show();
        // Dim amount 0 together with clearing flag 2 (FLAG_DIM_BEHIND) leaves the screen behind
        // undimmed, and the window takes rootLayout's current size, which is 0 by 0 if the layout
        // has not been measured yet.
        if (photoDialog.getWindow() != null) {   // Disminuir el bacground de la alerta
            photoDialog.getWindow().setDimAmount(0.0F);
            photoDialog.getWindow().clearFlags(2);
            photoDialog.getWindow().setLayout(rootLayout.getWidth(), rootLayout.getHeight()); // Aumentar tamaño del modal
        }
    }
    
    /**
     * Does nothing when rootLayout is null, and any exception from the input manager is ignored.
     */
    public final void hideKeyboard() {
        try {
            if (rootLayout != null) {
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                if (inputManager != null)
                    inputManager.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
            }
        } catch (Exception ignored) {}
    }
    
    /**
     * Showing with textViewVisible false leaves loadingText as it was; hiding resets the progress
     * bar to indeterminate with progress 0 so the next display starts from a clean state.
     */
    public final void setLoadingVisible(boolean visible, boolean textViewVisible) {
        if (visible) {
            loadingContainer.setVisibility(View.VISIBLE);
            if (textViewVisible) {
                loadingText.setVisibility(View.VISIBLE);
            }
        } else {
            loadingContainer.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
            progressBar.setIndeterminate(true);
            progressBar.setProgress(INITIAL_VALUE);
        }
    }
    
    /**
     * runOnUiThread runs the task at once when called on the UI thread and queues it otherwise, so
     * callers on any thread can switch screens.
     */
    public final void showFragment(final String type) {
        runOnUiThread(new a1.a_2(this, 14, type));
    }
    
}
