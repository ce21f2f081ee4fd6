/*
 * Backs a list of countries, showing each country's flag image and name, with accessors that read
 * a country's id, name and code by position.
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
import es.dradato.model.Country;

import java.util.ArrayList;

public class CountryAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<Country> countries;

	public CountryAdapter(Activity activity ,ArrayList<Country> countries){
		this.countries = countries;
		this.activity = activity;
	}
	public Integer getCountryId(int i) {
		return this.countries.get(i).getId();
	}
	@Override
	public String getItem(int i) {
		return this.countries.get(i).getName();
	}

	public String getCountryName(int i){
		return this.countries.get(i).getName();
	}

	public String getCountryCode(int i) {
		return this.countries.get(i).getCode();
	}
	@Override
	public int getCount() {
		return this.countries.size();
	}

	@Override
	public long getItemId(int i) {
		// The id is simply the position.
		return i;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int i, View convertView, ViewGroup viewGroup) {
		CountryHolder holder;
		Country item = countries.get(i);
		LayoutInflater mInflater = this.activity.getLayoutInflater();
		if (convertView == null) {
			holder = new CountryHolder();
			// Inflated without a parent, so the layout's root layout parameters are not resolved
			// against the list.
			convertView = mInflater.inflate(R.layout.adapter_country, null);
			holder.flag = (ImageView) convertView.findViewById(R.id.itemIcon);
			holder.name = (TextView) convertView.findViewById(R.id.itemName);
			convertView.setTag(holder);
		} else {
			holder = (CountryHolder) convertView.getTag();
		}
		// Both views are set on every call, so a row reused from convertView shows only the
		// current country.
		holder.flag.setImageResource(item.getFlag());
		holder.name.setText(item.getName());


		return convertView;
	}

	private class CountryHolder {
		TextView name;
		ImageView flag;
	}
}
