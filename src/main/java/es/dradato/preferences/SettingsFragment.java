/*
 * Shows the settings screen built from the preferences XML and reacts to changes on four of its
 * entries. onCreatePreferences inflates the screen, looks up the font size and emoji size seek
 * bars and the query and notification switches by their key strings, attaches one change listener
 * to each, and sets the seek bar titles from the stored values. The switch listeners show a toast
 * for the new state and the seek bar listeners rewrite their preference's title with the new
 * number; every listener returns true, so the framework saves each new value.
 */
package es.dradato.preferences;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import es.dradato.R;
import es.dradato.ui.ToastHelper;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Used only to read the stored sizes for the initial seek bar titles.
     */
    private Preferences prefs;
    /**
     * Set in onCreatePreferences; the listeners use it for resources and as the toast context, so
     * they rely on that method having run.
     */
    private Activity activity;

    private SeekBarPreference fontSizePref;
    private SeekBarPreference emojiSizePref;
    private SwitchPreference queryPref;
    private SwitchPreference notificationPref;

    /**
     * newValue is the switch's new checked state; on shows the blocked message with 2 as the third
     * argument, off the unblocked message with 1.
     */
    private Preference.OnPreferenceChangeListener queryChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean selected = (boolean) newValue;
            ToastHelper toast;
            if(selected)
                toast = new ToastHelper(activity, activity.getResources().getString(R.string.settings_query_blocked), 2);
            else
                toast = new ToastHelper(activity, activity.getResources().getString(R.string.settings_query_unblocked), 1);
            toast.show();
            return true;
        }
    };

    /**
     * Same shape as the query listener, but on pairs the enabled message with 1 and off pairs the
     * disabled message with 2.
     */
    private Preference.OnPreferenceChangeListener notificationChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean selected = (boolean) newValue;
            ToastHelper toast;
            if(selected)
                toast = new ToastHelper(activity, activity.getResources().getString(R.string.settings_enabled_notification), 1);
            else
                toast = new ToastHelper(activity, activity.getResources().getString(R.string.settings_disabled_notification), 2);
            toast.show();
            return true;
        }
    };

    /**
     * Runs before the value is saved, so the title is built from newValue rather than from prefs;
     * a new value of 18 gives the font size label, a space and 18.
     */
    private Preference.OnPreferenceChangeListener fontSizeChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            int selected = (int) newValue;
            fontSizePref.setTitle(activity.getResources().getString(R.string.settings_font_size) + " " + selected);
            return true;
        }
    };

    /**
     * Same as the font size listener, for the emoji size label.
     */
    private Preference.OnPreferenceChangeListener emojiSizeChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            int selected = (int) newValue;
            emojiSizePref.setTitle(activity.getResources().getString(R.string.settings_emoji_size) + " " + selected);
            return true;
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run first, since findPreference below only finds entries once the XML is inflated.
        setPreferencesFromResource(R.xml.preferences, rootKey);

        activity = getActivity();
        prefs = new Preferences(activity);

        final String fontSizePrefKey = getResources().getString(R.string.key_font_size);
        final String emojiSizePrefKey = getResources().getString(R.string.key_emoji_size);
        final String queryPrefKey = getResources().getString(R.string.key_query);
        final String notificationPrefKey = getResources().getString(R.string.key_notification);

        // The casts require these keys to name a SeekBarPreference and a SwitchPreference in the
        // XML; a key that is absent gives null, and the setter calls below then throw.
        fontSizePref = (SeekBarPreference)findPreference(fontSizePrefKey);
        emojiSizePref = (SeekBarPreference)findPreference(emojiSizePrefKey);
        queryPref = (SwitchPreference)findPreference(queryPrefKey);
        notificationPref = (SwitchPreference)findPreference(notificationPrefKey);

        fontSizePref.setOnPreferenceChangeListener(fontSizeChangeListener);
        emojiSizePref.setOnPreferenceChangeListener(emojiSizeChangeListener);
        queryPref.setOnPreferenceChangeListener(queryChangeListener);
        notificationPref.setOnPreferenceChangeListener(notificationChangeListener);

        // Seeds the titles from stored values, because the change listeners fire only on later
        // changes.
        fontSizePref.setTitle(activity.getResources().getString(R.string.settings_font_size) + " " + prefs.getFontSize());
        emojiSizePref.setTitle(activity.getResources().getString(R.string.settings_emoji_size) + " " + prefs.getEmojiSize());
    }

    /**
     * Only forwards to the base class.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
