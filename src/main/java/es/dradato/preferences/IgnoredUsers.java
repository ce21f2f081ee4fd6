package es.dradato.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Ignored users kept as one JSON map from lowercased host to lowercased nick, under Ignore_User3
 * in the IGNORES3 preferences file.
 */
public class IgnoredUsers {

	public IgnoredUsers() { 
		super(); 
	}

	/**
	 * Function to check if is a ignored user
	 *
	 * @param host Host to check
	 * @return true If its a ignored user
	 */
	public static boolean isIgnored(String host, Context context) {
		IgnoredUsers ignoredUsers = new IgnoredUsers();
		final HashMap<String, String> ignored = ignoredUsers.loadIgnored(context);
		// The host is lowercased to match how addIgnored stores keys; a null host throws.
		return ignored != null && !ignored.isEmpty() && ignored.containsKey(host.toLowerCase());
	}

	// Save the ignore user list
	private void save(Context context, HashMap<String, String> ignored) {

		SharedPreferences.Editor editor = context.getSharedPreferences("IGNORES3", Context.MODE_PRIVATE).edit();
		Gson gson = new Gson();
		editor.putString("Ignore_User3", gson.toJson(ignored));
		// apply() writes to disk asynchronously, but the next load in this process already sees
		// the new map.
		editor.apply();
	}

	/**
	 * Function to add ignore users to file
	 *
	 * @param host User host
	 * @param nick User name
	 */
	public void addIgnored(Context context, String host, String nick) {
		HashMap<String, String> ignored = loadIgnored(context);
		if (ignored == null) ignored = new HashMap<>();
		// Adding a host that is already present overwrites its stored nick.
		ignored.put(host.toLowerCase(), nick.toLowerCase());
		save(context, ignored);
	}

	/**
	 * Function to load ignore users from file
	 *
	 * @return The Ignored Users
	 */
	public HashMap<String, String> loadIgnored(Context context) {
		HashMap<String, String> response = new HashMap<>();

		SharedPreferences shared = context.getSharedPreferences("IGNORES3", Context.MODE_PRIVATE);
		// Without the key an empty map is returned.
		if (shared.contains("Ignore_User3")) {
			String json = shared.getString("Ignore_User3", null);
			Gson gson = new Gson();
			HashMap<String, String> userList = gson.fromJson(json,
					new TypeToken<HashMap<String, String>>() {
					}.getType());
			response = userList;
		}

		return response;
	}

	/**
	 * Function to remove an ignore user
	 *
	 * @param context context
	 * @param host User host
	 */
	public void removeIgnored(Context context, String host) {
		HashMap<String, String> ignored = loadIgnored(context);
		if (ignored != null) {
			ignored.remove(host.toLowerCase());
			save(context, ignored);
		}
	}
}
