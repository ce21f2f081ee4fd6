/*
 * Runs the login screen. attachBaseContext runs first and fixes the locale from a launch counter
 * kept in shared preferences. onCreate then picks night mode and theme, binds the views, and
 * restores the saved nickname, avatar colour and registered account. It uses the same counter to
 * decide which one-time alerts or prompts to show, and starts the ads SDK. Listeners, dialogs and
 * delayed runnables are handed this activity plus a mode number. The public methods share the view
 * fields, the PrefsStore and five tracked dialog fields that dismissDialogs closes. Login goes
 * through loginOrOpenAccount to a LoginRequest or the account screen, and finishLogin stores
 * identifiers and checks network permissions before a delayed step.
 */
package es.dradato.login;

import adinit.InitCompleteListener;

import adapters.ColorAdapter;

import adsupport.AppOpenLoadCallback;

import alerts.AlertDialogBuilder;
import alerts.SecondaryButtonClickListener;

import android.Manifest;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b1.f_2;

import b3.c_2;

import callbacks.AlertDismissCallback;

import com.google.android.gms.internal.ads.Ac;
import com.google.android.gms.internal.ads.C7;
import com.google.android.gms.internal.ads.H7;
import com.google.android.gms.internal.ads.Na;
import com.google.android.gms.internal.ads.PF;
import com.google.android.gms.internal.ads.Xl;
import com.google.android.gms.internal.ads.i8;
import com.google.android.gms.internal.measurement.f1_2;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import e0.D_2;

import es.dradato.Chatsi;
import es.dradato.account.AccountActivity;

import g2.e_2;

import h.i;
import h.k_2;

import h1.C0_2;
import h1.D0_2;
import h1.r_2;

import handlers.AlertButtonHandler;
import handlers.AlertCloseHandler;
import handlers.TaskRunner;

import helpers.ActionClickListener;
import helpers.ColorPickListener;
import helpers.DelayedRunnable;
import helpers.DialogActionListener;
import helpers.DialogButtonListener;
import helpers.PermissionDialogListener;
import helpers.PrefsStore;

import identity.DeviceIdentity;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import m1.a_2;

import models.AccountInfo;
import models.ColorItem;

import notices.MessageBar;

import notify.ChannelRegistry;

import permissions.PermissionHelper;

import prompts.NotificationPromptCallback;

import requests.LoginRequest;

import results.AccountResultCallback;

import tasks.BackgroundTaskCallback;

import utils.ColorPalette;
import utils.UiUtils;

public class LoginActivity extends k_2 {

    public static final int DEFAULT_MODE;
    /**
     * Chosen in onCreate: the system night setting on the first launch, otherwise the value stored
     * in PrefsStore. It selects the theme, the colour palette and the language button label.
     */
    public boolean nightMode;
    /**
     * Set by the first back press so the second one leaves. It is boxed, so the unboxing in
     * onBackPressed needs it to stay non-null.
     */
    public Boolean hasExitWarning = false;

    /**
     * Tracked so dismissDialogs can close whichever one is showing. Each field is null until
     * assigned.
     */
    public i dialogTerms, dialogLogout, dialogPermission;
    public i dialogColors;
    /**
     * Holds the prompt built in onCreate at launch counts 10, 20, 30, 35, 40, 45 and 50.
     * dismissDialogs also closes it.
     */
    public e_2 dialogLoading;

    public RelativeLayout rootLayout;
    public MaterialButton loginButton, registerButton, languageButton;
    public AppCompatImageView colorPickerButton, clearButton;
    public AppCompatTextView greetingText;
    public TextInputLayout passwordLayout;
    public EditText accountInput;
    public FrameLayout overlayLayout, loadingLayout;

    public PrefsStore prefsStore;
    public Chatsi chatsi;
    public a_2 permissionHelper;
    /**
     * Same object as this, but assigned only in onCreate. openValidation and the other helpers
     * that read it must not run before then.
     */
    public LoginActivity context;

    /**
     * The four button listeners are built in the constructor, each with this activity and its own
     * mode number (8, 9, 0, 1). onCreate attaches them to the buttons.
     */
    public final ActionClickListener registerClickListener;

    public final ActionClickListener loginClickListener;

    public final ActionClickListener languageClickListener;

    public final ActionClickListener colorClickListener;

    /**
     * Used as an activity launcher, not as preferences: openAccount casts its primary to launch
     * the intent and stores the result callback in secondary.
     */
    public final PrefsStore accountLauncher;

    static {
        DEFAULT_MODE = 0;
    }

    /**
     * Runs before onCreate, so the launcher and the listeners already exist when the views are
     * bound.
     */
    public LoginActivity() {
        D_2 contract = new D_2(3);
        accountLauncher = new PrefsStore(this, contract);
        registerClickListener = new ActionClickListener(this, 8);
        loginClickListener = new ActionClickListener(this, 9);
        languageClickListener = new ActionClickListener(this, 0);
        colorClickListener = new ActionClickListener(this, 1);
    }

    /**
     * Static helper that opens AccountActivity with the validation flag. It reads
     * activity.context, so it only works after that activity's onCreate.
     */
    public static void openValidation(LoginActivity activity) {
        Intent intent = new Intent(activity.context, AccountActivity.class);
        intent.putExtra("account.validation", true);
        activity.startActivity(intent);
    }

    /**
     * Shows the loading overlay, then runs DelayedRunnable mode 0 after 1.5 s. The no-argument
     * Handler binds to the calling thread's Looper, so this must be called on a Looper thread such
     * as the main one.
     */
    public static void startLoading(LoginActivity activity) {
        activity.setLoadingVisible(true);
        new Handler().postDelayed(new DelayedRunnable(activity, 0), 1500L);
    }

    @Override
    public final void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Keeps only uiMode from the requested override. Every other setting, locale included, is
        // replaced by the base context's current resource configuration.
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        // Must come first, because the code below reads context instead of this.
        context = this;

        prefsStore = new PrefsStore(this);
        nightMode = prefsStore.isNightMode();
        chatsi = Chatsi.getInstance();

        // PrefsStore exposes its SharedPreferences and Context through untyped fields, hence the
        // casts. Each key and default value is read from a string resource.
        SharedPreferences prefs = (SharedPreferences) prefsStore.primary;
        Context prefsContext = (Context) prefsStore.secondary;

        // On the first launch the night mode follows the system setting
        if (prefs.getInt(prefsContext.getString(2131951980), Integer.parseInt(prefsContext.getString(2131951850))) == 0) {
            if (((UiModeManager) getSystemService(Context.UI_MODE_SERVICE)).getNightMode() == UiModeManager.MODE_NIGHT_YES) {
                nightMode = true;
                prefsStore.setNightMode(true);
            } else {
                nightMode = false;
                prefsStore.setNightMode(false);
            }
        }

        // The theme has to be set before super.onCreate and setContentView, or the inflated layout
        // would not use it.
        Chatsi.applyNightMode(this, nightMode);
        setTheme(nightMode ? 2132017167 : 2132017166);

        super.onCreate(savedInstanceState);
        setContentView(2131558430);

        rootLayout = findViewById(2131362112);

        overlayLayout = findViewById(2131362207);
        passwordLayout = findViewById(2131362210);
        accountInput = findViewById(2131362206);
        loginButton = findViewById(2131361946);
        greetingText = findViewById(2131362105);
        registerButton = findViewById(2131361897);
        colorPickerButton = findViewById(2131362208);
        clearButton = findViewById(2131361940);

        languageButton = findViewById(2131361912);
        loadingLayout = findViewById(2131362296);

        loginButton.setOnClickListener(loginClickListener);
        languageButton.setOnClickListener(languageClickListener);
        colorPickerButton.setOnClickListener(colorClickListener);
        registerButton.setOnClickListener(registerClickListener);

        // Shows the terms dialog until the stored flag is true. Its default is a string resource
        // parsed as a boolean.
        if (!prefs.getBoolean(prefsContext.getString(2131951971), Boolean.parseBoolean(prefsContext.getString(2131951841)))) showTermsDialog();

        String account = prefsStore.getNickname();
        if (!account.isEmpty()) {
            accountInput.setText(account);
            // Moves the cursor to the end so typing continues after the restored nickname.
            if (accountInput.getText() != null) accountInput.setSelection(accountInput.getText().length());
        }

        String avatarColor = prefsStore.getColor();
        // Re-applies the stored colour name: the picker icon is tinted and the same name is
        // written back.
        if (!avatarColor.isEmpty()) saveAvatarColor(avatarColor);

        if (prefsStore.isRegistered()) restoreLastAccount();

        // The language button label depends on the night mode chosen above.
        languageButton.setText(nightMode ? getResources().getString(2131952308) : getResources().getString(2131952307));

        UiUtils.tintDrawable(context, clearButton.getDrawable(), prefsStore.isNightMode());
        UiUtils.styleInputLayout(context, passwordLayout, prefsStore.isNightMode());

        c_2 provider = new c_2(11);
        f_2 clientConfig = new f_2(provider);

        a_2.a(context, getResources().getString(2131951669), clientConfig, new AppOpenLoadCallback(this, 1));

        // Number of launches so far
        int dialog = prefs.getInt(prefsContext.getString(2131951980), Integer.parseInt(prefsContext.getString(2131951850)));

        // Both reads happen before the increment below, so they see the same count: 0 on the first
        // launch, 1 on the second, and so on.
        if (dialog == 0) {
            AlertDialogBuilder welcomeAlert = new AlertDialogBuilder(context, rootLayout);
            welcomeAlert.animationDuration = 500;
            welcomeAlert.setTitle(getResources().getString(2131951941));
            welcomeAlert.setIcon(2131230989);
            welcomeAlert.setMessage(getResources().getString(2131951940));
            welcomeAlert.setPrimaryButton(getResources().getString(2131951670), new AlertButtonHandler(welcomeAlert, 3));
            welcomeAlert.dismissListener = new AlertDismissCallback(this, 27);
            welcomeAlert.show();
            // Records ANDROID_ID and the first-launch time, formatted in the default locale. Both
            // are written only when the count is 0.
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String installDate = DateFormat.getDateTimeInstance().format(new Date());
            prefs.edit().putString(prefsContext.getString(2131951964), androidId).apply();
            prefs.edit().putString(prefsContext.getString(2131951963), installDate).apply();
            LoginActivity activity = context;
            BackgroundTaskCallback taskCallback = new BackgroundTaskCallback(this, 28);
            // Runs TaskRunner mode 26 on a new thread, off the UI thread, with
            // BackgroundTaskCallback mode 28.
            new Thread(new TaskRunner(26, activity, taskCallback, false)).start();
            // Two notification channels are registered on the first launch only.
            ChannelRegistry.register(context, context.getResources().getString(2131951701));
            ChannelRegistry.register(context, context.getResources().getString(2131951702));
        } else if (dialog == 1) {
            checkNotificationPermission();
        } else if (dialog == 2 && !prefsStore.isRegistered()) {
            AlertDialogBuilder accountAlert = new AlertDialogBuilder(context, rootLayout);
            accountAlert.animationDuration = 500;
            accountAlert.setTitle(getResources().getString(2131951937));
            accountAlert.setIcon(2131230962);
            accountAlert.setMessage(getResources().getString(2131951936));
            accountAlert.setPrimaryButton(getResources().getString(2131951670), new AlertCloseHandler(accountAlert, 1));
            accountAlert.show();
        }

        // Adds one to the value read above, so each onCreate raises the count by exactly one. For
        // example, a count of 0 is stored as 1.
        prefs.edit().putInt(prefsContext.getString(2131951980), dialog + 1).apply();

        // While its flag stays false, counts 10, 20, 30, 35, 40, 45 and 50 (the 11th, 21st and
        // later launches) show the prompt. Tracked dialogs are dismissed first, and the prompt is
        // made non-cancelable.
        if (!prefs.getBoolean(prefsContext.getString(2131951975), Boolean.parseBoolean(prefsContext.getString(2131951845)))
                && (dialog == 10 || dialog == 20 || dialog == 30 || dialog == 35 || dialog == 40 || dialog == 45 || dialog == 50)) {
            checkNotificationPermission();
            dismissDialogs();
            View view = LayoutInflater.from(context).inflate(2131558474, null);
            // The prompt's two buttons use listener modes 4 and 5.
            view.findViewById(2131361896).setOnClickListener(new ActionClickListener(this, 4));
            view.findViewById(2131361899).setOnClickListener(new ActionClickListener(this, 5));
            dialogLoading = new e_2(context);
            dialogLoading.setContentView(view);
            dialogLoading.setCancelable(false);
            dialogLoading.show();
        }

        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Hours 0–5 and 19–23 share the first greeting, 6–11 get the second and 12–18 the third.
        // So 18:59 gives the third, and 19:00 wraps back to the first.
        if (hour < 6) greetingText.setText(getResources().getString(2131951914));
        else if (hour < 12) greetingText.setText(getResources().getString(2131951915));
        else if (hour <= 18) greetingText.setText(getResources().getString(2131951913));
        else if (hour > 18) greetingText.setText(getResources().getString(2131951914));

        // Initializes the ads SDK once; later callers only queue their listener
        InitCompleteListener initListener = new InitCompleteListener();
        D0_2 settingManager = D0_2.e();
        LoginActivity activity = context;
        initialize:
        {
            // Under the first lock, only the call that finds neither c nor d set marks c and goes
            // on to the setup below. If d is already set, d() runs and the listener is not queued.
            synchronized (settingManager.a) {
                if (settingManager.c) {
                    settingManager.b.add(initListener);
                    break initialize;
                }
                if (settingManager.d) {
                    settingManager.d();
                    break initialize;
                }
                settingManager.c = true;
                settingManager.b.add(initListener);
            }
            if (activity == null) {
                throw new IllegalArgumentException("Context cannot be null.");
            }
            synchronized (settingManager.e) {
                // A RemoteException here is only logged, so startup still continues to the thread
                // choice below.
                try {
                    settingManager.c(activity);
                    settingManager.f.D2(new Xl(settingManager, 1));
                    settingManager.f.C0(new Na());
                } catch (RemoteException e) {
                    l1.j_2.j("MobileAdsSettingManager initialization failed", e);
                }
                H7.a(activity);
                // The rest runs on executor a when flag i8.a and H7.Ka are both on. Failing that,
                // it runs on executor b when i8.b and H7.Ka are both on. Otherwise it runs on the
                // calling thread.
                dispatch:
                {
                    if ((Boolean) i8.a.s()) {
                        C7 flag = H7.Ka;
                        if ((Boolean) r_2.d.c.a(flag)) {
                            l1.j_2.d("Initializing on bg thread");
                            l1.c_2.a.execute(new C0_2(settingManager, activity, 0));
                            break dispatch;
                        }
                    }
                    if ((Boolean) i8.b.s()) {
                        C7 flag = H7.Ka;
                        if ((Boolean) r_2.d.c.a(flag)) {
                            l1.c_2.b.execute(new C0_2(settingManager, activity, 1));
                        } else {
                            l1.j_2.d("Initializing on calling thread");
                            settingManager.b(activity);
                        }
                    } else {
                        l1.j_2.d("Initializing on calling thread");
                        settingManager.b(activity);
                    }
                }
            }
        }

        // Set by whoever started this screen to say an account is required. It shows an alert with
        // a close button and a create action.
        if (getIntent().getBooleanExtra("account.needed", false)) {
            AlertDialogBuilder neededAlert = new AlertDialogBuilder(context, rootLayout);
            neededAlert.animationDuration = 500;
            neededAlert.setIcon(2131230962);
            neededAlert.setMessage(getResources().getString(2131951921));
            neededAlert.setPrimaryButton(getResources().getString(2131951743), new AlertButtonHandler(neededAlert, 4));
            String createLabel = getResources().getString(2131951643);
            DialogActionListener createAction = new DialogActionListener(this, neededAlert, 1);
            // The secondary button is set up through its view: made visible, labelled and wired to
            // DialogActionListener mode 1.
            neededAlert.secondaryButton.setVisibility(View.VISIBLE);
            neededAlert.secondaryButton.setText(createLabel);
            neededAlert.secondaryButton.setOnClickListener(new SecondaryButtonClickListener(createAction, 0));
            neededAlert.show();
        }
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        // Runs before onCreate, so prefsStore is still null; the default preferences are read
        // directly. On the first launch the counter is still 0 here, because onCreate increments
        // it later.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(newBase);
        Context appContext = newBase.getApplicationContext();
        int mode = prefs.getInt(appContext.getString(2131951980), Integer.parseInt(appContext.getString(2131951850)));
        // On the first launch the language follows the system locale
        if (mode == 0) {
            String newLang;
            // On API 24 and up the language comes from the locale list, on older versions from the
            // single locale field.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) newLang = PF.n(newBase.getResources().getConfiguration().getLocales()).getLanguage();
            else newLang = newBase.getResources().getConfiguration().locale.getLanguage();

            prefs.edit().putString(appContext.getString(2131951962), newLang).apply();
        }

        // Falls back to a language code from a string resource when nothing is stored. The code
        // becomes a Locale that wraps the base context.
        String lang = prefs.getString(appContext.getString(2131951962), appContext.getString(2131951832));
        super.attachBaseContext(Ac.a(newBase, new Locale(lang)));
    }

    @Override
    public final void onDestroy() {
        // Dismissing here keeps a showing dialog from outliving this activity's window.
        dismissDialogs();
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        // First press: a message bar appears and the flag is set. Next press: tracked dialogs are
        // closed and DelayedRunnable mode 5 runs 700 ms later.
        if (!hasExitWarning) {
            new MessageBar(context, rootLayout, getResources().getString(2131952011), -1, 0);
            hasExitWarning = true;
        } else {
            dismissDialogs();
            new Handler().postDelayed(new DelayedRunnable(this, 5), 700L);
        }
    }

    public final void showTermsDialog() {
        // Any other tracked dialog is closed so the terms dialog is the only one open.
        dismissDialogs();
        View view = LayoutInflater.from(context).inflate(2131558482, null);
        AppCompatTextView terms = view.findViewById(2131362430);
        MaterialButton no = view.findViewById(2131362426);
        MaterialButton yes = view.findViewById(2131362427);
        String text = getResources().getString(2131952305);
        // LinkMovementMethod makes the links in the HTML text clickable. The HTML is parsed by
        // PF.i on API 24 and up, by Html.fromHtml before that.
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) terms.setText(PF.i(text.trim()));
        else terms.setText(Html.fromHtml(text.trim()));
        // Button modes 6 and 7 handle the two answers.
        no.setOnClickListener(new ActionClickListener(this, 6));
        yes.setOnClickListener(new ActionClickListener(this, 7));
        n2.b_2 builder = new n2.b_2(context);
        h.f_2 params = (h.f_2) builder.s;
        params.p = view;
        params.k = false;
        builder.t = UiUtils.dialogBackground(context, nightMode);
        dialogTerms = builder.g();
        dialogTerms.show();
    }

    public final void loginOrOpenAccount() {
        // A registered user is logged in again with the stored nickname and password. Anyone else
        // goes to the account screen with no extras.
        if (prefsStore.isRegistered()) {
            LoginRequest suggestionRequest = new LoginRequest();
            // The callback is attached before send so the response has somewhere to go.
            suggestionRequest.callback = new f1_2(this, 28, suggestionRequest);
            suggestionRequest.send(prefsStore.getNickname(), prefsStore.getPassword());
        } else {
            openAccount(null);
        }
    }

    public final void openAccount(AccountInfo myAccount) {
        Intent accountIntent = new Intent(context, AccountActivity.class);
        // Extras are added only for a known account; with null the account screen opens bare.
        if (myAccount != null) {
            accountIntent.putExtra("my.account", myAccount);
            accountIntent.putExtra("account.chat", false);
        }

        AccountResultCallback callback =
                new AccountResultCallback(this, 5);

        // The result callback is stored before the launch so it is in place when a result comes
        // back.
        accountLauncher.secondary = callback;
        ((h4.l_2) accountLauncher.primary).z(accountIntent);
    }

    public final void saveAvatarColor(String avatarColor) {
        // Maps the colour name through the palette that matches night mode. The name, not the
        // resolved int, is what gets saved.
        int color = nightMode ? ColorPalette.darkColor(avatarColor) : ColorPalette.lightColor(avatarColor);
        Drawable drawable = colorPickerButton.getDrawable();
        if (drawable != null) I.a_2.g(o4.b_2.n0(drawable), color);
        ((SharedPreferences) prefsStore.primary).edit().putString(((Context) prefsStore.secondary).getString(2131951965), avatarColor).apply();
    }

    public final void restoreLastAccount() {
        // Re-checks registration so a direct call cannot lock the input. The nickname field is
        // disabled, and the clear button and overlay appear with listener modes 2 and 3.
        if (prefsStore.isRegistered()) {
            accountInput.setEnabled(false);
            accountInput.setText(prefsStore.getNickname());
            clearButton.setVisibility(View.VISIBLE);
            clearButton.setOnClickListener(new ActionClickListener(this, 2));
            overlayLayout.setVisibility(View.VISIBLE);
            overlayLayout.setOnClickListener(new ActionClickListener(this, 3));
        }
    }

    public final void checkNotificationPermission() {

        // On API 33 and up, a missing notification permission is handled first. The other
        // permission dialog shows only when notifications are already allowed, so at most one
        // alert appears per call. On API 23–32 only the other permission is checked; below 23
        // nothing happens.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (!UiUtils.hasNotificationPermission(this)) {
                AlertDialogBuilder notificationAlert = new AlertDialogBuilder(context, rootLayout);
                notificationAlert.animationDuration = 500;
                notificationAlert.setTitle(getResources().getString(2131951944));
                notificationAlert.setIcon(2131231020);
                notificationAlert.setMessage(getResources().getString(2131951943));
                notificationAlert.setPrimaryButton(getResources().getString(2131951670), new PermissionDialogListener(this, notificationAlert, 0));
                notificationAlert.dismissListener = new NotificationPromptCallback(this, 27);
                notificationAlert.show();
            }
            else if (!UiUtils.hasRequiredPermission(this)) showPermissionDialog();
        }

        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!UiUtils.hasRequiredPermission(this)) showPermissionDialog();
        }

    }

    /**
     * The alert is not stored in a tracked field, so dismissDialogs does not close it.
     */
    public final void showPermissionDialog() {
        AlertDialogBuilder permissionAlert = new AlertDialogBuilder(context, rootLayout);
        permissionAlert.animationDuration = 500;
        permissionAlert.setTitle(getResources().getString(2131951939));
        permissionAlert.setIcon(2131231036);
        permissionAlert.setMessage(getResources().getString(2131951938));
        permissionAlert.setPrimaryButton(getResources().getString(2131951670), new DialogActionListener(this, permissionAlert, 0));
        permissionAlert.show();
    }

    public final void setLoadingVisible(boolean visible) {
        // GONE also frees the overlay's layout space, which INVISIBLE would keep.
        if (visible) loadingLayout.setVisibility(View.VISIBLE);
        else loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Saves the nickname and identifiers, queues the IRC NickServ GHOST and IDENTIFY commands when
     * a password is stored, and then schedules the next step.
     */
    public final void finishLogin(String account) {
        DeviceIdentity mUserChannel = new DeviceIdentity(context, 27);
        prefsStore.setNickname(account);
        ((SharedPreferences) prefsStore.primary).edit().putString(((Context) prefsStore.secondary).getString(2131951966),
                Base64.encodeToString(mUserChannel.primaryId().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT)).apply();
        // The secondary identifier is written only while empty, so the first stored value is kept.
        if (prefsStore.getSecondaryId().isEmpty()) {
            ((SharedPreferences) prefsStore.primary).edit().putString(((Context) prefsStore.secondary).getString(2131951969),
                    Base64.encodeToString(mUserChannel.secondaryId().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT)).apply();
        }
        String password = prefsStore.getPassword();
        if (!password.equals("")) {
            ArrayList<String> commands = new ArrayList<>();
            commands.add("NS GHOST " + account + " " + password);
            commands.add("NS IDENTIFY " + account + " " + password);
            chatsi.connectCommands = commands;
        }

        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk >= android.os.Build.VERSION_CODES.M) {
            int internetState = PermissionHelper.checkInternetPermission(this);
            // PERMISSION_GRANTED is 0 and DENIED is -1, so the sum is 0 only when both are
            // granted. If either is denied (-1 or -2), permissions are requested and the delayed
            // step is skipped.
            if (PermissionHelper.checkNetworkStatePermission(this) + internetState != PackageManager.PERMISSION_GRANTED) {
                if (sdk >= android.os.Build.VERSION_CODES.M) PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE});
                return;
            }
        }
        // DelayedRunnable mode 6 runs six seconds later, on this thread's Looper.
        new Handler().postDelayed(new DelayedRunnable(this, 6), 6000L);

    }

    public final void showLogoutDialog() {
        // Closes the other tracked dialogs first. The two buttons reuse the labels of the
        // account-needed alert, with listener modes 1 and 0.
        dismissDialogs();
        n2.b_2 builder = new n2.b_2(context);
        String title = getResources().getString(2131951673);
        h.f_2 params = (h.f_2) builder.s;
        params.f = title;
        params.k = false;
        builder.t = UiUtils.dialogBackground(context, nightMode);
        builder.s(getResources().getString(2131951643), new DialogButtonListener(this, 1));
        builder.q(getResources().getString(2131951743), new DialogButtonListener(this, 0));
        dialogLogout = builder.g();
        dialogLogout.show();
    }

    /**
     * Unlike the other dialog methods, this one does not call dismissDialogs first.
     */
    public final void showColorPicker() {

        View view = LayoutInflater.from(context).inflate(2131558463, null);
        RecyclerView recycler = view.findViewById(2131362304);

        ArrayList<ColorItem> colors = new ArrayList<>();
        Map<String, Integer> map = prefsStore.isNightMode() ? ColorPalette.darkColors : ColorPalette.lightColors;

        // Grid order follows the palette map's iteration order, and the colours match the current
        // night setting.
        for (Map.Entry<String, Integer> entry : map.entrySet()) colors.add(new ColorItem(entry.getKey(), entry.getValue()));

        ColorAdapter colorAdapter = new ColorAdapter(colors, new ColorPickListener(this));

        // Colours are laid out five per row.
        recycler.setLayoutManager(new GridLayoutManager(context, 5));
        recycler.setAdapter(colorAdapter);

        n2.b_2 builder = new n2.b_2(context);
        h.f_2 params = (h.f_2) builder.s;
        params.p = view;
        params.k = true;
        builder.t = UiUtils.dialogBackground(context, nightMode);
        dialogColors = builder.g();
        dialogColors.show();

    }

    public final void hideKeyboard() {
        // Uses the root layout's window token. A null root or any exception leaves the keyboard as
        // it is.
        try {
            if (rootLayout != null) {
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) inputManager.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
            }
        } catch (Exception unused) {
        }
    }

    public final void dismissDialogs() {

        // Each dialog is null-checked and closed only while showing, so repeated calls are
        // harmless.
        if (dialogLoading != null && dialogLoading.isShowing()) dialogLoading.dismiss();
        if (dialogTerms != null && dialogTerms.isShowing()) dialogTerms.dismiss();
        if (dialogLogout != null && dialogLogout.isShowing()) dialogLogout.dismiss();
        if (dialogColors != null && dialogColors.isShowing()) dialogColors.dismiss();
        if (dialogPermission != null && dialogPermission.isShowing()) dialogPermission.dismiss();

    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101:
                SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                Context appContext = context.getApplicationContext();
                // A cancelled request delivers empty results, which are stored as not granted.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                // For request code 101, the stored flag follows the first result only.
                defaultPrefs.edit().putBoolean(appContext.getString(2131951972), granted).apply();
                break;

        }

    }

}
