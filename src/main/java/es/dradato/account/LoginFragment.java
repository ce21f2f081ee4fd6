/*
 * Presents the sign-in form and hands each user action on to the hosting activity. onCreate
 * captures the activity and the theme preferences, and casts the host to ChatEventListener.
 * onViewCreated, which the fragment lifecycle runs after onCreate and onCreateView, then looks up
 * the views, attaches the three click listeners and colors the views for the theme. Signing in
 * goes through the listener, while recovery and registration each start their own activity.
 */
package es.dradato.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import es.dradato.R;
import es.dradato.activity.RecuperarActivity;
import es.dradato.activity.RegistroActivity;
import es.dradato.core.ChatEventListener;
import es.dradato.preferences.Preferences;

public class LoginFragment extends Fragment {

    /**
     * Host activity, captured in onCreate; it serves as the Context for intents and color lookups.
     */
    private Activity activity;

    private Preferences prefs;
    private ChatEventListener listener;

    private EditText nickField;
    private EditText passField;
    private TextView nickHint;
    private TextView passHint;
    private Button loginButton;
    private TextView recoverView;
    private Button signupButton;

    private View.OnClickListener loginClickListener = new View.OnClickListener() { 
        @Override
        public void onClick(View v) {
            // Both inputs are read at click time and trimmed, so "  ana " is sent as "ana", and
            // spaces at either end of a password are dropped as well.
            listener.login(nickField.getText().toString().trim(), passField.getText().toString().trim());
        }
    };

    private View.OnClickListener recoverClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Launched directly from the captured activity rather than through the listener, as is
            // registration below.
            startActivity(new Intent(activity, RecuperarActivity.class));
        }
    };

    private View.OnClickListener signupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(activity, RegistroActivity.class));
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        nickField = (EditText) view.findViewById(R.id.nick);
        passField = (EditText) view.findViewById(R.id.pass);
        nickHint = (TextView) view.findViewById(R.id.nick_hint);
        passHint = (TextView) view.findViewById(R.id.pass_hint);
        loginButton = (Button) view.findViewById(R.id.login);
        recoverView = (TextView) view.findViewById(R.id.recover);
        signupButton = (Button) view.findViewById(R.id.signup);

        loginButton.setOnClickListener(loginClickListener);
        recoverView.setOnClickListener(recoverClickListener);
        signupButton.setOnClickListener(signupClickListener);

        // The dark theme swaps the input backgrounds and hint colors and recolors both buttons'
        // text. The light branch leaves the buttons with the colors from the layout.
        if (prefs.isDarkTheme()) {
            recoverView.setTextColor(getResources().getColor(R.color.colorWhite));
            nickField.setBackgroundResource(R.drawable.input_selector_dark);
            nickHint.setTextColor(ContextCompat.getColor(activity, R.color.colorMainDark));
            nickHint.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorDark));
            passField.setBackgroundResource(R.drawable.input_selector_dark);
            passHint.setTextColor(ContextCompat.getColor(activity, R.color.colorMainDark));
            passHint.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorDark));
            signupButton.setTextColor(ContextCompat.getColor(activity, R.color.colorDark));
            loginButton.setTextColor(ContextCompat.getColor(activity, R.color.colorDark));
        } else {
            recoverView.setTextColor(getResources().getColor(R.color.colorText));
            nickField.setBackgroundResource(R.drawable.input_selector);
            nickHint.setTextColor(ContextCompat.getColor(activity, R.color.colorMain));
            nickHint.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorWhite));
            passField.setBackgroundResource(R.drawable.input_selector);
            passHint.setTextColor(ContextCompat.getColor(activity, R.color.colorMain));
            passHint.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorWhite));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here, because onViewCreated needs activity and prefs to style the views.
        activity = getActivity();
        prefs = new Preferences(activity);
        // The host must implement ChatEventListener. Otherwise the cast throws, the host activity
        // is finished, and listener stays unset.
        try {
            listener = (ChatEventListener) activity;
        } catch (ClassCastException e) {
            activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_login, container, false);
    }
}
