/*
 * Stand-in for the app's repackaged copy of commons-codec, which no registry serves: only the
 * members that the app calls, handing on to the real commons-codec.
 */
package org.apache.commons.codec.android.digest;

public class DigestUtils {
	public static byte[] md5(String data) {
		return org.apache.commons.codec.digest.DigestUtils.md5(data);
	}
}
