/*
 * Thrown by WelvaNexApi.getFiles when the backup server's JSON reply carries error code 1.
 */
package org.welvanex.api;

public class LoginRequiredException extends Exception {
	private static final long serialVersionUID = 1L; 
}
