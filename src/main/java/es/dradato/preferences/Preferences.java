/*
 * Reads and writes the app's settings in the default shared preferences, one key per setting.
 * Every key name and every fallback value comes from string resources, looked up through the
 * application context on each call. Setters write a single key with apply, which updates the
 * in-memory values at once and writes to disk in the background, so a getter called right after
 * sees the new value. Getters pass the resource default, converted from text, which is returned
 * whenever the key has never been written.
 */
package es.dradato.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import es.dradato.R;

public class Preferences {

	/**
	 * Default preferences for the given context's package; SettingsFragment's entries use keys
	 * from the same string resources.
	 */
	private final SharedPreferences prefs;
	/**
	 * Used only to resolve key names and default texts.
	 */
	private final Context appContext;
	/**
	 * Keeps only the application context of whatever context is passed, next to the preferences
	 * handle.
	 */
	public Preferences(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		appContext = context.getApplicationContext();
	}

	/**
	 * Each setter builds a fresh editor, puts one value and applies it, so two setters called in a
	 * row make two separate writes, not one batch.
	 */
	public void setFirstConversationShown(boolean value){
		prefs.edit().putBoolean(appContext.getString(R.string.key_first_conversation), value).apply();
	}

	public void setFirstMainShown(boolean value){
		prefs.edit().putBoolean(appContext.getString(R.string.key_first_main), value).apply();
	}

	/**
	 * Stored as an int under the key the font size seek bar in SettingsFragment also uses, so
	 * getFontSize reads both through getInt.
	 */
	public void setFontSize(int value){
		prefs.edit().putInt(appContext.getString(R.string.key_font_size), value).apply();
	}

	public void setLocale(String value){
		prefs.edit().putString(appContext.getString(R.string.key_locale), value).apply();
	}

	/**
	 * Kept as plain text; no format is checked here.
	 */
	public void setLoginDate(String value){
		prefs.edit().putString(appContext.getString(R.string.key_login_date), value).apply();
	}

	public void setLoginId(String value){
		prefs.edit().putString(appContext.getString(R.string.key_login_id), value).apply();
	}

	public void setMyNick(String value){
		prefs.edit().putString(appContext.getString(R.string.key_my_nick), value).apply();
	}

	public void setNotificationEnabled(boolean value){
		prefs.edit().putBoolean(appContext.getString(R.string.key_notification), value).apply();
	}

	/**
	 * Stored exactly as given; getMyPass returns the same string.
	 */
	public void setMyPass(String value){
		prefs.edit().putString(appContext.getString(R.string.key_my_pass), value).apply();
	}

	public void setMyPic(String value){
		prefs.edit().putString(appContext.getString(R.string.key_my_pic), value).apply();
	}

	public void setQueryBlocked(boolean value){
		prefs.edit().putBoolean(appContext.getString(R.string.key_query), value).apply();
	}

	public void setRatingsEnabled(boolean value){
		prefs.edit().putBoolean(appContext.getString(R.string.key_ratings), value).apply();
	}

	/**
	 * Replaces the stored count with the given value; nothing is incremented here.
	 */
	public void setRunNumber(int value){
		prefs.edit().putInt(appContext.getString(R.string.key_run_number), value).apply();
	}

	/**
	 * Same key that isSelectedCountry reads.
	 */
	public void setSelectedCountry(boolean value){ prefs.edit().putBoolean(appContext.getString(R.string.key_selected_country), value).apply();
	}

	public void setMyTerms(boolean value) {
		prefs.edit().putBoolean(appContext.getString(R.string.key_my_terms), value).apply();
	}

	/**
	 * Each boolean getter falls back to its resource default parsed with Boolean.parseBoolean,
	 * which gives true only for the text true in any letter case; for example, default text TRUE
	 * gives true, while 1 or yes gives false.
	 */
	public boolean isSelectedCountry() {
		return prefs.getBoolean(appContext.getString(R.string.key_selected_country), Boolean.parseBoolean(appContext.getString(R.string.default_selected_country)));
	}

	public boolean isSenderBackground() {
		return prefs.getBoolean(appContext.getString(R.string.key_sender_background), Boolean.parseBoolean(appContext.getString(R.string.default_sender_background)));
	}

	public boolean isShowBans() {
		return prefs.getBoolean(appContext.getString(R.string.key_show_bans), Boolean.parseBoolean(appContext.getString(R.string.default_show_bans)));
	}

	public boolean isShowInfo() {
		return prefs.getBoolean(appContext.getString(R.string.key_show_info), Boolean.parseBoolean(appContext.getString(R.string.default_show_info)));
	}

	public boolean isShowJoin() {
		return prefs.getBoolean(appContext.getString(R.string.key_show_join), Boolean.parseBoolean(appContext.getString(R.string.default_show_join)));
	}

	public boolean isShowKicks() {
		return prefs.getBoolean(appContext.getString(R.string.key_show_kicks), Boolean.parseBoolean(appContext.getString(R.string.default_show_kicks)));
	}

	public boolean isShowChangeNick() {
		return prefs.getBoolean(appContext.getString(R.string.key_show_changenick), Boolean.parseBoolean(appContext.getString(R.string.default_show_changenick)));
	}

	public boolean isShowPartQuit() {
		return prefs.getBoolean(appContext.getString(R.string.key_show_partquit), Boolean.parseBoolean(appContext.getString(R.string.default_show_partquit)));
	}

	public boolean isSoundHighlight() {
		return prefs.getBoolean(appContext.getString(R.string.key_sound_highlight), Boolean.parseBoolean(appContext.getString(R.string.default_sound_highlight)));
	}

	/**
	 * Reads the key that setMyTerms writes.
	 */
	public boolean isMyTerms() {
		return prefs.getBoolean(appContext.getString(R.string.key_my_terms), Boolean.parseBoolean(appContext.getString(R.string.default_my_terms)));
	}

	public boolean isVibrateHighlight() {
		return prefs.getBoolean(appContext.getString(R.string.key_vibrate_highlight), Boolean.parseBoolean(appContext.getString(R.string.default_vibrate_highlight)));
	}

	public boolean isAuthEnabled() {
		return prefs.getBoolean(appContext.getString(R.string.key_auth), Boolean.parseBoolean(appContext.getString(R.string.default_auth)));
	}

	public boolean isCopyLong() {
		return prefs.getBoolean(appContext.getString(R.string.key_copy_long), Boolean.parseBoolean(appContext.getString(R.string.default_copy_long)));
	}

	/**
	 * String getters return the resource default text unchanged when the key is absent; a value of
	 * another type stored under the key makes getString throw ClassCastException.
	 */
	public String getMyCountry() {
		return prefs.getString(appContext.getString(R.string.key_my_country), appContext.getString(R.string.default_my_country));
	}

	public boolean isDarkTheme() {
		return prefs.getBoolean(appContext.getString(R.string.key_dark_theme), Boolean.parseBoolean(appContext.getString(R.string.default_dark_theme)));
	}

	/**
	 * Integer.valueOf parses the default text on every call, before the lookup runs; a default of
	 * 24 yields 24, while text that is not a whole number throws NumberFormatException even when a
	 * stored value exists.
	 */
	public int getEmojiSize() {
		return prefs.getInt(appContext.getString(R.string.key_emoji_size), Integer.valueOf(appContext.getString(R.string.default_emoji_size)));
	}

	public boolean isFirstChat() {
		return prefs.getBoolean(appContext.getString(R.string.key_first_chat), Boolean.parseBoolean(appContext.getString(R.string.default_first_chat)));
	}

	public boolean isFirstConversation() {
		return prefs.getBoolean(appContext.getString(R.string.key_first_conversation), Boolean.parseBoolean(appContext.getString(R.string.default_first_conversation)));
	}

	public boolean isFirstMain() {
		return prefs.getBoolean(appContext.getString(R.string.key_first_main), Boolean.parseBoolean(appContext.getString(R.string.default_first_main)));
	}

	/**
	 * Same parsing as getEmojiSize, against the font size default.
	 */
	public int getFontSize() {
		return prefs.getInt(appContext.getString(R.string.key_font_size), Integer.valueOf(appContext.getString(R.string.default_font_size)));
	}

	public boolean isHidden() {
		return prefs.getBoolean(appContext.getString(R.string.key_hidden), Boolean.parseBoolean(appContext.getString(R.string.default_hidden)));
	}

	public boolean isLedHighlight() {
		return prefs.getBoolean(appContext.getString(R.string.key_led_highlight), Boolean.parseBoolean(appContext.getString(R.string.default_led_highlight)));
	}

	public String getLocale() {
		return prefs.getString(appContext.getString(R.string.key_locale), appContext.getString(R.string.default_locale));
	}

	public String getLoginDate() {
		return prefs.getString(appContext.getString(R.string.key_login_date), appContext.getString(R.string.default_login_date));
	}

	public String getLoginId() {
		return prefs.getString(appContext.getString(R.string.key_login_id), appContext.getString(R.string.default_login_id));
	}

	public String getMyNick() {
		return prefs.getString(appContext.getString(R.string.key_my_nick), appContext.getString(R.string.default_my_nick));
	}

	public boolean isNotificationEnabled() {
		return prefs.getBoolean(appContext.getString(R.string.key_notification), Boolean.parseBoolean(appContext.getString(R.string.default_notification)));
	}

	public String getMyPass() {
		return prefs.getString(appContext.getString(R.string.key_my_pass), appContext.getString(R.string.default_my_pass));
	}

	public String getMyPic() {
		return prefs.getString(appContext.getString(R.string.key_my_pic), appContext.getString(R.string.default_my_pic));
	}

	public boolean isQueryBlocked() {
		return prefs.getBoolean(appContext.getString(R.string.key_query), Boolean.parseBoolean(appContext.getString(R.string.default_query)));
	}

	public boolean isRatingsEnabled() {
		return prefs.getBoolean(appContext.getString(R.string.key_ratings), Boolean.parseBoolean(appContext.getString(R.string.default_ratings)));
	}

	/**
	 * getInt's int is boxed into the returned Integer, so the result is never null.
	 */
	public Integer getRunNumber() {
		return prefs.getInt(appContext.getString(R.string.key_run_number), Integer.valueOf(appContext.getString(R.string.default_run_number)));
	}

	/**
	 * Writes the key isAuthEnabled reads.
	 */
	public void setAuthEnabled(boolean value) {
		prefs.edit().putBoolean(appContext.getString(R.string.key_auth), value).apply();
	}

	public void setMyCountry(String value) {
		prefs.edit().putString(appContext.getString(R.string.key_my_country), value).apply();
	}

	public void setDarkTheme(boolean value) {
		prefs.edit().putBoolean(appContext.getString(R.string.key_dark_theme), value).apply();
	}

	/**
	 * Pairs with getEmojiSize; the emoji size seek bar in SettingsFragment uses the same key.
	 */
	public void setEmojiSize(int value) {
		prefs.edit().putInt(appContext.getString(R.string.key_emoji_size), value).apply();
	}

	/**
	 * Writes the key isFirstChat reads.
	 */
	public void setFirstChat(boolean value) {
		prefs.edit().putBoolean(appContext.getString(R.string.key_first_chat), value).apply();
	}
}
