/*
 * Lists menu options, each a text label with an optional icon tinted to the current theme's text
 * colour. Rows are reused through a holder kept in the view's tag.
 */
package es.dradato.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.dradato.R;
import es.dradato.model.LanguageOption;
import es.dradato.preferences.Preferences;
import es.dradato.util.ThemeHelper;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<LanguageOption> items;
	private Preferences settings;

	public MenuAdapter(Activity activity , ArrayList<LanguageOption> items) {
		this.items = items;
		this.activity = activity;
		this.settings = new Preferences(activity);
	}
	@Override
	public String getItem(int i) {
		// The item for a position is its label string.
		return items.get(i).getLabel();
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id.
		return i;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int i, View convertView, ViewGroup viewGroup) {
		MenuHolder holder;
		LanguageOption item = items.get(i);
		LayoutInflater mInflater = this.activity.getLayoutInflater();
		if (convertView == null) {
			holder = new MenuHolder();
			// Inflated with no parent, so the layout parameters of the XML root are not resolved
			// against the list.
			convertView = mInflater.inflate(R.layout.adapter_menu, null);
			holder.label = (TextView) convertView.findViewById(R.id.ulabel);
			holder.icon = (ImageView) convertView.findViewById(R.id.uitem);
			convertView.setTag(holder);
		} else {
			holder = (MenuHolder) convertView.getTag();
		}
		holder.label.setText(item.getLabel());
		// An icon value of -1 means no icon, and the image view is hidden; a recycled row shows it again.
		if (item.getIcon() != -1) {
			holder.icon.setImageResource(item.getIcon());
			holder.icon.setVisibility(View.VISIBLE);
			// The tint is applied after setImageResource, so it acts on the drawable just loaded
			// for this row rather than on a reused row's earlier one.
			if (this.settings.isDarkTheme()) {
				ThemeHelper.setDrawableTint(holder.icon.getDrawable(), this.activity.getResources().getColor(R.color.colorTextDark));
			} else {
				ThemeHelper.setDrawableTint(holder.icon.getDrawable(), this.activity.getResources().getColor(R.color.colorText));
			}
		} else {
			holder.icon.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class MenuHolder {
		ImageView icon;
		TextView label;
	}
}
