package es.dradato.util;

import android.content.Context;

import es.dradato.R;

import java.text.DateFormat;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Turns the Spanish values the profile server stores (the same values the edit form sends) into
 * the labels of the current language. A value it does not know comes back unchanged.
 */
public class ProfileFormatter {

    private final Context context;
    private final HashMap<String, Integer> genders = new HashMap<>();
    private final HashMap<String, Integer> countries = new HashMap<>();
    private final HashMap<String, Integer> statuses = new HashMap<>();

    public ProfileFormatter(Context context) {
        this.context = context;

        genders.put("anonimo", R.string.array_anonymous);
        genders.put("hombre", R.string.array_male);
        genders.put("mujer", R.string.array_female);

        countries.put("anonimo", R.string.array_anonymous);
        countries.put("argentina", R.string.country_argentina);
        countries.put("bolivia", R.string.country_bolivia);
        countries.put("brasil", R.string.country_brasil);
        countries.put("canada", R.string.country_canada);
        countries.put("chile", R.string.country_chile);
        countries.put("colombia", R.string.country_colombia);
        countries.put("costa rica", R.string.country_costa_rica);
        countries.put("cuba", R.string.country_cuba);
        countries.put("republica dominicana", R.string.country_dominicana);
        countries.put("ecuador", R.string.country_ecuador);
        countries.put("el salvador", R.string.country_el_salvador);
        countries.put("espana", R.string.country_espana);
        countries.put("francia", R.string.country_francia);
        countries.put("guatemala", R.string.country_guatemala);
        countries.put("honduras", R.string.country_honduras);
        countries.put("italia", R.string.country_italia);
        countries.put("mexico", R.string.country_mexico);
        countries.put("nicaragua", R.string.country_nicaragua);
        countries.put("panama", R.string.country_panama);
        countries.put("paraguay", R.string.country_paraguay);
        countries.put("peru", R.string.country_peru);
        countries.put("puerto rico", R.string.country_puerto_rico);
        countries.put("uruguay", R.string.country_uruguay);
        countries.put("usa", R.string.country_usa);
        countries.put("venezuela", R.string.country_venezuela);
        countries.put("otro", R.string.array_other);

        statuses.put("anonimo", R.string.array_anonymous);
        statuses.put("soltero/a", R.string.array_status_single);
        statuses.put("buscando algo", R.string.array_status_finding);
        statuses.put("en pareja", R.string.array_status_couple);
        statuses.put("casado/a", R.string.array_status_married);
        statuses.put("separado/a", R.string.array_status_separated);
        statuses.put("divorciado/a", R.string.array_status_divorced);
        statuses.put("viudo/a", R.string.array_status_widower);
    }

    public String formatGender(String value) {
        return format(genders, value);
    }

    public String formatCountry(String value) {
        return format(countries, value);
    }

    public String formatStatus(String value) {
        return format(statuses, value);
    }

    /**
     * The sign-up date ("yyyy-MM-dd", optionally followed by a time) as a date of the current
     * language. Anything else comes back unchanged.
     */
    public String formatRegDate(String value) {
        if (value == null || value.length() < 10) {
            return value;
        }
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value.substring(0, 10));
            return DateFormat.getDateInstance(DateFormat.LONG, context.getResources().getConfiguration().locale).format(date);
        } catch (ParseException e) {
            return value;
        }
    }

    private String format(HashMap<String, Integer> labels, String value) {
        if (value == null) {
            return "";
        }
        // Accents and letter case are ignored, so "Anónimo" and "España" are found too.
        String key = Normalizer.normalize(value.trim().toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        Integer label = labels.get(key);
        return label != null ? context.getString(label) : value;
    }
}
