package es.dradato.emoji.listeners;

/**
 * Progress arrives as a plain int; no range is enforced here.
 */
public interface ProgressListener {

	/**
	 * Gets called whenever the listener's progress changes
	 * 
	 * @param progress - the listener's progress
	 */
	void onProgress(int progress);
	
}
