/*
 * Checked exception that carries an IRC error text as its message, so callers of core code must
 * catch or declare it.
 */
package es.dradato.core;

public class ChatsiIrcException extends Exception {

	private static final long serialVersionUID = -3705541066912475928L;

	/**
	 * Package-private, so only code in es.dradato.core can create it; info becomes the exception
	 * message.
	 */
	ChatsiIrcException(String info) {
		super(info);
	}
}
