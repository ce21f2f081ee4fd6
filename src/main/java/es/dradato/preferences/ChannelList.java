package es.dradato.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Channel names kept as a JSON string array under Channel_Item in the CHANNELS preferences file.
 */
public class ChannelList {

	public ChannelList() {
		super();
	}
	

	/**
	 * Function to check if a channel is in the list
	 *
	 * @param channel Channel to check
	 * @return true If the channel is in the list
	 */
	public static boolean isInChannelList(String channel, Context context) {
		ChannelList channels = new ChannelList();
		final List<String> itemChannel = channels.loadChannels(context);
		// The query is lowercased before matching, the form addChannel stores.
		return itemChannel != null && !itemChannel.isEmpty() && itemChannel.contains(channel.toLowerCase());
	}

	/**
	 * Function to save the channels list
	 *
	 * @param itemsChannel Channel items
	 */
	private void save(Context context, List<String> itemsChannel) {
		SharedPreferences.Editor editor = context.getSharedPreferences("CHANNELS", Context.MODE_PRIVATE).edit();
		Gson gson = new Gson();
		editor.putString("Channel_Item", gson.toJson(itemsChannel));
		editor.apply();
	}

	/**
	 * Function to add a channel to the list
	 */
	public void addChannel(Context context, String channel) {
		List<String> itemsChannel = loadChannels(context);
		if (itemsChannel == null) itemsChannel = new ArrayList<>();
		// Reloads the list to skip duplicates. The name is stored in lowercase, as the check
		// looks it up.
		if (!isInChannelList(channel, context)) {
			itemsChannel.add(channel.toLowerCase());
			save(context, itemsChannel);
		}
	}

	/**
	 * Function to load the channels
	 *
	 * @return The channel lists
	 */
	public ArrayList<String> loadChannels(Context context) {
		ArrayList<String> response = new ArrayList<>();
		SharedPreferences shared = context.getSharedPreferences("CHANNELS", Context.MODE_PRIVATE);
		if (shared != null) {
			if (shared.contains("Channel_Item")) {
				String json = shared.getString("Channel_Item", null);
				Gson gson = new Gson();
				// Arrays.asList is fixed-size, so it is copied into an ArrayList that add and
				// remove can change.
				String[] channelsItem = gson.fromJson(json, String[].class);
				List<String> items = Arrays.asList(channelsItem);
				response = new ArrayList<>(items);
			}
		}

		return response;
	}

	/**
	 * Method to delete a channel from the preferences
	 *
	 * @param context Mandatory
	 * @param channel Channel to remove
	 */
	public void removeChannel(Context context, String channel) {
		ArrayList<String> arrayList = loadChannels(context);
		if (arrayList != null) {
			// Removes the first match of the lowercased name, the form addChannel stores.
			arrayList.remove(channel.toLowerCase());
			save(context, arrayList);
		}
	}
}
