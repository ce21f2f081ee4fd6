/*
 * Feeds a list of nickname menu entries to an AdapterView, showing each entry's title and icon,
 * with the icon tinted for the current theme.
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
import es.dradato.model.NicknameMenuEntry;
import es.dradato.preferences.Preferences;
import es.dradato.util.ThemeHelper;

import java.util.ArrayList;

public class UserAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<NicknameMenuEntry> users;
    private Preferences preferences;

    public UserAdapter(Activity activity, ArrayList<NicknameMenuEntry> menu) {
        this.activity = activity;
        this.users = menu;
        this.preferences = new Preferences(activity);
    }

    /**
     * Lets the caller map a picked row back to its entry's id.
     */
    public int getUserIdAt(int index) {
        return users.get(index).getId();
    }

    /**
     * Returns the entry's title string, not the entry itself.
     */
    public String getItem(int i) {
        return users.get(i).getTitle();
    }

    public int getCount() {
        return users.size();
    }

    /**
     * Every row reports id 0.
     */
    public long getItemId(int i) {
        return 0;
    }

    @SuppressLint("InflateParams")
    public View getView(int i, View view, ViewGroup viewGroup) {
        UserHolder holder;
        LayoutInflater inflater = activity.getLayoutInflater();
        NicknameMenuEntry item = users.get(i);

        if (view == null) {
            holder = new UserHolder();

            view = inflater.inflate(R.layout.adapter_user, null);

            holder.name = (TextView) view.findViewById(R.id.item_name);
            holder.icon = (ImageView) view.findViewById(R.id.item_icon);
            holder.divider = view.findViewById(R.id.item_line);

            view.setTag(holder);
        } else {
            holder = (UserHolder) view.getTag();
        }

        holder.name.setText(item.getTitle());
        holder.icon.setImageResource(item.getIconRes());
        holder.divider.setVisibility(View.GONE);

        // The theme preference is read again for each row, and the icon's drawable is tinted after
        // its resource is set.
        if (preferences.isDarkTheme()) {
            ThemeHelper.setDrawableTint(holder.icon.getDrawable(), activity.getResources().getColor(R.color.colorTextDark));
        } else {
            ThemeHelper.setDrawableTint(holder.icon.getDrawable(), activity.getResources().getColor(R.color.colorText));
        }

        return view;
    }

    private class UserHolder {
        TextView name;
        ImageView icon;
        View divider;
    }
}
