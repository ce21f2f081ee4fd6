package es.dradato.ui;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers that build SpannableStrings for chat text: bold or colored text, bold hashtags
 * and emoticon-to-emoji replacement. Every path returns a new SpannableString. stripFormatting and
 * format turn chat text into plain text for notifications, status lines and copying.
 */
public abstract class TextFormatter {
    /**
     * Built once at class load and only read afterwards. Keys are matched literally and
     * case-sensitively, so ":D" matches but ":d" does not, and "xd" matches but "XD" does not.
     */
    private static final HashMap<String, String> emoticons = createEmoticonMap();

    /**
     * Keys are the typed shortcuts and values the text that replaces them. The matching pattern is
     * an alternation in HashMap iteration order, which is unspecified. If one key were a prefix of
     * another, which one wins would be arbitrary. No key here is a prefix of another; the closing
     * ")" keeps the parenthesised ones apart.
     */
    private static HashMap<String, String> createEmoticonMap() {
        HashMap<String, String> map = new HashMap<>();

        // Emoticons
        map.put(":)", "\ud83d\ude00");
        map.put(":(", "\ud83d\ude41");
        map.put(":o", "\ud83d\ude2f");
        map.put(":p", "\ud83d\ude1b");
        map.put(":D", "\ud83d\ude01");
        map.put("xd", "\ud83d\ude06");
        map.put(":|", "\ud83d\ude10");
        map.put(":X", "\ud83e\udd22");
        map.put(":s", "\ud83d\ude43");
        map.put("x.x", "\ud83d\ude16");
        map.put(";)", "\ud83d\ude09");
        map.put("(8)", "\ud83d\ude0e");
        map.put(";(", "\ud83d\ude2d");
        map.put(":@", "\ud83d\ude21");
        map.put("(6)", "\ud83d\ude08");
        map.put("(a)", "\ud83d\ude07");
        map.put(":$", "\ud83d\ude33");
        map.put("(k)", "\ud83d\ude18");
        map.put(":*", "\ud83d\ude17");
        map.put("(mmm)", "\ud83e\udd14");
        map.put("(enamorado)", "\ud83d\ude0d");
        map.put("(arrogante)", "\ud83d\ude12");
        map.put("(ira)", "\ud83d\ude24");
        map.put("(nervios)", "\ud83d\ude31");
        map.put("(jaja)", "\ud83d\ude02");
        map.put("(juju)", "\ud83e\udd23");
        map.put("(jiji)", "\ud83d\ude1a");
        map.put("(jeje)", "\ud83d\ude05");
        map.put("(protesta)", "\ud83d\ude29");
        map.put("(miedo)", "\ud83d\ude31");
        map.put("(sueno)", "\ud83d\ude34");
        map.put("(cansado)", "\ud83d\ude30");
        map.put("(presumir)", "\ud83d\ude0a");
        map.put("(apenado)", "\ud83d\ude14");
        map.put("(nerd)", "\ud83e\udd13");
        map.put("(asco)", "\ud83e\udd2e");
        map.put("(tonto)", "\ud83d\ude1c");
        map.put("(golpeado)", "\ud83e\udd15");
        map.put("(aplauso)", "\ud83d\udc4f");
        map.put("(bailar)", "\ud83d\ude4f");
        map.put("(borracho)", "\ud83d\ude2b");
        map.put("(hambre)", "\ud83d\ude0b");
        map.put("(cowboy)", "\ud83e\udd20");
        map.put("(mudo)", "\ud83e\udd2b");
        map.put("(colgado)", "\ud83e\udd2a");
        map.put("(baba)", "\ud83d\ude0b");
        map.put("(nose)", "\ud83d\ude0f");
        map.put("(rezando)", "\ud83d\ude4f");
        map.put("(escondido)", "\ud83e\udd2b");
        map.put("(lagrimas)", "\ud83d\ude2a");
        map.put("(sarcastico)", "\ud83d\ude11");
        map.put("(conforme)", "\ud83d\ude0a");
        map.put("(explota)", "\ud83e\udd2f");
        map.put("(zzz)", "\ud83d\ude34");
        map.put("(pisado)", "\ud83d\ude37");
        map.put("(distraido)", "\ud83d\ude44");
        map.put("(broma)", "\ud83d\ude01");
        map.put("(fiebre)", "\ud83e\udd27");
        map.put("(kk)", "\ud83d\ude18");

        map.put("(gorila)", "\ud83d\udc35");
        map.put("(detective)", "\ud83e\uddd0");
        map.put("(mentira)", "\ud83d\ude20");
        map.put("(payaso)", "\ud83e\udd21");
        map.put("(resfrio)", "\ud83e\udd27");
        map.put("(vampiro)", "\ud83d\udc79");
        map.put("(alien)", "\ud83d\udc7d");
        map.put("(policia)", "\ud83d\udc6e");
        map.put("(mascara)", "\ud83d\udc7a");
        map.put("(mciego)", "\ud83d\ude48");
        map.put("(msordo)", "\ud83d\ude49");
        map.put("(mmudo)", "\ud83d\ude4a");
        map.put("(bicho)", "\ud83d\udc1e");
        map.put("(caballo)", "\ud83d\udc34");
        map.put("(cerdo)", "\ud83d\udc37");
        map.put("(conejo)", "\ud83d\udc30");
        map.put("(gallina)", "\ud83d\udc14");
        map.put("(gato)", "\ud83d\udc31");
        map.put("(mono)", "\ud83d\udc35");
        map.put("(oso)", "\ud83d\udc3b");
        map.put("(panda)", "\ud83d\udc3c");
        map.put("(perro)", "\ud83d\udc36");
        map.put("(pollo)", "\ud83d\udc24");
        map.put("(rata)", "\ud83d\udc2d");
        map.put("(sapo)", "\ud83d\udc38");
        map.put("(tigre)", "\ud83d\udc2f");
        map.put("(vaca)", "\ud83d\udc2e");
        map.put("(buho)", "\ud83e\udd89");
        map.put("(ciervo)", "\ud83e\udd8c");
        map.put("(leon)", "\ud83e\udd81");
        map.put("(zorro)", "\ud83e\udd8a");

        map.put("(l)", "\ud83d\udc97");
        map.put("(lr)", "\ud83d\udc94");
        map.put("(f)", "\ud83c\udf39");
        map.put("(fm)", "\ud83e\udd40");
        map.put("(flores)", "\ud83d\udc90");
        map.put("(cupido)", "\ud83d\udc98");
        map.put("(muack)", "\ud83d\udc8b");
        map.put("(stop)", "\u270b\ud83c\udffb");
        map.put("(bye)", "\ud83d\udc4b");

        map.put("->", "\ud83d\udc49");
        map.put("<-", "\ud83d\udc48");
        map.put("(mal)", "\ud83d\udc4e");
        map.put("(bien)", "\ud83d\udc4d");
        map.put("(punch)", "\ud83d\udc4a");
        map.put("(arriba)", "\ud83d\udc46");
        map.put("(abajo)", "\ud83d\udc47");
        map.put("(puno)", "\ud83e\udd1b");
        map.put("(victoria)", "\ud83e\udd1e");
        map.put("(musculos)", "\ud83d\udcaa");
        map.put("(nariz)", "\ud83d\udc43");
        map.put("(oreja)", "\ud83d\udc42");

        map.put(".i.", "\ud83d\udd95");
        map.put(".v.", "\ud83e\udd18");

        map.put("(boca)", "\ud83d\udc44");
        map.put("(lengua)", "\ud83d\udc45");
        map.put("(ojo)", "\ud83d\udc41");
        map.put("(ojos)", "\ud83d\udc40");
        map.put("(gotas)", "\ud83d\udca6");
        map.put("(gas)", "\ud83d\udca8");
        map.put("(huellas)", "\ud83d\udc63");

        map.put("(abuelo)", "\ud83d\udc74");
        map.put("(abuela)", "\ud83d\udc75");
        map.put("(bebe)", "\ud83d\udc76");
        map.put("(enamorados)", "\ud83d\udc8f");
        map.put("(pareja)", "\ud83d\udc6b");

        map.put("(b)", "\ud83c\udf7a");
        map.put("(c)", "\ud83c\udf75");
        map.put("(licor)", "\ud83e\udd43");
        map.put("(pizza)", "\ud83c\udf55");
        map.put("(trago)", "\ud83c\udf79");
        map.put("(paleta)", "\ud83c\udf6d");
        map.put("(chocolate)", "\ud83c\udf6b");
        map.put("(manzana)", "\ud83c\udf4e");
        map.put("(platano)", "\ud83c\udf4c");
        map.put("(palomitas)", "\ud83c\udf7f");
        map.put("(hotdog)", "\ud83c\udf2d");

        map.put("(helado)", "\ud83c\udf66");
        map.put("(biberon)", "\ud83c\udf7c");

        map.put("(pepino)", "\ud83e\udd52");
        map.put("(zanahoria)", "\ud83e\udd55");

        map.put("(bomba)", "\ud83d\udca3");
        map.put("(caca)", "\ud83d\udca9");

        map.put("(camara)", "\ud83d\udcf7");
        map.put("(idea)", "\ud83d\udca1");
        map.put("(lupa)", "\ud83d\udd0d");
        map.put("(movil)", "\ud83d\udcf1");
        map.put("(musica)", "\ud83c\udfb5");
        map.put("(pc)", "\ud83d\udcbb");
        map.put("(regalo)", "\ud83c\udf81");
        map.put("(telefono)", "\ud83d\udcde");

        map.put("(ci)", "\ud83d\udeac");
        map.put("(pildora)", "\ud83d\udc8a");
        map.put("(tv)", "\ud83d\udcfa");

        map.put("(calavera)", "\ud83d\udc80");
        map.put("(fantasma)", "\ud83d\udc7b");
        map.put("(calabaza)", "\ud83c\udf83");
        map.put("(fuego)", "\ud83d\udd25");

        map.put("(ambulancia)", "\ud83d\ude91");
        map.put("(patrullero)", "\ud83d\ude93");
        map.put("(bomberos)", "\ud83d\ude92");
        map.put("(bus)", "\ud83d\ude90");
        map.put("(bici)", "\ud83d\udeb2");
        map.put("(avion)", "\u2708");
        map.put("(cohete)", "\ud83d\ude80");
        map.put("(taxi)", "\ud83d\ude95");
        map.put("(moto)", "\ud83c\udfcd");

        map.put("(anillo)", "\ud83d\udc8d");
        map.put("(candado)", "\ud83d\udd12");
        map.put("(coche)", "\ud83d\ude99");
        map.put("(dinero)", "\ud83d\udcb5");
        map.put("(ducha)", "\ud83d\udec1");
        map.put("(gafas)", "\ud83d\udc53");
        map.put("(guitarra)", "\ud83c\udfb8");

        map.put("(inodoro)", "\ud83d\udebd");
        map.put("(baila)", "\ud83d\udc83");
        map.put("(baila2)", "\ud83d\udd7a");
        map.put("(gota)", "\ud83d\udca7");
        map.put("(mundo)", "\ud83c\udf0d");

        map.put("(brindar)", "\ud83e\udd42");

        map.put("(anuncio)", "\ud83d\udce2");
        map.put("(banera)", "\ud83d\udec1");

        map.put("(flor)", "\ud83c\udf3c");
        map.put("(hongo)", "\ud83c\udf44");
        map.put("(arbol)", "\ud83c\udf33");
        map.put("(cactus)", "\ud83c\udf35");
        map.put("(arcoiris)", "\ud83c\udf08");
        map.put("(sol)", "\ud83c\udf1e");
        map.put("(luna)", "\ud83c\udf19");

        map.put("(papanoel)", "\ud83c\udf85");
        map.put("(navidad)", "\ud83c\udf84");

        map.put("(mate)", "\ud83e\uddc9");

        map.put("(music)", "\ud83c\udfb5");

        // Banderas
        map.put("=alemania", "\ud83c\udde9\ud83c\uddea");
        map.put("=argentina", "\ud83c\udde6\ud83c\uddf7");
        map.put("=bolivia", "\ud83c\udde7\ud83c\uddf4");
        map.put("=brasil", "\ud83c\udde7\ud83c\uddf7");
        map.put("=canada", "\ud83c\udde8\ud83c\udde6");
        map.put("=chile", "\ud83c\udde8\ud83c\uddf1");
        map.put("=colombia", "\ud83c\udde8\ud83c\uddf4");
        map.put("=costarica", "\ud83c\udde8\ud83c\uddf7");
        map.put("=cuba", "\ud83c\udde8\ud83c\uddfa");
        map.put("=dominicana", "\ud83c\udde9\ud83c\uddf2");
        map.put("=ecuador", "\ud83c\uddea\ud83c\udde8");
        map.put("=elsalvador", "\ud83c\uddf8\ud83c\uddfb");
        map.put("=espana", "\ud83c\uddea\ud83c\uddf8");
        map.put("=francia", "\ud83c\uddeb\ud83c\uddf7");
        map.put("=guatemala", "\ud83c\uddec\ud83c\uddf9");
        map.put("=honduras", "\ud83c\udded\ud83c\uddf3");
        map.put("=italia", "\ud83c\uddee\ud83c\uddf9");
        map.put("=mexico", "\ud83c\uddf2\ud83c\uddfd");
        map.put("=nicaragua", "\ud83c\uddf3\ud83c\uddee");
        map.put("=panama", "\ud83c\uddf5\ud83c\udde6");
        map.put("=paraguay", "\ud83c\uddf5\ud83c\uddfe");
        map.put("=peru", "\ud83c\uddf5\ud83c\uddea");
        map.put("=puertorico", "\ud83c\uddf5\ud83c\uddf7");
        map.put("=uruguay", "\ud83c\uddfa\ud83c\uddfe");
        map.put("=usa", "\ud83c\uddfa\ud83c\uddf8");
        map.put("=venezuela", "\ud83c\uddfb\ud83c\uddea");

        // Numeros
        map.put("3\u20e3", "");
        map.put("4\u20e3", "");
        map.put("5\u20e3", "");
        map.put("6\u20e3", "");
        map.put("7\u20e3", "");
        map.put("8\u20e3", "");
        map.put("9\u20e3", "");
        map.put("\ud83d\udd1f", "");
        map.put("0\u20e3", "");
        map.put("2\u20e3", "");
        map.put("1\u20e3", "");

        return map;
    }

    /**
     * Bolds the whole text. Null or whitespace-only text skips the span and goes to the plain
     * constructor below, null as an empty string.
     */
    public static SpannableString bold(String text) {
        if (text != null && text.trim().length() > 0) {

            SpannableString spannableString = new SpannableString(text);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            return spannableString;
        }

        return new SpannableString(text == null ? "" : text);
    }

    /**
     * Bolds every '#' together with any whitespace after it and the next run of non-space chars.
     * For example, "ver # tema ya" gets a span from 4 to 10, covering "# tema". \s* also crosses
     * line breaks. A trailing "#" with nothing after it stays plain because \S+ needs at least one
     * char.
     */
    public static SpannableString boldHashtags(SpannableString text) {
        if (text != null && text.length() > 0) {
            Pattern hashtagPattern = Pattern.compile("#\\s*(\\S+)");
            Matcher matcher = hashtagPattern.matcher(text);

            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
            while (matcher.find()) {
                spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Wraps the builder back into a SpannableString so callers always get the same type,
            // with the hashtag spans included.
            return new SpannableString(spannableStringBuilder);
        }

        return new SpannableString(text == null ? "" : text);
    }

    /**
     * Applies color and bold over the same full range. color is a packed ARGB int, not a resource
     * id.
     */
    public static SpannableString colorBold(String text, int color) {
        if (text != null && text.trim().length() > 0) {

            SpannableString spannableString = new SpannableString(text);
            spannableString.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            return spannableString;
        }

        return new SpannableString(text == null ? "" : text);
    }


    /**
     * Replaces each shortcut with its emoji, scanning left to right. The earliest match wins and
     * matches never overlap, so "hola :)(l)" gets two replacements. The result carries no spans.
     */
    public static SpannableString replaceEmoticons(String text) {
        if (text != null && text.trim().length() > 0) {
            // The pattern is rebuilt from the map on every call. The map never changes, so each
            // call builds the same alternation.
            String[] keys = emoticons.keySet().toArray(new String[0]);
            // Only a starting capacity. The builder grows as needed, since each quoted key is
            // longer than 3 chars.
            StringBuilder builder = new StringBuilder(keys.length * 3);
            builder.append('(');

            for (String key : keys) {
                // Pattern.quote makes metacharacters in keys like "(8)", ":$" and ".i." match
                // literally. Without it, "(8)" would be a group matching just "8".
                builder.append(Pattern.quote(key)).append('|');
            }

            // Turns the last '|' into the closing ')'. For example, keys ":)" and ";)" give
            // (\Q:)\E|\Q;)\E). The map is never empty, so a trailing '|' always exists.
            builder.replace(builder.length() - 1, builder.length(), ")");
            Pattern pattern = Pattern.compile(builder.toString());

            Matcher matcher = pattern.matcher(text);
            StringBuffer stringBuffer = new StringBuffer();

            while (matcher.find()) {
                String replacement = emoticons.get(matcher.group());

                // Every match is a key, so this lookup finds a value. If one were missing,
                // skipping appendReplacement keeps the matched text, because the next append
                // copies from the last append position.
                if (replacement != null) {
                    // appendReplacement reads '$' and '\' in the replacement as group references
                    // and escapes, so values must not contain them unless passed through
                    // Matcher.quoteReplacement.
                    matcher.appendReplacement(stringBuffer, replacement);
                }
            }

            // Copies the text after the last match. Without it, everything past the final emoticon
            // would be lost, or the whole text when nothing matched.
            matcher.appendTail(stringBuffer);

            return new SpannableString(stringBuffer.toString());

        }

        return new SpannableString(text == null ? "" : text);
    }

    /**
     * Removes the IRC control codes: bold, colour (with its foreground,background digits), reset,
     * reverse, italic, underline and strike-through.
     */
    public static String stripFormatting(String text) {
        if (text == null) return null;
        return text.replaceAll("\u0003(\\d{1,2}(,\\d{1,2})?)?", "")
                .replaceAll("[\u0002\u000f\u0016\u001d\u001e\u001f]", "");
    }

    /**
     * Plain text with the emoticon shortcuts turned into emoji.
     */
    public static String format(String text) {
        if (text == null) return null;
        return replaceEmoticons(stripFormatting(text)).toString();
    }
}
