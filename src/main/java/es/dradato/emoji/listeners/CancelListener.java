package es.dradato.emoji.listeners;

/**
 * Cancellation callback; carries no reason for why it was cancelled.
 */
public interface CancelListener {

	/**
	 * Gets called when the listener is cancelled
	 */
	void onCancel();
	
}
