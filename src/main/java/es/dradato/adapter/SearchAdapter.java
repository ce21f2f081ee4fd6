/*
 * Shows search results as rows of a name beside a round letter badge. The names list is handed to
 * ArrayAdapter and also kept here so getView can read each entry. Rows are reused through a holder
 * stored in the view's tag.
 */
package es.dradato.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.dradato.R;
import es.dradato.preferences.Preferences;
import es.dradato.util.ThemeHelper;
import es.dradato.views.RoundedLetterView;

import java.util.ArrayList;
import java.util.Random;

public class SearchAdapter extends ArrayAdapter<String> {
	private ArrayList<String> names;
	private Activity activity;
	private Preferences settings;
	public SearchAdapter(Activity activity, ArrayList<String> names) {
		super(activity, android.R.layout.simple_list_item_1, names);
		this.names = names;
		this.activity = activity;
		this.settings = new Preferences(activity);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchHolder holder;
		String item = names.get(position);
		if (convertView == null) {
			holder = new SearchHolder();
			LayoutInflater inflater = LayoutInflater.from(activity);
			convertView = inflater.inflate(R.layout.adapter_search, parent, false);
			holder.letter = (RoundedLetterView) convertView.findViewById(R.id.letter);
			holder.username = (TextView) convertView.findViewById(R.id.username);
			convertView.setTag(holder);
		} else {
			holder = (SearchHolder) convertView.getTag();
		}
		if (item != null) {
			int colorList[] = ThemeHelper.getPaletteOne(settings.isDarkTheme());
			// A new palette colour is drawn on every bind, so a badge's colour can change when its
			// row is shown again.
			int randomColor = colorList[new Random().nextInt(colorList.length)];
			String username = item;
			holder.username.setText(item);
			// The badge shows the first character in upper case, so "maria" gets "M", and an empty
			// name falls back to "A".
			if (username.length() == 0) {
				holder.letter.setTitleText("A");
			} else {
				String letter = username.substring(0, 1);
				holder.letter.setTitleText(letter.toUpperCase());
			}

			holder.letter.setBackgroundColor(randomColor);
			// The badge text is black on the dark theme and white otherwise, so it contrasts with
			// that theme's palette.
			holder.letter.setTitleColor(settings.isDarkTheme() ? Color.BLACK : Color.WHITE);
		}
		return convertView;
	}

	private class SearchHolder {
		RoundedLetterView letter;
		TextView username;
	}
}
