package com.nimbusds.ldap.dnresolver;

/**
 * DN search exception.
 */
public class DNSearchException extends Exception {


	/**
	 * Creates a new DN search exception.
	 *
	 * @param message The exception message.
	 * @param cause   The exception cause.
	 */
	public DNSearchException(final String message, final Throwable cause) {

		super(message, cause);
	}
}
