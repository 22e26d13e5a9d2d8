/*
 * Two stateless helpers over android.util.Base64; encode emits a single unbroken line, and
 * decoding that text gives back the original bytes.
 */
package com.dratavel.lib.data.data;

import android.util.Base64;

/**
 * Turns record bytes into Base64 text for the store, and back.
 */
public class StringEncoder {

	public static String encode(byte[] aData) {
		return Base64.encodeToString(aData, Base64.NO_WRAP);
	}

	// Returns null for text that is not Base64
	public static byte[] decode(String aText) {
		try {
			return Base64.decode(aText, Base64.NO_WRAP);
		}
		catch(IllegalArgumentException ex) {
			// Callers test for null rather than catching the exception.
			return null;
		}
	}
}
