package es.dradato.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lowercased favorite nicks kept as a JSON array under Favorite_User in the FAVORITES preferences
 * file.
 */
public class FavoriteList {

	public FavoriteList() 
	{  
		super();
	}
	
	/**
	 * Function to check if is a favorite user
	 *
	 * @param nick Nick to check
	 * @return true If its a favorite user
	 */
	public static boolean isFavorite(String nick, Context context)
	{
		FavoriteList favoriteList = new FavoriteList();
		final List<String> favorite = favoriteList.loadFavorites(context);
		return favorite != null && !favorite.isEmpty() && favorite.contains(nick.toLowerCase());
	}
	
	/** Save the favorite user list */
	private void save(Context context, List<String> favorite)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences("FAVORITES", Context.MODE_PRIVATE).edit();
		Gson gson = new Gson();
		editor.putString("Favorite_User", gson.toJson(favorite));
		editor.apply();
	}

	/**
	 * Function to add favorite user to file
	 *
	 * @param nick User nick
	 */
	public void addFavorite(Context context, String nick)
	{
		List<String> favorite = loadFavorites(context);
		if (favorite == null) favorite = new ArrayList<>();
		// A nick already stored (in any case) is not added again, so each nick is stored once.
		if (!favorite.contains(nick.toLowerCase())) {
			favorite.add(nick.toLowerCase());
			save(context, favorite);
		}
	}

	/**
	 * Function to load favorite users from file
	 *
	 * @return The favorite users
	 */
	public ArrayList<String> loadFavorites(Context context) {
		ArrayList<String> response = new ArrayList<>();
		SharedPreferences shared = context.getSharedPreferences("FAVORITES", Context.MODE_PRIVATE);
		if ((shared != null) && (shared.contains("Favorite_User"))) {
			String json = shared.getString("Favorite_User", null);
			Gson gson = new Gson();
			// Parsed as an array and appended to a fresh ArrayList, so callers get a list they can
			// grow.
			Collections.addAll(response, gson.fromJson(json, String[].class));
		}
		return response;
	}

	/**
	 * Function to remove a favorite user
	 *
	 * @param context
	 * @param nick nick
	 */
	public void removeFavorite(Context context, String nick) {
		final ArrayList<String> favorite = loadFavorites(context);
		if (favorite != null) {
			// Drops the one occurrence that addFavorite stores.
			favorite.remove(nick.toLowerCase());
			save(context, favorite);
		}
	}
}
