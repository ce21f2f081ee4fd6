/*
 * Narrower checked error for a nickname already taken; its package-private constructor keeps
 * creation inside es.dradato.core.
 */
package es.dradato.core;

/**
 * Extends ChatsiIrcException, so a catch of that type also catches this one.
 */
public class ChatsiNickInUseException extends ChatsiIrcException {

	private static final long serialVersionUID = -4724325464519465479L;

	ChatsiNickInUseException(String info) {
		super(info);
	}
}
