/*
 * Stand-in for the app's repackaged copy of commons-codec, which no registry serves: only the
 * members that the app calls, handing on to the real commons-codec.
 */
package org.apache.commons.codec.android.binary;

public class Hex {
	public static char[] encodeHex(byte[] data) {
		return org.apache.commons.codec.binary.Hex.encodeHex(data);
	}
}
