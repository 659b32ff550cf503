/*
 * Application name used as the title of the progress dialog.
 */
package org.welvanex.fileaccess;

public class Defs {
	public static final String appName="WelvaNex File Access";
}
