package es.dradato.core;

/**
 * Single callback, told whether the connection is now up.
 */
public interface ConnectionStateListener {
	void onConnectionChanged(boolean connected);
}
