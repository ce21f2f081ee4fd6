/*
 * Immutable holder of the account profile fields, all kept as the server's strings with no parsing
 * or checks. Age stays text, so any numeric use needs parsing by the caller.
 */
package es.dradato.model;

/**
 * The account profile as the server sends it (cuenta.php): NICK, PAIS, CIUDAD, SEXO, EDAD, FOTO,
 * ESTADO, FRASE, EMOTICON and CONDICION ("usuario" or "off"), in that order.
 */
public class ChatMessage {

    private final String nick;
    private final String country;
    private final String city;
    private final String gender;
    private final String age;
    private final String photo;
    private final String status;
    private final String description;
    private final String emoticon;
    private final String condition;

    /**
     * Arguments follow the server's field order, so a caller reading fields by position can pass
     * them straight through. Since all ten are Strings, swapping two would still compile but
     * mislabel the fields.
     */
    public ChatMessage(String nick, String country, String city, String gender, String age, String photo,
                       String status, String description, String emoticon, String condition) {
        this.nick = nick;
        this.country = country;
        this.city = city;
        this.gender = gender;
        this.age = age;
        this.photo = photo;
        this.status = status;
        this.description = description;
        this.emoticon = emoticon;
        this.condition = condition;
    }

    public String getNick() {
        return nick;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public String getGender() {
        return gender;
    }

    public String getAge() {
        return age;
    }

    public String getPhoto() {
        return photo;
    }

    public String getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    public String getEmoticon() {
        return emoticon;
    }

    /**
     * Returns the raw CONDICION text; values other than "usuario" or "off" are stored unchanged.
     */
    public String getCondition() {
        return condition;
    }
}
