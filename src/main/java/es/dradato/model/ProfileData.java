/*
 * Mutable bean filled field by field from a profile response. Every String field starts null and
 * status starts at 0 until its setter runs, so fields a parser never sets stay null. The status
 * code is stored next to the profile data so that one object carries both the result and the
 * content.
 */
package es.dradato.model;

/**
 * Another user's public profile (perfil.php) and the STATUS code of the request that loaded it.
 */
public class ProfileData {

    /**
     * Stays 0 until setStatus is called.
     */
    private int status;
    private String nick;
    private String country;
    private String city;
    private String sex;
    private String age;
    private String photo;
    private String state;
    private String phrase;
    private String emoticon;
    /**
     * Kept as the server's text; no date parsing happens here.
     */
    private String regDate;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPhrase() {
        return phrase;
    }

    public void setPhrase(String phrase) {
        this.phrase = phrase;
    }

    public String getEmoticon() {
        return emoticon;
    }

    public void setEmoticon(String emoticon) {
        this.emoticon = emoticon;
    }

    public String getRegDate() {
        return regDate;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }
}
