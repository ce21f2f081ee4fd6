package es.dradato.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import es.dradato.R;
import es.dradato.core.ChatReceiver;
import es.dradato.preferences.FavoriteList;
import es.dradato.preferences.Preferences;
import es.dradato.util.ThemeHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * RecyclerView adapter for favourite nicks. A row is first hidden, then removed after three
 * seconds, and the removal is written to FavoriteList.
 */
public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.FavoriteViewHolder> {
	private Handler handler = new Handler();
	private HashMap<String, Runnable> pendingRunnables = new HashMap<>();
	private Activity activity;
	private Preferences settings;
	boolean busy;
	private ArrayList<String> favorites;
	private ArrayList<String> hidden;

	static class FavoriteViewHolder extends RecyclerView.ViewHolder {
		public View root;
		RelativeLayout content;
		TextView name;
		ImageButton closeButton;
		ImageView icon;

		public FavoriteViewHolder(View itemView) {
			super(itemView);
			this.root = itemView;
			content = (RelativeLayout) itemView.findViewById(R.id.item_content);
			name = (TextView) itemView.findViewById(R.id.item_name);
			closeButton = (ImageButton) itemView.findViewById(R.id.item_close);
			icon = (ImageView) itemView.findViewById(R.id.item_icon);
		}
	}

	/**
	 * The caller's list is stored as a reference, not copied, so removals here also change that
	 * list.
	 */
	public FavoriteAdapter(Activity context, ArrayList<String> favorites) {
		this.favorites = favorites;
		this.activity = context;
		this.settings = new Preferences(context);
		this.hidden = new ArrayList<>();
	}

	public String getFavorite(int i) {
		return favorites.get(i);
	}

	/**
	 * Hidden state is keyed by nick, so it survives position shifts from other removals.
	 */
	public boolean isHidden(int i) {
		String nick = this.favorites.get(i);
		return hidden.contains(nick);
	}

	public boolean isBusy() {
		return busy;
	}

	/**
	 * Re-reads the stored favourites and drops the rows that are no longer stored. The order of
	 * the remaining rows is kept.
	 */
	public void reload() {
		this.favorites.retainAll(new FavoriteList().loadFavorites(activity));
		notifyDataSetChanged();
	}

	@Override
	@SuppressLint({"RecyclerView", "SetTextI18n"})
	public void onBindViewHolder(final FavoriteViewHolder holder, final int i) {
		String nick = this.favorites.get(i);
		holder.name.setText(nick.toUpperCase());
		// A hidden row stays in the list but collapses to GONE until its delayed removal runs.
		holder.content.setVisibility(hidden.contains(nick) ? View.GONE : View.VISIBLE);
		holder.closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					hideItem(holder.getAdapterPosition());
				} catch (Exception e) {
				}
			}
		});
		boolean darkTheme = settings.isDarkTheme();
		final Drawable drawable = holder.icon.getDrawable();
		if (darkTheme) {
			ThemeHelper.setDrawableTint(drawable, activity.getResources().getColor(R.color.colorTextDark));
		} else {
			ThemeHelper.setDrawableTint(drawable, activity.getResources().getColor(R.color.colorText));
		}
	}

	@Override
	public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_favs, parent, false);
		return new FavoriteViewHolder(itemView);
	}


	/**
	 * Hiding the same nick twice does nothing, because the hidden check stops a second removal
	 * from being posted.
	 */
	public void hideItem(final int pos) {
		final String name = this.favorites.get(pos);
		if (!this.hidden.contains(name)) {
			hidden.add(name);
			notifyItemChanged(pos);
			// The hidden entry is removed for good after a short delay
			Runnable pendingRunnable = new Runnable() {
				@Override
				public void run() {
					// The position is looked up again when the task runs, because other rows may
					// have been removed during the 3000 ms wait.
					removeItem(favorites.indexOf(name));
				}
			};
			this.handler.postDelayed(pendingRunnable, 3000);
			this.pendingRunnables.put(name, pendingRunnable);
		}
	}

	/**
	 * The row is dropped from the list and the view is notified before the favourite is removed
	 * from stored preferences.
	 */
	public void removeItem(int position) {
		final String name = this.favorites.get(position);
		if (this.hidden.contains(name)) {
			this.hidden.remove(name);
		}
		if (this.favorites.contains(name)) {
			this.favorites.remove(position);
			notifyItemRemoved(position);
			FavoriteList fav = new FavoriteList();
			fav.removeFavorite(activity,name);
			// The chat learns of it through this broadcast and refreshes its session's lists.
			this.activity.sendBroadcast(ChatReceiver.createSingleIntent("broadcast.chat.del.fav", name));
		}
	}

	@Override
	public int getItemCount() {
		return this.favorites.size();
	}
}
