package es.dradato.ui;

/**
 * Turns chat text into plain text for notifications, status lines and copying.
 */
public class TextFormatter {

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
        return TextFormatter2.replaceEmoticons(stripFormatting(text)).toString();
    }
}
