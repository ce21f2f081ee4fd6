package es.dradato.emoji.listeners;

/**
 * Callback with no arguments and no return value, fired on trigger.
 */
public interface TriggerListener {

	/**
	 * Gets called when the listener is triggered 
	 */
	void onTrigger();
	
}
