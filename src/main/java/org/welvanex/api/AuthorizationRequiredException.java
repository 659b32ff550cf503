/*
 * Thrown by WelvaNexApi when the server answers a request with HTTP 401.
 */
package org.welvanex.api;

public class AuthorizationRequiredException extends Exception {
	private static final long serialVersionUID = -4379416107601118417L;
}
