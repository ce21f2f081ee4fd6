/*
 * Loads one user's profile off the UI thread and shows it in a themed dialog, or shows a toast
 * when it can't. doInBackground builds a lowercased, URL-encoded request from the passed user's
 * nick, parses the JSON reply into a ProfileData and sets a numeric status. onPostExecute then
 * sends that status either to showProfile or to showError with a matching message. showProfile
 * fills an inflated layout and loads the photo with Picasso. It keeps the created dialog in a
 * field so a later load can dismiss it first. The activity, preferences and formatter come from
 * the constructor and are read only after the background step finishes.
 */
package es.dradato.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import es.dradato.R;
import es.dradato.model.ProfileData;
import es.dradato.preferences.Preferences;
import es.dradato.ui.ToastHelper;
import es.dradato.utils.HttpFetcher;
import es.dradato.util.ProfileFormatter;
import es.dradato.util.TextHelper;
import es.dradato.util.ThemeHelper;
import es.dradato.views.ObservableScrollView;
import es.dradato.views.ScrollViewListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * ProfileTask is a class that extends the AsyncTask class to connect with the server to get the information of the profile
 * of a user and show it in a dialog.
 */

public class ProfileTask extends AsyncTask<ChatsiUser, ChatsiUser, ProfileData>
{
    /**
     * Holds the last dialog shown, so showProfile can dismiss it before showing a new one and the
     * close button can reach it.
     */
    private    AlertDialog                     dialog;
    @SuppressLint ("StaticFieldLeak")
    private    Activity                        activity;
    /**
     * Set in doInBackground from the argument passed to execute, not from the constructor's user,
     * and then stored on the ProfileData.
     */
    private    String                          nick;
    /**
     * Only its nick is read, and only for the dialog title.
     */
    private    ChatsiUser user;
    /**
     * Read through isDarkTheme to pick the text colour, the comment background and the dialog
     * style.
     */
    private    Preferences theme;
    private    ProfileFormatter formatter;

    /**
     * Constructor
     *
     * @param activity Activity that shows the profile dialog.
     * @param user     User whose profile is loaded.
     */
    public ProfileTask(Activity activity, ChatsiUser user)
    {
        this.activity  = activity;
        this.user      = user;
        theme          = new Preferences(this.activity);
        formatter      = new ProfileFormatter(this.activity);
    }

    @Override
    protected void onPreExecute()
    {
    }

    @Override
    protected ProfileData doInBackground(ChatsiUser... profileUser)
    {
        // Only the first argument is used, so execute must be given at least one user.
        nick              = TextHelper.stripMentionPrefix(profileUser[0].getNick());
        HttpFetcher http  = new HttpFetcher();

        ProfileData profileData = new ProfileData();

        String encodedNick;

        try
        {
            // Lowercasing before encoding makes the request independent of the nick's case. UTF-8
            // is a charset every Java platform must support, so the catch is not expected to run;
            // if it did, status 0 would show the generic error.
            encodedNick = URLEncoder.encode(nick.toLowerCase(), "UTF-8");
        }

        catch (UnsupportedEncodingException e)
        {
            profileData.setStatus(0);
            return profileData;
        }

        // A null reply skips parsing, so the returned ProfileData keeps whatever status it was
        // created with. onPostExecute sends any status outside 1 to 5 to the generic error.
        String data       = http.fetch("http://www.perfiles.example/app/perfil.php?nick=" + encodedNick);

        if (data != null)
        {
            try
            {
                JSONObject json = new JSONObject(data);
                // getInt and getString throw JSONException when a key is missing. A reply that
                // claims status 1 but lacks any one field therefore ends as status 0, and no
                // profile is shown.
                int status      = json.getInt("STATUS");

                // Fields are read only for status 1; every other code carries nothing but the
                // status.
                if (status == 1)
                {
                    String country      = json.getString("PAIS");
                    String city         = json.getString("CIUDAD");
                    String sex          = json.getString("SEXO");
                    String age          = json.getString("EDAD");
                    String photo        = json.getString("FOTO");
                    String state        = json.getString("ESTADO");
                    String phrase       = json.getString("FRASE");
                    String emoticon     = json.getString("EMOTICON");
                    String regDate      = json.getString("ALTA");

                    profileData.setNick(nick);
                    profileData.setCountry(country);
                    profileData.setCity(city);
                    profileData.setSex(sex);
                    profileData.setAge(age);
                    profileData.setPhoto(photo);
                    profileData.setState(state);
                    profileData.setPhrase(phrase);
                    profileData.setEmoticon(emoticon);
                    profileData.setRegDate(regDate);
                }

                // Set after the fields, so a failure partway through leaves status 0 from the
                // catch rather than 1 with partial data.
                profileData.setStatus(status);
            }

            catch (JSONException e)
            {
                profileData.setStatus(0);

            }
        }

        return profileData;
    }

    @Override
    protected void onPostExecute(ProfileData profileData)
    {
        // Runs on the UI thread with the object that doInBackground returned.
        if (profileData != null)
        {
            String message;

            switch (profileData.getStatus())
            {
                case 0: // error
                    message = activity.getResources().getString(R.string.apache_profile_response0);
                    showError(message);
                    break;

                case 1: // success
                    // Any exception while building the dialog is swallowed here, so a profile that
                    // fails to render shows neither a dialog nor a toast.
                    try
                    {
                        showProfile(profileData);
                    }

                    catch (Exception e)
                    {
                        // Ignored
                    }
                    break;

                case 2:
                    message = activity.getResources().getString(R.string.apache_profile_response2);
                    showError(message);
                    break;

                case 3:
                    message = activity.getResources().getString(R.string.apache_profile_response3);
                    showError(message);
                    break;

                case 4:
                    message = activity.getResources().getString(R.string.apache_profile_response4);
                    showError(message);
                    break;

                case 5:
                    message = activity.getResources().getString(R.string.apache_profile_response5);
                    showError(message);
                    break;

                // Unknown status codes reuse the status-0 message.
                default:
                    message = activity.getResources().getString(R.string.apache_profile_response0);
                    showError(message);
            }
        }
    }

    @SuppressLint ({"InflateParams", "SetTextI18n"})
    private void showProfile(final ProfileData profileData)
    {
        // Checks if dialog is showing and dismiss it to reload again
        if (dialog != null && dialog.isShowing()) dialog.dismiss();

        String country       = profileData.getCountry();
        String city          = profileData.getCity();
        String sex          = profileData.getSex();
        String age           = profileData.getAge();
        String photo         = profileData.getPhoto();
        String state         = profileData.getState();
        String phrase        = profileData.getPhrase();
        String emoticon      = profileData.getEmoticon();
        String reg_date      = profileData.getRegDate();

        // For example, age "25" becomes ", 25 " plus the profile_years string, which is later
        // appended to the gender text. An empty age, or either spelling of the anonymous marker
        // matched case-insensitively, gives an empty suffix.
        if (!age.toLowerCase().equalsIgnoreCase("Anonimo".toLowerCase()) && !age.toLowerCase().equalsIgnoreCase("Anónimo") && !age.isEmpty())
        {
            age = ", " + age + " " + activity.getResources().getString(R.string.profile_years);
        }

        else age = "";

        // Inflated without a parent because the dialog supplies its own container through setView,
        // which is also why InflateParams is suppressed.
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_profile, null);

        final LinearLayout root           = dialogView.findViewById(R.id.profile_root);
        final ObservableScrollView scroll = dialogView.findViewById(R.id.profile_content);
        final ImageView photoView         = dialogView.findViewById(R.id.profile_photo);
        final ImageView emoticonView      = dialogView.findViewById(R.id.profile_emoticon);
        final TextView comments           = dialogView.findViewById(R.id.profile_comments);
        final TextView gender             = dialogView.findViewById(R.id.profile_gender);
        final TextView location           = dialogView.findViewById(R.id.profile_ubication);
        final TextView dating             = dialogView.findViewById(R.id.profile_dating);
        final TextView time               = dialogView.findViewById(R.id.profile_time);
        final TextView title              = dialogView.findViewById(R.id.profile_title);
        final ImageButton closeButton     = dialogView.findViewById(R.id.profile_close);
        final ProgressBar progress        = dialogView.findViewById(R.id.profile_progress);

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reads the dialog field at click time. builder.create assigns it before show, so
                // it is set by the time the button can be clicked.
                dialog.dismiss();
            }
        });

        title.setText(user.getNick());

        Drawable gender_icon   = null;
        Drawable location_icon = null;
        Drawable dating_icon   = null;
        Drawable time_icon     = null;

        try
        {
            gender_icon   = ContextCompat.getDrawable(activity, R.drawable.p_sexo);
            location_icon = ContextCompat.getDrawable(activity, R.drawable.p_ubicacion);
            dating_icon   = ContextCompat.getDrawable(activity, R.drawable.p_estado);
            time_icon     = ContextCompat.getDrawable(activity, R.drawable.p_alta);
        }

        catch (Exception e)
        {
            // Ignore
        }

        // Icons are attached only when all four loaded; otherwise the rows show text alone.
        if (gender_icon != null && location_icon != null && dating_icon != null && time_icon != null)
        {
            // Icons are tinted with the same colour as the text, so they follow the light or dark
            // theme.
            int textColor = !theme.isDarkTheme() ? activity.getResources().getColor(R.color.colorText) :
                    activity.getResources().getColor(R.color.colorTextDark);

            if (theme.isDarkTheme())
            {
                comments.setBackgroundColor(activity.getResources().getColor(R.color.colorDarkBackground));
            }

            ThemeHelper.setDrawableTint(gender_icon, textColor);
            ThemeHelper.setDrawableTint(location_icon, textColor);
            ThemeHelper.setDrawableTint(dating_icon, textColor);
            ThemeHelper.setDrawableTint(time_icon, textColor);

            // All four icons become squares sized at 40% of the gender icon's intrinsic height,
            // e.g. 60 px gives 24 × 24. Bounds must be set first, because setCompoundDrawables
            // uses them as given.
            int icon_width = (int) (gender_icon.getIntrinsicHeight() * 0.4);

            gender_icon.setBounds(0, 0, icon_width, icon_width);
            location_icon.setBounds(0, 0, icon_width, icon_width);
            dating_icon.setBounds(0, 0, icon_width, icon_width);
            time_icon.setBounds(0, 0, icon_width, icon_width);
            gender.setCompoundDrawables(gender_icon, null, null, null);
            location.setCompoundDrawables(location_icon, null, null, null);
            dating.setCompoundDrawables(dating_icon, null, null, null);
            time.setCompoundDrawables(time_icon, null, null, null);
        }

        // Phrases of five characters or fewer are hidden, e.g. "hola!" is not shown but "hola!!"
        // is.
        if (!phrase.isEmpty() && phrase.length() > 5)
        {
            comments.setVisibility(View.VISIBLE);
            comments.setText(TextHelper.toSpanned(phrase));
        }

        else comments.setVisibility(View.GONE);

        // The leading space separates the text from its icon, and the age suffix built above
        // follows the formatted gender.
        gender.setText(TextUtils.concat(" ", TextHelper.toSpanned(formatter.formatGender(sex) + age)));
        // The country is formatted and wrapped in bold tags before toSpanned, followed by the raw
        // city.
        location.setText(
                TextUtils.concat(" ", TextHelper.toSpanned("<b>" + formatter.formatCountry(country) + "</b> " + city)));
        dating.setText(" " + formatter.formatStatus(state));
        // Surrounding whitespace is trimmed from the registration date before it is formatted.
        time.setText(" " + formatter.formatRegDate(reg_date.trim()));

        ScrollViewListener scrollListener = new ScrollViewListener()
        {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY)
            {
                // Moves the photo down by 70% of the scroll offset, e.g. scrolling 100 px shifts
                // it 70 px, so it scrolls slower than the content.
                photoView.setTranslationY(y * 0.7f);
            }
        };

        scroll.setScrollViewListener(scrollListener);
        // Looks up a drawable named "i_" plus the lowercased emoticon. getIdentifier returns 0 for
        // an unknown name, and a resource id of 0 clears the background.
        emoticonView.setBackgroundResource(activity.getResources()
                .getIdentifier("i_" + emoticon.toLowerCase(), "drawable", activity.getPackageName()));

        // onPostExecute already runs on the UI thread, so runOnUiThread runs this block at once,
        // before the dialog below is built.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                // An empty photo value loads the bundled default image, which is also the
                // placeholder while a remote photo downloads.
                RequestCreator load = photo.isEmpty() ? Picasso.with(activity).load(R.drawable.photo_default)
                        : Picasso.with(activity).load(photo);

                // Both caches are skipped, so every opening downloads the photo again and shows
                // the current one.
                load.memoryPolicy(MemoryPolicy.NO_CACHE);
                load.networkPolicy(NetworkPolicy.NO_CACHE);
                load.placeholder(R.drawable.photo_default);
                load.noFade();
                // Both callbacks reveal the content and hide the spinner, so the profile becomes
                // visible whether or not the photo loads.
                load.into(photoView, new Callback() {
                    @Override
                    public void onError() {
                        scroll.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess() {
                        scroll.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);
                    }
                });

                // Runs once after the first layout pass and removes itself so later passes don't
                // repeat it. It sets the photo height to the root's measured width, making the
                // photo area square, e.g. a 720 px wide dialog gives a 720 px tall photo.
                root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // removeOnGlobalLayoutListener exists only from API 16, so older devices
                        // use the older method name.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        {
                            root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else
                        {
                            root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        photoView.getLayoutParams().height = root.getMeasuredWidth();
                    }
                });

                // CENTER_CROP fills the square and crops whatever overflows.
                photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        });

        // The dialog style follows the same dark-theme flag used for the text colours.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                ThemeHelper.getProfileThemeStyle(theme.isDarkTheme()));
        builder.setCancelable(true);
        builder.setView(dialogView);

        dialog = builder.create();

        dialog.show();
    }

    private void showError(String message)
    {
        // Every error reaches the user as a toast through ToastHelper, never as a dialog.
        new ToastHelper(activity, message, 2).show();
    }
}
