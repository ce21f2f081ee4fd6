/*
 * Carries an ad-ready flag as a broadcast: createAdIntent packs it under one extra key, and
 * onReceive hands it to the listener, but only for the ready action.
 */
package es.dradato.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdReceiver extends BroadcastReceiver {
	private final ConnectionStateListener callback;

	public AdReceiver(ConnectionStateListener listener) {
		callback = listener;
	}

	public static Intent createAdIntent(final String action, final boolean isReady) {
		final Intent intent = new Intent(action);
		intent.putExtra("broadcast.ad.timer", isReady);
		return intent;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent.getAction() == null)
			return;

		if (intent.getExtras() == null)
			return;

		final String action = intent.getAction();
		if (action.equals("broadcast.ad.ready")) {
			// A missing flag extra reads as false.
			callback.onAdReady(intent.getExtras().getBoolean("broadcast.ad.timer"));
		}
	}
}
