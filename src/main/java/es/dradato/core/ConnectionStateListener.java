package es.dradato.core;

/**
 * Single callback, told that the ad timer has an ad ready to show.
 */
public interface ConnectionStateListener {
	void onAdReady(boolean ready);
}
