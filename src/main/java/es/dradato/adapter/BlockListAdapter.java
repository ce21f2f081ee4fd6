/*
 * Shows a list of blocked users in a RecyclerView and lets each row be removed with its close
 * button. A tap hides the row at once by adding its username to the hidden list and rebinding it.
 * A task posted on the handler one second later looks the block up again and calls removeItem.
 * removeItem drops the block from the list and sends an unblock broadcast carrying the block's id
 * in lower case and its username. reload trims the rows against the stored block list.
 */
package es.dradato.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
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
import es.dradato.model.UserBlock;
import es.dradato.preferences.IgnoredUsers;
import es.dradato.preferences.Preferences;
import es.dradato.util.ThemeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BlockListAdapter extends RecyclerView.Adapter<BlockListAdapter.BlockViewHolder> {
	/**
	 * Runs the delayed removals; a Handler built with the no-argument constructor posts to the
	 * looper of the thread that created the adapter.
	 */
	private Handler handler = new Handler();
	/**
	 * The pending removal task of each hidden block, keyed by the block.
	 */
	private HashMap<UserBlock, Runnable> pendingRunnables = new HashMap<>();
	private Activity activity;
	private Preferences settings;
	boolean busy;
	private ArrayList<UserBlock> blocks;
	/**
	 * Usernames of rows that are hidden but not yet removed. Rows are matched by username, so
	 * blocks sharing a username are hidden together.
	 */
	private ArrayList<String> hidden;

	static class BlockViewHolder extends RecyclerView.ViewHolder {
		public View root;
		RelativeLayout content;
		TextView name;
		ImageButton closeButton;
		ImageView icon;

		public BlockViewHolder(View itemView) {
			super(itemView);
			this.root = itemView;
			content = (RelativeLayout) itemView.findViewById(R.id.item_content);
			name = (TextView) itemView.findViewById(R.id.item_name);
			closeButton = (ImageButton) itemView.findViewById(R.id.item_close);
			icon = (ImageView) itemView.findViewById(R.id.item_icon);
		}
	}


	public BlockListAdapter(Activity context, HashMap<String, String> blocks) {
		this.blocks = new ArrayList<>();
		this.activity = context;
		this.settings = new Preferences(context);
		this.hidden = new ArrayList<>();
		// Each map entry becomes one UserBlock built from its key and value, so the row order
		// follows the HashMap's iteration order, which is unsorted.
		for (Map.Entry<String, String> entry : blocks.entrySet())
			this.blocks.add(new UserBlock(entry.getKey(), entry.getValue()));
	}

	public String getUsername(int i) {
		return this.blocks.get(i).getUsername();
	}

	/**
	 * True while the row at i waits for its delayed removal.
	 */
	public boolean isHidden(int i) {
		UserBlock userBlock = this.blocks.get(i);
		return this.hidden.contains(userBlock.getUsername());
	}

	public boolean isBusy() {
		return busy;
	}

	/**
	 * Re-reads the stored block list and drops the rows whose id is no longer stored. A row removed
	 * here is already gone, even before the unblock broadcast has been handled.
	 */
	public void reload() {
		HashMap<String, String> stored = new IgnoredUsers().loadIgnored(activity);
		// Walks from the end so that removing an entry does not shift the indices still to be
		// checked.
		for (int i = this.blocks.size() - 1; i >= 0; i--) {
			if (!stored.containsKey(this.blocks.get(i).getId()))
				this.blocks.remove(i);
		}
		notifyDataSetChanged();
	}

	@Override
	@SuppressLint({"RecyclerView", "SetTextI18n"})
	public void onBindViewHolder(final BlockViewHolder holder, final int i) {
		UserBlock block = this.blocks.get(i);
		String name = block.getUsername();
		holder.name.setText(name.toUpperCase());
		// A hidden row keeps its slot but shows no content until the delayed removal takes it out.
		holder.content.setVisibility(hidden.contains(name) ? View.GONE : View.VISIBLE);
		holder.closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The position is read at click time rather than taken from i, because earlier
					// removals may have moved this row since it was bound.
					hideItem(holder.getAdapterPosition());
				} catch (Exception e) {
				}
			}
		});
		boolean darkTheme = settings.isDarkTheme();
		final Drawable drawable = holder.icon.getDrawable();
		// The icon is tinted again on every bind, so it follows the current theme setting.
		if (darkTheme) {
			ThemeHelper.setDrawableTint(drawable, activity.getResources().getColor(R.color.colorTextDark));
		} else {
			ThemeHelper.setDrawableTint(drawable, activity.getResources().getColor(R.color.colorText));
		}
	}

	@Override
	public BlockViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_block, parent, false);
		return new BlockViewHolder(itemView);
	}


	public void hideItem(final int pos) {
		final UserBlock block = this.blocks.get(pos);
		if (!this.hidden.contains(block.getUsername())) {
			this.hidden.add(block.getUsername());
			notifyItemChanged(pos);
			// The hidden entry is removed for good after a short delay
			Runnable pendingRunnable = new Runnable() {
				@Override
				public void run() {
					// The index is looked up when the task runs, because other rows may have been
					// removed during the delay.
					removeItem(blocks.indexOf(block));
				}
			};
			this.handler.postDelayed(pendingRunnable, 1000);
			this.pendingRunnables.put(block, pendingRunnable);
		}
	}

	public void removeItem(int position) {
		final UserBlock block = this.blocks.get(position);
		if (this.hidden.contains(block.getUsername())) {
			this.hidden.remove(block.getUsername());
		}
		if (this.blocks.contains(block)) {
			this.blocks.remove(position);
			notifyItemRemoved(position);
			// The unblock broadcast goes out only after the row has left the list.
			Intent intent = ChatReceiver.createPairIntent("broadcast.chat.del.block", block.getId().toLowerCase(), block.getUsername());
			this.activity.sendBroadcast(intent);
		}
	}

	@Override
	public int getItemCount() {
		return this.blocks.size();
	}
}
