package es.dradato.emoji.listeners;

import android.view.View;

/**
 * Callback for a click on a plain view; no emoji data is passed.
 */
public interface ViewClickListener {

	/**
	 * Called when a click is detected on the given view
	 * @param view
	 */
	void onViewClick(View view);
	
}
