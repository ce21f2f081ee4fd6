/*
 * Fills a list with one row per channel: a round letter badge, the channel name in upper case
 * without a leading '#', and its user count. Rows are reused through a holder stored in the view's
 * tag. Every call sets all the shown values again, so a reused row never keeps an older channel's
 * data.
 */
package es.dradato.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.dradato.R;
import es.dradato.model.Channel;
import es.dradato.preferences.Preferences;
import es.dradato.util.ThemeHelper;
import es.dradato.views.RoundedLetterView;

import java.util.ArrayList;
import java.util.Random;

public class ChannelAdapter extends BaseAdapter {
	private ArrayList<Channel> channels;
	private Context context;
	private Preferences settings;
	public ChannelAdapter(Context context, ArrayList<Channel> items) {
		this.channels = items;
		this.context =  context;
		this.settings = new Preferences(context);
	}

	public String getChannelName(int pos){
		return this.channels.get(pos).getName();
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("SetTextI18n")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Channel item = channels.get(position);
		ChannelHolder holder;
		int colorList[] = ThemeHelper.getPaletteOne(settings.isDarkTheme());
		// A colour is drawn from the theme palette on every call, so a row's badge colour can
		// change whenever the row is bound again.
		int randomColor = colorList[new Random().nextInt(colorList.length)];
		if (convertView == null) {
			holder = new ChannelHolder();
			LayoutInflater inflater = LayoutInflater.from(this.context);
			convertView = inflater.inflate(R.layout.adapter_channels, parent, false);
			holder.letter = (RoundedLetterView) convertView.findViewById(R.id.chan_letter);
			holder.name = (TextView) convertView.findViewById(R.id.chan_name);
			holder.users = (TextView) convertView.findViewById(R.id.chan_users);
			holder.usersIcon = (ImageView) convertView.findViewById(R.id.chan_users_icon);
			convertView.setTag(holder);
		} else {
			holder = (ChannelHolder) convertView.getTag();
		}
		if (item != null) {
			String channel = item.getName();
			int users = item.getUserCount();
			// Only one leading '#' is stripped: "#madrid" shows as "MADRID" with the badge letter
			// "M".
			if (channel.startsWith("#")) {
				channel = item.getName().substring(1);
			}
			holder.name.setText(channel.toUpperCase());
			holder.users.setText(users+"");
			// A name that was only "#" is empty here, and the badge then shows "A" instead of
			// calling substring on an empty string.
			if (channel.length() == 0) {
				holder.letter.setTitleText("A");
			} else {
				String letter = channel.substring(0, 1);
				holder.letter.setTitleText(letter.toUpperCase());
			}

			holder.letter.setBackgroundColor(randomColor);
			// The badge text is black on the dark theme and white otherwise, and the users icon
			// takes the matching theme text colour.
			if(settings.isDarkTheme()) {
				holder.letter.setTitleColor(Color.BLACK);
				ThemeHelper.setDrawableTint(holder.usersIcon.getDrawable(), this.context.getResources().getColor(R.color.colorTextDark));
			} else {
				holder.letter.setTitleColor(Color.WHITE);
				ThemeHelper.setDrawableTint(holder.usersIcon.getDrawable(), this.context.getResources().getColor(R.color.colorText));
			}

		}
		return convertView;
	}

	private class ChannelHolder {
		RoundedLetterView letter;
		TextView name;
		TextView users;
		ImageView usersIcon;

	}
}
