package es.dradato.core;

/**
 * Extends ChatsiIrcException, so a catch of that type also catches this one.
 */
public class ChatsiException$ChatsiNickInUseException extends ChatsiException$ChatsiIrcException {

	private static final long serialVersionUID = -4724325464519465479L;

	ChatsiException$ChatsiNickInUseException(String info) {
		super(info);
	}
}
