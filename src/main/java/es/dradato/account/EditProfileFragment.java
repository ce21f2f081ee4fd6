/*
 * Lets the user pick profile fields from five spinners and two text inputs, then hands the result
 * to the host activity as a ChatMessage. The constructor stores the host activity, the optional
 * profile and the mode, and casts the activity to ChatEventListener. onViewCreated then binds the
 * views and builds each option list with its adapter, and only after that fills the form from the
 * profile. Each option list is both the adapter's data and the lookup used on save, so a spinner
 * position maps straight to a stored value. Both buttons share one click listener that reads the
 * selections and calls the listener.
 */
package es.dradato.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import es.dradato.R;
import es.dradato.core.ChatEventListener;
import es.dradato.model.ChatMessage;
import es.dradato.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Form that builds a profile from spinners and text fields. With createMode false and a profile
 * given, the form is pre-filled and saving calls saveProfile. With createMode true, the form
 * starts at defaults and saving calls createProfile.
 */
@SuppressLint("ValidFragment")
public class EditProfileFragment extends Fragment {

    /**
     * Host activity from the constructor, used as the Context for the age adapter, the preferences
     * and the theme colours, and to run fillForm.
     */
    private Activity activity;
    /**
     * The same activity seen as ChatEventListener, which receives the profile built on save.
     */
    private ChatEventListener listener;

    /**
     * Set at construction, it decides whether onViewCreated pre-fills the form and which listener
     * method the save click calls.
     */
    private boolean createMode = false;

    /**
     * Used only to pre-fill the form, and stays null when the constructor receives null.
     */
    private ChatMessage profile;

    /**
     * Built in onViewCreated as value/label pairs in display order; a list index equals the
     * spinner position because each adapter reads the same list.
     */
    private ArrayList<SpinnerOption> countries;
    private ArrayList<SpinnerOption> genders;
    private ArrayList<SpinnerOption> statuses;
    private ArrayList<Emoticon> emoticons;

    /**
     * Adapters over those lists; the age adapter instead reads the edad string array resource.
     */
    private OptionAdapter countryAdapter;
    private OptionAdapter genderAdapter;
    private OptionAdapter statusAdapter;
    private EmoticonAdapter emoticonAdapter;
    private ArrayAdapter<CharSequence> ageAdapter;

    private Spinner countrySpinner;
    private Spinner genderSpinner;
    private Spinner statusSpinner;
    private Spinner ageSpinner;
    private Spinner emoticonSpinner;

    private EditText cityInput;
    private EditText commentInput;

    /**
     * Both buttons get the same save listener, so either one saves the form.
     */
    private Button firstButton;
    private Button secondButton;

    public EditProfileFragment() {
    }

    @SuppressLint("ValidFragment")
    public EditProfileFragment(Activity activity, Context context, ChatMessage profile, boolean createMode) {
        // A null profile leaves the field null, so onViewCreated skips fillForm.
        if(profile != null){
            this.profile = profile;
        }
        this.createMode = createMode;
        this.activity = activity;

        // If the activity does not implement ChatEventListener the cast throws, and the activity
        // is finished instead.
        try {
            listener = ((ChatEventListener) activity);
        } catch (ClassCastException e) {
            activity.finish();
        }
    }

    /**
     * Selects each spinner entry whose stored value equals the profile's value and copies the city
     * and description into the text inputs; it needs onViewCreated to have built every option list
     * and attached its adapter first.
     */
    private void fillForm(ChatMessage profile) {
        // indexOf over the values gives the adapter position; for a profile country of Chile the
        // values run Anonimo, Argentina, Bolivia, Brasil, Canada, Chile, so the spinner moves to
        // position 5.
        List<String> countryValues = new ArrayList<String>(countries.size());
        for (SpinnerOption item : countries) {
            countryValues.add(item.getValue());
        }
        countrySpinner.setSelection(countryValues.indexOf(profile.getCountry()));

        List<String> genderValues = new ArrayList<String>(genders.size());
        for (SpinnerOption item : genders) {
            genderValues.add(item.getValue());
        }
        genderSpinner.setSelection(genderValues.indexOf(profile.getGender()));

        List<String> statusValues = new ArrayList<String>(statuses.size());
        for (SpinnerOption item : statuses) {
            statusValues.add(item.getValue());
        }
        statusSpinner.setSelection(statusValues.indexOf(profile.getStatus()));


        // The age adapter is searched directly because its items are the age strings themselves.
        ageSpinner.setSelection(ageAdapter.getPosition(profile.getAge()));

        cityInput.setText(profile.getCity());
        commentInput.setText(profile.getDescription());

        List<String> emoticonValues = new ArrayList<String>(emoticons.size());
        for (Emoticon item : emoticons) {
            emoticonValues.add(item.getValue());
        }
        emoticonSpinner.setSelection(emoticonValues.indexOf(profile.getEmoticon()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        cityInput = (EditText) view.findViewById(R.id.edit_ciudad);
        commentInput = (EditText) view.findViewById(R.id.edit_comentarios);

        countrySpinner = (Spinner) view.findViewById(R.id.edit_pais);
        // Values are fixed strings that are saved in the profile and compared in fillForm; labels
        // come from string resources, so only the labels change with the locale.
        countries = new ArrayList<SpinnerOption>();
        countries.add(new SpinnerOption("Anonimo", getResources().getString(R.string.array_anonymous)));
        countries.add(new SpinnerOption("Argentina", getResources().getString(R.string.country_argentina)));
        countries.add(new SpinnerOption("Bolivia", getResources().getString(R.string.country_bolivia)));
        countries.add(new SpinnerOption("Brasil", getResources().getString(R.string.country_brasil)));
        countries.add(new SpinnerOption("Canada", getResources().getString(R.string.country_canada)));
        countries.add(new SpinnerOption("Chile", getResources().getString(R.string.country_chile)));
        countries.add(new SpinnerOption("Colombia", getResources().getString(R.string.country_colombia)));
        countries.add(new SpinnerOption("Costa Rica", getResources().getString(R.string.country_costa_rica)));
        countries.add(new SpinnerOption("Cuba", getResources().getString(R.string.country_cuba)));
        countries.add(new SpinnerOption("Republica Dominicana", getResources().getString(R.string.country_dominicana)));
        countries.add(new SpinnerOption("Ecuador", getResources().getString(R.string.country_ecuador)));
        countries.add(new SpinnerOption("El Salvador", getResources().getString(R.string.country_el_salvador)));
        countries.add(new SpinnerOption("España", getResources().getString(R.string.country_espana)));
        countries.add(new SpinnerOption("Francia", getResources().getString(R.string.country_francia)));
        countries.add(new SpinnerOption("Guatemala", getResources().getString(R.string.country_guatemala)));
        countries.add(new SpinnerOption("Honduras", getResources().getString(R.string.country_honduras)));
        countries.add(new SpinnerOption("Italia", getResources().getString(R.string.country_italia)));
        countries.add(new SpinnerOption("Mexico", getResources().getString(R.string.country_mexico)));
        countries.add(new SpinnerOption("Nicaragua", getResources().getString(R.string.country_nicaragua)));
        countries.add(new SpinnerOption("Panama", getResources().getString(R.string.country_panama)));
        countries.add(new SpinnerOption("Paraguay", getResources().getString(R.string.country_paraguay)));
        countries.add(new SpinnerOption("Peru", getResources().getString(R.string.country_peru)));
        countries.add(new SpinnerOption("Puerto Rico", getResources().getString(R.string.country_puerto_rico)));
        countries.add(new SpinnerOption("Uruguay", getResources().getString(R.string.country_uruguay)));
        countries.add(new SpinnerOption("USA", getResources().getString(R.string.country_usa)));
        countries.add(new SpinnerOption("Venezuela", getResources().getString(R.string.country_venezuela)));
        countries.add(new SpinnerOption("Otro", getResources().getString(R.string.array_other)));

        countryAdapter = new OptionAdapter(countries);
        countrySpinner.setAdapter(countryAdapter);

        genderSpinner = (Spinner) view.findViewById(R.id.edit_sexo);
        genders = new ArrayList<SpinnerOption>();
        genders.add(new SpinnerOption("Anonimo", getResources().getString(R.string.array_anonymous)));
        genders.add(new SpinnerOption("Hombre", getResources().getString(R.string.array_male)));
        genders.add(new SpinnerOption("Mujer", getResources().getString(R.string.array_female)));

        genderAdapter = new OptionAdapter(genders);
        genderSpinner.setAdapter(genderAdapter);

        statusSpinner = (Spinner) view.findViewById(R.id.edit_estado);
        statuses = new ArrayList<SpinnerOption>();
        statuses.add(new SpinnerOption("Anonimo", getResources().getString(R.string.array_anonymous)));
        statuses.add(new SpinnerOption("Soltero/a", getResources().getString(R.string.array_status_single)));
        statuses.add(new SpinnerOption("Buscando Algo", getResources().getString(R.string.array_status_finding)));
        statuses.add(new SpinnerOption("En Pareja", getResources().getString(R.string.array_status_couple)));
        statuses.add(new SpinnerOption("Casado/a", getResources().getString(R.string.array_status_married)));
        statuses.add(new SpinnerOption("Separado/a", getResources().getString(R.string.array_status_separated)));
        statuses.add(new SpinnerOption("Divorciado/a", getResources().getString(R.string.array_status_divorced)));
        statuses.add(new SpinnerOption("Viudo/a", getResources().getString(R.string.array_status_widower)));

        statusAdapter = new OptionAdapter(statuses);
        statusSpinner.setAdapter(statusAdapter);

        ageSpinner = (Spinner) view.findViewById(R.id.edit_edad);
        // The closed spinner uses item_spinner and the open list uses the platform dropdown
        // layout.
        ageAdapter = ArrayAdapter.createFromResource(activity, R.array.edad, R.layout.item_spinner);
        ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ageSpinner.setAdapter(ageAdapter);

        emoticonSpinner = (Spinner) view.findViewById(R.id.edit_emoticon);
        // Each emoticon value is also the suffix of its drawable name after i_, as in normal and
        // R.drawable.i_normal.
        emoticons = new ArrayList<Emoticon>();
        emoticons.add(new Emoticon("normal", getResources().getString(R.string.smile_normal), R.drawable.i_normal));
        emoticons.add(new Emoticon("alienado", getResources().getString(R.string.smile_alienado), R.drawable.i_alienado));
        emoticons.add(new Emoticon("bromista", getResources().getString(R.string.smile_bromista), R.drawable.i_bromista));
        emoticons.add(new Emoticon("cansado", getResources().getString(R.string.smile_cansado), R.drawable.i_cansado));
        emoticons.add(new Emoticon("dormido", getResources().getString(R.string.smile_dormido), R.drawable.i_dormido));
        emoticons.add(new Emoticon("ebrio", getResources().getString(R.string.smile_ebrio), R.drawable.i_ebrio));
        emoticons.add(new Emoticon("enamorado", getResources().getString(R.string.smile_enamorado), R.drawable.i_enamorado));
        emoticons.add(new Emoticon("enfadado", getResources().getString(R.string.smile_enfadado), R.drawable.i_enfadado));
        emoticons.add(new Emoticon("estropeado", getResources().getString(R.string.smile_estropeado), R.drawable.i_estropeado));
        emoticons.add(new Emoticon("feliz", getResources().getString(R.string.smile_feliz), R.drawable.i_feliz));
        emoticons.add(new Emoticon("hambriento", getResources().getString(R.string.smile_hambriento), R.drawable.i_hambriento));
        emoticons.add(new Emoticon("miedoso", getResources().getString(R.string.smile_miedoso), R.drawable.i_miedoso));
        emoticons.add(new Emoticon("nervioso", getResources().getString(R.string.smile_nervioso), R.drawable.i_nervioso));
        emoticons.add(new Emoticon("poseido", getResources().getString(R.string.smile_poseido), R.drawable.i_poseido));
        emoticons.add(new Emoticon("timido", getResources().getString(R.string.smile_timido), R.drawable.i_timido));
        emoticons.add(new Emoticon("triste", getResources().getString(R.string.smile_triste), R.drawable.i_triste));

        emoticonAdapter = new EmoticonAdapter(emoticons);
        emoticonSpinner.setAdapter(emoticonAdapter);

        // saveClickListener is already set here because field initializers run when the fragment
        // is constructed.
        firstButton = (Button) view.findViewById(R.id.edit_button1);
        firstButton.setOnClickListener(saveClickListener);
        secondButton = (Button) view.findViewById(R.id.edit_button2);
        secondButton.setOnClickListener(saveClickListener);
        
        // In the dark theme both button texts switch to colorDark.
        if (new Preferences(activity).isDarkTheme()) {
            firstButton.setTextColor(ContextCompat.getColor(activity, R.color.colorDark));
            secondButton.setTextColor(ContextCompat.getColor(activity, R.color.colorDark));
        }

        // Pre-filling runs last so that every spinner already has its adapter; runOnUiThread runs
        // the action at once when called on the UI thread and queues it otherwise.
        if(!createMode && profile != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fillForm(profile);
                }
            });
        }
    }

    /**
     * Reads each spinner's selected position and maps it through the list its adapter shows, so
     * the stored value is saved rather than the translated label; for example gender position 2
     * gives Mujer. The age is the selected string itself, and the text inputs are taken as typed.
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String country = countries.get(countrySpinner.getSelectedItemPosition()).getValue();
            String gender = genders.get(genderSpinner.getSelectedItemPosition()).getValue();
            String status = statuses.get(statusSpinner.getSelectedItemPosition()).getValue();
            String emoticon = emoticons.get(emoticonSpinner.getSelectedItemPosition()).getValue();
            String age = String.valueOf(ageSpinner.getSelectedItem());
            String city = cityInput.getText().toString();
            String comment = commentInput.getText().toString();

            // Fields that this form does not collect are passed as empty strings.
            ChatMessage chatMessage = new ChatMessage("", country, city, gender, age, "", status, comment, emoticon, "");
            if(!createMode){
                listener.saveProfile(chatMessage);
            }else{
                listener.createProfile(chatMessage);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates fragment_edit without attaching it; onViewCreated then looks up the views.
        return inflater.inflate(R.layout.fragment_edit, container, false);
    }

    /**
     * Shows the labels of a SpinnerOption list, with getItem returning the label and the item id
     * equal to the position. BaseAdapter's default dropdown view calls getView, so the closed
     * spinner and the open list share one row layout.
     */
    private class OptionAdapter extends BaseAdapter {
        private ArrayList<SpinnerOption> items;

        OptionAdapter(ArrayList<SpinnerOption> items) {
            this.items = items;
        }

        @Override
        public String getItem(int position) {
            return items.get(position).getLabel();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            SpinnerOption i = items.get(position);
            LayoutInflater mInflater = getLayoutInflater();
            LabelHolder holder;
            // A recycled row already carries its LabelHolder in its tag, so only a new row is
            // inflated and searched; either way the label is set again for the current position.
            if (convertView == null) {
                holder = new LabelHolder();
                convertView = mInflater.inflate(R.layout.item_spinner, null);
                holder.textView = (TextView) convertView.findViewById(R.id.textView);
                convertView.setTag(holder);
            } else {
                holder = (LabelHolder) convertView.getTag();
            }
            holder.textView.setText(i.getLabel());
            return convertView;
        }

        private class LabelHolder {
            TextView textView;
        }
    }

    /**
     * Follows the OptionAdapter pattern, with rows that also show the emoticon's icon.
     */
    private class EmoticonAdapter extends BaseAdapter {
        private ArrayList<Emoticon> emoticons;

        EmoticonAdapter(ArrayList<Emoticon> emoticons) {
            this.emoticons = emoticons;
        }

        @Override
        public String getItem(int position) {
            return emoticons.get(position).getLabel();
        }

        @Override
        public int getCount() {
            return emoticons.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            Emoticon i = emoticons.get(position);
            LayoutInflater mInflater = getLayoutInflater();
            EmoticonHolder holder;
            if (convertView == null) {
                holder = new EmoticonHolder();
                convertView = mInflater.inflate(R.layout.item_spinner_emoticon, null);
                holder.textView = (TextView) convertView.findViewById(R.id.textView);
                holder.iconView = (ImageView) convertView.findViewById(R.id.imageView);
                convertView.setTag(holder);
            } else {
                holder = (EmoticonHolder) convertView.getTag();
            }
            holder.textView.setText(i.getLabel());
            // The icon is set on every bind because a recycled row may still hold another
            // emoticon's icon.
            holder.iconView.setImageResource(i.getIconId());
            return convertView;
        }

        private class EmoticonHolder {
            TextView textView;
            ImageView iconView;
        }
    }

    /**
     * Pairs the value saved in a profile with the label shown to the user.
     */
    private static class SpinnerOption {
        private String value;
        private String label;

        SpinnerOption(String value, String label) {
            this.value = value;
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Adds a drawable resource id to the value/label pair; getIconId unboxes it to int.
     */
    private static class Emoticon {
        private String value;
        private String label;
        private Integer iconId;

        Emoticon(String value, String label, Integer iconId) {
            this.value = value;
            this.label = label;
            this.iconId = iconId;
        }

        public int getIconId() {
            return iconId;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }
    }
}
