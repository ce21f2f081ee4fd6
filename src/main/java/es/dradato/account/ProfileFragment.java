/*
 * Shows a read-only profile. The constructor keeps the host activity, a context, the profile, and
 * a Preferences and a ProfileFormatter built from that context; onViewCreated binds the views and
 * fills them through bindProfile. The nick comes from the stored preferences, while every other
 * field comes from the profile, formatted and labelled in bold through toHtml. Any exception while
 * binding shows an error toast and finishes the activity. The menu button and the photo both open
 * the account menu through the listener.
 */
package es.dradato.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import es.dradato.R;
import es.dradato.core.ChatEventListener;
import es.dradato.model.ChatMessage;
import es.dradato.preferences.Preferences;
import es.dradato.util.ProfileFormatter;

@SuppressLint("ValidFragment")
public class ProfileFragment extends Fragment {

    /**
     * Context from the constructor, used for the preferences, the formatter, Picasso and the
     * drawable lookup.
     */
    private Context context;
    private Activity activity;
    private Preferences session;
    private ChatEventListener listener;
    private ProfileFormatter formatter;

    private ChatMessage profile;

    private ImageView photoView;
    private ImageView emoticonView;
    private TextView nickView;
    private TextView genderView;
    private TextView locationView;
    private TextView ageView;
    private TextView statusView;
    private TextView descriptionView;
    private TextView conditionView;

    private RelativeLayout contentLayout;
    private FloatingActionButton menuButton;

    public ProfileFragment() {
    }

    @SuppressLint("ValidFragment")
    public ProfileFragment(Activity activity, Context context, ChatMessage profile) {
        this.context = context;
        this.profile = profile;
        this.activity = activity;

        this.session = new Preferences(this.context);
        this.formatter = new ProfileFormatter(this.context);

        // If the activity does not implement ChatEventListener the cast fails and the activity is
        // finished.
        try {
            listener = ((ChatEventListener) activity);
        } catch (ClassCastException e) {
            activity.finish();
        }
    }

    /**
     * Fills every view from the profile and needs onViewCreated to have found the views first.
     */
    private void bindProfile(final ChatMessage profile) {
        // A remote photo is loaded only when the value is non-empty and not the string 0;
        // otherwise the default drawable is shown.
        if (profile.getPhoto().isEmpty() == false && profile.getPhoto().equals("0") == false) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RequestCreator requestCreator = Picasso.with(context).load(profile.getPhoto());
                    requestCreator.placeholder(R.drawable.photo_default);
                    // Memory and network caching are both off, so each showing fetches the image
                    // again.
                    requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE);
                    requestCreator.networkPolicy(NetworkPolicy.NO_CACHE);
                    requestCreator.into(photoView);

                    // Make the photo square once the container has been measured
                    contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        // The listener removes itself on the first layout pass, so the height is
                        // set once; below Jelly Bean the older removeGlobalOnLayoutListener name
                        // is used because the newer one is not available.
                        @Override
                        public void onGlobalLayout() {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                contentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                            ViewGroup.LayoutParams layoutParams = photoView.getLayoutParams();
                            // The height is set to the container's measured width, so a
                            // 720-pixel-wide container gives a 720-pixel-high photo, and FIT_XY
                            // stretches the image to fill it.
                            layoutParams.height = contentLayout.getMeasuredWidth();
                            photoView.setLayoutParams(layoutParams);
                        }
                    });
                    photoView.setScaleType(ImageView.ScaleType.FIT_XY);
                }
            });
        } else {
            RequestCreator requestCreator = Picasso.with(context).load(R.drawable.photo_default);
            requestCreator.placeholder(R.drawable.photo_default);
            requestCreator.into(photoView);
        }

        // The drawable is found by name, so an emoticon of Feliz becomes i_feliz; getIdentifier
        // returns 0 when no drawable has that name.
        int idIcon = getResources().getIdentifier("i_" + profile.getEmoticon().toLowerCase().trim(), "drawable", context.getPackageName());
        emoticonView.setBackgroundResource(idIcon);

        // The nick shown is the one stored in the preferences, not a field of the profile.
        nickView.setText(session.getMyNick().toUpperCase());

        // Each line is a bold resource label followed by the value, and toHtml parses it as HTML.
        genderView.setText(toHtml("<b>" + getResources().getString(R.string.profile_gender) + "</b> " +
                formatter.formatGender(profile.getGender())));
        locationView.setText(toHtml("<b>" + getResources().getString(R.string.profile_location) + "</b> " +
                formatter.formatCountry(profile.getCountry()) + " " + profile.getCity()));
        ageView.setText(toHtml("<b>" + getResources().getString(R.string.profile_age) + "</b> " +
                profile.getAge()));
        statusView.setText(toHtml("<b>" + getResources().getString(R.string.profile_status) + "</b> " +
                formatter.formatStatus(profile.getStatus())));
        descriptionView.setText(toHtml("<b>" + getResources().getString(R.string.profile_description) + "</b> " +
                profile.getDescription()));

        // The condition view is shown only when the profile's condition is off in any letter case,
        // and hidden otherwise.
        if (profile.getCondition().toLowerCase().equals("off".toLowerCase())) {
            conditionView.setVisibility(View.VISIBLE);
        } else {
            conditionView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns an empty span for null or empty input; otherwise it parses the HTML with the legacy
     * mode on Android N and above and with the single-argument form below it.
     */
    private Spanned toHtml(String value) {
        if (value != null) {
            if (!value.isEmpty()) {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(value);
            } else {
                return new SpannableString("");
            }
        } else {
            return new SpannableString("");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        menuButton = (FloatingActionButton) view.findViewById(R.id.fab_menu);
        photoView = (ImageView) view.findViewById(R.id.profile_photo);
        emoticonView = (ImageView) view.findViewById(R.id.profile_emoticon);
        nickView = (TextView) view.findViewById(R.id.profile_nick);
        genderView = (TextView) view.findViewById(R.id.profile_sexo);
        locationView = (TextView) view.findViewById(R.id.profile_ubicacion);
        ageView = (TextView) view.findViewById(R.id.profile_edad);
        statusView = (TextView) view.findViewById(R.id.profile_estado);
        descriptionView = (TextView) view.findViewById(R.id.profile_frase);
        conditionView = (TextView) view.findViewById(R.id.profile_condicion);
        contentLayout = (RelativeLayout) view.findViewById(R.id.profile_content);

        menuButton.setOnClickListener(clickListener);
        photoView.setOnClickListener(clickListener);

        if (profile != null) {//ESTA TODA LA INFORMACION
            // Any exception from bindProfile shows an error toast and finishes the host activity
            // if one is still attached.
            try {
                bindProfile(profile);
            } catch (Exception ex) {
                Toast.makeText(activity, getResources().getString(R.string.alert_error_ocurred), Toast.LENGTH_LONG).show();
                if (this.getActivity() != null) {
                    this.getActivity().finish();
                }
            }
        }
    }

    /**
     * The menu button and the photo both call showAccountMenu.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            listener.showAccountMenu();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates fragment_account without attaching it; onViewCreated then looks up the views.
        return inflater.inflate(R.layout.fragment_account, container, false);
    }
}
