package es.dradato.emoji.listeners;

/**
 * Completion callback; carries no result or status back to the caller.
 */
public interface CompleteListener {

	/**
	 * Gets called when the listener complete
	 */
	void onComplete();
	
}
