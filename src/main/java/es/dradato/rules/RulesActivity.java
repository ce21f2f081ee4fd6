/*
 * Hosts a paged rules screen: onCreate inflates the layout, binds a ViewPager to a
 * RulesPagerAdapter and an InkPageIndicator, and attaches click, long-click and page-change
 * listeners that each receive this activity. Before that, attachBaseContext wraps the context with
 * the locale saved in preferences. The back key moves forward one page until lastPage is true,
 * then finishWithLoginResult returns RESULT_OK and closes.
 */
package es.dradato.rules;

import a7.LocaleContextWrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.internal.ads.tk;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import es.dradato.R;
import es.dradato.views.InkPageIndicator;

import f.BaseActivity;

import java.util.Locale;

import n6.RulesLongClickListener;
import n6.RulesPageChangeListener;

import y6.RulesButtonClickListener;
import y6.RulesPagerAdapter;

/**
 * Es el activity que contiene las reglas
 */

public class RulesActivity extends BaseActivity {
    public static final int START_INDEX;
    /**
     * Read by onBackPressed to choose between advancing the pager and finishing.
     */
    public boolean lastPage;
    public FloatingActionButton nextButton;
    public FloatingActionButton backButton;
    public ViewPager pager;
    public RulesPagerAdapter pagerAdapter;

    @Override
    public final void attachBaseContext(Context base) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(base);
        Context context = base.getApplicationContext();
        // The locale tag is read from the default preferences under key_locale, falling back to
        // default_locale when unset; both keys are resolved through the application context.
        Locale locale = new Locale(sharedPreferences.getString(context.getString(R.string.key_locale), context.getString(R.string.default_locale)));
        super.attachBaseContext(LocaleContextWrapper.wrap(base, locale));
    }

    @Override
    public final void onBackPressed() {
        // Back does not go back here: while lastPage is false it advances the pager by one, e.g.
        // from page 2 to page 3.
        if (!lastPage) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else {
            this.finishWithLoginResult();
        }
    }

    @Override
    public final void applyOverrideConfiguration(Configuration newConfig) {
        Configuration currentConfig = newConfig;
        int configuredUiMode;
        // A null configuration is passed on unchanged. Otherwise the given object is overwritten
        // with the base context's current configuration except uiMode, so a requested night mode
        // survives while locale and other fields follow the base context.
        if (currentConfig != null) {
            configuredUiMode = currentConfig.uiMode;
            Configuration systemConfig = this.getBaseContext().getResources().getConfiguration();
            currentConfig.setTo(systemConfig);
            currentConfig.uiMode = configuredUiMode;
        }
        super.applyOverrideConfiguration(currentConfig);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated views use it.
        setTheme(R.style.StyleDialogSemi);
        setContentView(R.layout.activity_rules);
        nextButton = (FloatingActionButton) findViewById(R.id.button_next);
        backButton = (FloatingActionButton) findViewById(R.id.button_back);
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new RulesPagerAdapter(this);
        pager.setAdapter(this.pagerAdapter);
        InkPageIndicator indicator = (InkPageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        nextButton.setOnClickListener(new RulesButtonClickListener(this, 0));
        backButton.setOnClickListener(new RulesButtonClickListener(this, 1));
        nextButton.setOnLongClickListener(new RulesLongClickListener(RulesActivity.this, 1));
        pager.w(new tk(null));
        pager.b(new RulesPageChangeListener(RulesActivity.this, 1));
    }

    public final void finishWithLoginResult() {
        Intent intent = new Intent();
        // The caller receives RESULT_OK with the boolean extra account.login set to true.
        intent.putExtra("account.login", true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    static {
        START_INDEX = 0;
    }

}
