/*
 * Immutable row for the country list. flag is a drawable resource id, and code is a text field
 * separate from the numeric id that is stored as the choice.
 */
package es.dradato.model;

/**
 * One row of the country list: id (stored as the chosen country), shown name, code and flag drawable.
 */
public class Country {

    private final int id;
    private final String name;
    private final String code;
    private final int flag;

    public Country(int id, String name, String code, int flag) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.flag = flag;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public int getFlag() {
        return flag;
    }
}
