/*
 * Account security screen: it shows the stored password and an on/off status toggle, reveals the
 * password-change inputs on demand and offers account deletion. Each action is forwarded to the
 * host activity through ChatEventListener. Unlike the other account fragments, it gets its
 * activity, preferences, listener and profile in the three-argument constructor, and onCreate only
 * defers to the superclass. onViewCreated binds the views, wires the listeners and calls
 * showPasswordStatus with the stored password and the profile's condition.
 */
package es.dradato.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import es.dradato.R;
import es.dradato.core.ChatEventListener;
import es.dradato.model.ChatMessage;
import es.dradato.preferences.Preferences;

@SuppressLint("ValidFragment")
public class SecurityFragment extends Fragment {

    private Activity activity;

    private Preferences prefs;

    private LinearLayout passContent;
    private CheckBox showPassCheckBox;
    private EditText passField;
    private EditText confirmPassField;
    private Button changePassButton;
    private Button deleteAccountButton;
    private TextView passText;
    private ToggleButton statusToggle;

    private ChatMessage profile;

    private ChatEventListener actions;

    public SecurityFragment() {
    }

    private View.OnClickListener toggleContentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Visibility follows the checkbox state read at click time: checked shows the password
            // inputs and unchecked hides them.
            if (showPassCheckBox.isChecked()) {
                passContent.setVisibility(View.VISIBLE);
            } else {
                passContent.setVisibility(View.GONE);
            }
        }
    };

    private View.OnClickListener changePassClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A change is sent only while the inputs are visible. Both entries get the same
            // trimming before being passed; their case is kept.
            if (showPassCheckBox.isChecked()) {
                actions.changePassword(passField.getText().toString().trim(),
                        confirmPassField.getText().toString().trim());
            }
        }
    };

    private View.OnClickListener deleteAccountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No confirmation step happens here; the request goes straight to the host.
            actions.deleteAccount();
        }
    };

    @SuppressLint("ValidFragment")
    public SecurityFragment(Activity parent, Context context,
                            ChatMessage profile) {
        if (profile != null) {
            this.profile = profile;
        }

        activity = parent;
        prefs = new Preferences(activity);

        // The host must implement ChatEventListener. Otherwise the activity is finished and
        // actions stays unset.
        try {
            actions = (ChatEventListener) activity;

        } catch (ClassCastException e) {
            activity.finish();
        }
    }

    /**
     * Bolds the localized label and appends the password after it as HTML. The two-argument
     * fromHtml exists only from API 24, so older devices use the one-argument form.
     */
    private void showPasswordStatus(String clave, String status) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            passText.setText(Html.fromHtml("<b>" + getResources().getString(R.string.profile_password) + "</b> " + clave, Html.FROM_HTML_MODE_LEGACY));
        } else {
            passText.setText(Html.fromHtml("<b>" + getResources().getString(R.string.profile_password) + "</b> " + clave));
        }

        // Only "off", in any letter case, unchecks the toggle: "OFF" gives false, while "on",
        // "away" or an empty string give true.
        if (status.toLowerCase().equals("off"))
            statusToggle.setChecked(false);
        else
            statusToggle.setChecked(true);

        // The listener is attached after the initial setChecked, so showing the stored state sends
        // no status change. Only later toggles by the user call changeStatus.
        statusToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                actions.changeStatus(isChecked);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        passContent = (LinearLayout) view.findViewById(R.id.passcontent);
        showPassCheckBox = (CheckBox) view.findViewById(R.id.checkBoxClave);
        passText = (TextView) view.findViewById(R.id.pass_text);
        statusToggle = (ToggleButton) view.findViewById(R.id.status_toggle);
        passField = (EditText) view.findViewById(R.id.edit_clave);
        confirmPassField = (EditText) view.findViewById(R.id.edit_clave2);
        deleteAccountButton = (Button) view.findViewById(R.id.borrar_cuenta);
        changePassButton = (Button) view.findViewById(R.id.cambiar_clave);

        changePassButton.setOnClickListener(changePassClickListener);
        showPassCheckBox.setOnClickListener(toggleContentClickListener);
        deleteAccountButton.setOnClickListener(deleteAccountClickListener);

        // The stored password is shown as text, and the profile's condition sets the toggle's
        // starting state.
        showPasswordStatus(prefs.getMyPass(), profile.getCondition());

        // The dark theme recolors only the toggle and the change button. The light theme keeps the
        // colors from the layout.
        if (prefs.isDarkTheme()) {
            statusToggle.setTextColor(ContextCompat.getColor(activity, R.color.colorDark));
            changePassButton.setTextColor(ContextCompat.getColor(activity, R.color.colorDark));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_security, container, false);
    }

}
