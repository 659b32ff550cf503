/*
 * Stand-in for the app's repackaged copy of commons-codec, which no registry serves: only the
 * members that the app calls, handing on to the real commons-codec.
 */
package org.apache.commons.codec.android.binary;

public class Base64 {
	public static String encodeBase64String(byte[] binaryData) {
		return org.apache.commons.codec.binary.Base64.encodeBase64String(binaryData);
	}

	public static byte[] decodeBase64(String base64String) {
		return org.apache.commons.codec.binary.Base64.decodeBase64(base64String);
	}
}
