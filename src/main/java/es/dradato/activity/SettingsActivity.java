/*
 * Hosts the settings fragment under a toolbar and returns RESULT_OK to the screen that opened it,
 * whether the user leaves with the back key or the toolbar arrow. Locale and uiMode handling match
 * the other activities, so the settings render in the stored language.
 */
package es.dradato.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import es.dradato.R;
import es.dradato.preferences.Preferences;
import es.dradato.preferences.SettingsFragment;
import es.dradato.util.LocaleUtils;
import es.dradato.util.TextHelper;
import es.dradato.util.ThemeHelper;

import java.util.Locale;

public class SettingsActivity extends AppCompatActivity
{
    // Cierra la actividad y se carga la anterior
    public void closeWithResult ()
    {
        // An empty intent with RESULT_OK is sent whether or not anything changed, so the caller
        // cannot tell from the result alone.
        setResult (RESULT_OK, new Intent ());
        finish ();

        if (TextHelper.isAtLeastMarshmallow ())
        {
            overridePendingTransition (R.anim.nothing, R.anim.a_exit_h);
        }
    }

    @Override
    public void applyOverrideConfiguration (Configuration overrideConfiguration)
    {
        if (overrideConfiguration != null)
        {
            int uiMode = overrideConfiguration.uiMode;
            // The base configuration, carrying the stored locale, replaces the override, and only
            // the override's uiMode is restored.
            overrideConfiguration.setTo (getBaseContext ().getResources ().getConfiguration ());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration (overrideConfiguration);
    }

    @Override
    protected void attachBaseContext (Context newBase)
    {
        Preferences preferences = new Preferences (newBase);
        // The stored locale code wraps the incoming context before it is attached, since this
        // activity's own resources are not available yet.
        super.attachBaseContext (LocaleUtils.wrap (newBase, new Locale (preferences.getLocale ())));
    }

    @Override
    public void onBackPressed ()
    {
        closeWithResult ();
    }

    @SuppressLint ("PrivateResource")
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        // Preferences are read once here only to choose the theme, before the layout is inflated.
        setTheme (ThemeHelper.getMainThemeStyle (new Preferences (this).isDarkTheme ()));
        setContentView (R.layout.layout_settings);

        // Set Toolbar
        Toolbar toolbar = (Toolbar) findViewById (R.id.toolbar);
        setSupportActionBar (toolbar);

        if (getSupportActionBar () != null)
        {
            if (toolbar != null)
            {
                setSupportActionBar (toolbar);

                getSupportActionBar ().setTitle (getResources ().getString (R.string.settings));
                getSupportActionBar ().setDisplayShowHomeEnabled (true);
                getSupportActionBar ().setDisplayHomeAsUpEnabled (true);

                // Back navigation
                toolbar.setNavigationOnClickListener (new View.OnClickListener ()
                {
                    @Override
                    public void onClick (View v)
                    {
                        closeWithResult ();
                    }
                });
            }
        }

        // Only on first creation. After recreation the fragment manager restores the existing
        // fragment, and adding another would put a second copy in R.id.content.
        if (savedInstanceState == null)
        {
            SettingsFragment settingsFragment = new SettingsFragment ();
            FragmentTransaction transaction = getSupportFragmentManager ().beginTransaction ();
            transaction.add (R.id.content, settingsFragment, "");
            transaction.commit ();
        }

        if (TextHelper.isAtLeastMarshmallow ())
        {
            // Enter animation, paired with the exit animation in closeWithResult.
            overridePendingTransition (R.anim.a_enter_h, R.anim.nothing);
        }
    }
}
