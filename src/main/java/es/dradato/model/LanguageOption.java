/*
 * Immutable label and icon pair; the -1 icon value is kept as given, so code that loads the icon
 * must check for it first.
 */
package es.dradato.model;

/**
 * One row of a menu or language list: a label and an icon resource (-1 = no icon).
 */
public class LanguageOption {

    private final String label;
    private final int icon;

    public LanguageOption(String label, int icon) {
        this.label = label;
        this.icon = icon;
    }

    public String getLabel() {
        return label;
    }

    public int getIcon() {
        return icon;
    }
}
