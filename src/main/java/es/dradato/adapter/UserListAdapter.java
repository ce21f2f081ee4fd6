/*
 * Binds a list of ChatsiUser entries to rows that show a letter avatar, a rank marker, a favorite
 * marker and a blocked marker. Two lists are kept: allUsers is the full list and users is what is
 * shown. UserFilter builds users from allUsers by a case-insensitive nickname match. Row clicks
 * are resolved to the user at the row's current adapter position and passed to the context, which
 * must implement UserListener.
 */
package es.dradato.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import es.dradato.R;
import es.dradato.core.ChatsiUser;
import es.dradato.core.UserListener;
import es.dradato.preferences.FavoriteList;
import es.dradato.preferences.IgnoredUsers;
import es.dradato.preferences.Preferences;
import es.dradato.util.ThemeHelper;
import es.dradato.views.RoundedLetterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserListHolder> implements Filterable {
    private RecyclerView recyclerView;
    private UserFilter filter;
    /**
     * The list currently shown; the filter replaces it.
     */
    private ArrayList<ChatsiUser> users;
    /**
     * The full list that filtering searches; at first it is the same object as users.
     */
    private ArrayList<ChatsiUser> allUsers;
    private UserListener listener;

    private Preferences preferences;
    private ArrayList<String> favoriteNames;
    private HashMap<String, String> blockedHosts;

    public UserListAdapter(Context context, ArrayList<ChatsiUser> users, RecyclerView recyclerView) {
        this.users = users;
        this.allUsers = users;
        this.recyclerView = recyclerView;
        this.preferences = new Preferences(context);
        this.favoriteNames = new FavoriteList().loadFavorites(context);
        // Ignored users are keyed by lower-cased host, as isBlocked looks them up.
        this.blockedHosts = new IgnoredUsers().loadIgnored(context);

        // If the context does not implement UserListener, the exception is swallowed and listener
        // stays null.
        try {
            this.listener = (UserListener) context;
        } catch (ClassCastException ex) {

        }
    }

    static class UserListHolder extends RecyclerView.ViewHolder {
        public View root;
        RelativeLayout content;
        RoundedLetterView avatar;
        TextView username;
        ImageView status;
        ImageView favorite;
        ImageView blocked;

        public UserListHolder(View v) {
            super(v);
            root = v;
            content = (RelativeLayout) v.findViewById(R.id.content);
            avatar = (RoundedLetterView) v.findViewById(R.id.letter);
            username = (TextView) v.findViewById(R.id.username);
            status = (ImageView) v.findViewById(R.id.status);
            favorite = (ImageView) v.findViewById(R.id.favorite);
            blocked = (ImageView) v.findViewById(R.id.blocked);
        }
    }

    private class UserFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                ArrayList<ChatsiUser> searchResults = new ArrayList<>();
                for (int i = 0; i < allUsers.size(); i++) {
                    if (allUsers.get(i).getNick().toUpperCase().contains(constraint.toString().toUpperCase())) {
                        searchResults.add(allUsers.get(i));
                    }
                }
                result.count = searchResults.size();
                result.values = searchResults;
            } else {
                result.count = allUsers.size();
                result.values = allUsers;
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the shown list reference with the filter result and redraws everything.
            users = (ArrayList<ChatsiUser>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * A null or empty ignored map means no host is blocked. Otherwise the host is lower-cased to
     * match the stored keys.
     */
    private boolean isBlocked(String host) {
        if (blockedHosts != null && !blockedHosts.isEmpty()) {
            return blockedHosts.containsKey(host.toLowerCase());
        } else {
            return false;
        }
    }

    private boolean isFavorite(String nick) {
        if (favoriteNames != null && !favoriteNames.isEmpty()) {
            return favoriteNames.contains(nick.toLowerCase());
        } else {
            return false;
        }
    }

    @SuppressLint({"RecyclerView", "SetTextI18n"})
    @Override
    public void onBindViewHolder(UserListHolder holder, final int position) {
        ChatsiUser user = users.get(position);
        // The shown nick includes the prefixes, so for prefix "@" and nick "ana" the row reads
        // "@ana" and the avatar letter is "@".
        String nick = user.getPrefixes() + user.getNick();
        int[] palette = ThemeHelper.getPaletteOne(preferences.isDarkTheme());
        // A new random color is chosen on each bind, so a row's avatar color can change when it is
        // rebound.
        Random random = new Random();
        int backgroundColor = palette[random.nextInt(palette.length)];

        holder.username.setText(nick);
        // An empty string, such as no prefixes and an empty nick, falls back to the letter "A".
        if (nick.length() == 0) {
            holder.avatar.setTitleText("A");
        } else {
            holder.avatar.setTitleText(nick.substring(0,1).toUpperCase());
        }

        holder.avatar.setBackgroundColor(backgroundColor);
        if (preferences.isDarkTheme()) {
            holder.avatar.setTitleColor(Color.BLACK);
        } else {
            holder.avatar.setTitleColor(Color.WHITE);
        }

        // Only rank 1 shows the status icon.
        if (user.getRank() == 1) {
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.GONE);
        }

        // Favorites are matched on the bare nick, without the prefixes.
        if (isFavorite(user.getNick())) {
            holder.favorite.setVisibility(View.VISIBLE);
        } else {
            holder.favorite.setVisibility(View.GONE);
        }

        if (isBlocked(user.getHost())) {
            holder.blocked.setVisibility(View.VISIBLE);
        } else {
            holder.blocked.setVisibility(View.GONE);
        }
    }

    /**
     * One listener instance is shared by every row and attached in onCreateViewHolder. A click
     * calls onUserClick.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position is read from the clicked view at click time, so a shared listener works
            // for every row even after filtering.
            int pos = recyclerView.getChildAdapterPosition(v);
            listener.onUserClick(users.get(pos));
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int pos = recyclerView.getChildAdapterPosition(v);
            listener.onUserLongClick(users.get(pos));
            return true;
        }
    };

    @Override
    public UserListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_userlist, parent, false);
        // Both listeners are attached once, when the row is created, not on every bind.
        v.setOnClickListener(itemClickListener);
        v.setOnLongClickListener(longClickListener);
        return new UserListHolder(v);
    }

    /**
     * The next filter searches this list. No refresh is triggered here.
     */
    public void setUsers(ArrayList<ChatsiUser> users) {
        // Both references are reset, so any earlier filter result is dropped.
        this.users = users;
        this.allUsers = users;
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Created lazily and then reused by every later call.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new UserFilter();
        }
        return filter;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
