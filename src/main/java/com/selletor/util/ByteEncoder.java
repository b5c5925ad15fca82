package com.selletor.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Turns text into bytes in the printer's character set, numbered as its CharacterSet property
 * numbers them: a code page (437, 850, 858, 1252...) or UnifiedPOS's 997 (Unicode), 998 (ASCII)
 * and 999 (ANSI).
 */
public class ByteEncoder {
	private Charset charset;

	public ByteEncoder(int characterSet) throws UnsupportedEncodingException {
		String name;
		switch (characterSet) {
		case 997:
			name = "UTF-8";
			break;
		case 998:
			name = "US-ASCII";
			break;
		case 999:
			name = "windows-1252";
			break;
		default:
			// Other numbers become Java charset names: 437 gives "Cp437", 1252 gives "Cp1252".
			name = "Cp" + characterSet;
		}
		// Checked here, so an unknown number fails at construction with
		// UnsupportedEncodingException.
		if (!Charset.isSupported(name)) {
			throw new UnsupportedEncodingException("Character set " + characterSet + " (" + name + ") not supported");
		}
		charset = Charset.forName(name);
	}

	public byte[] getBytes(String text) {
		// Characters the charset cannot map are replaced, not rejected.
		return text.getBytes(charset);
	}
}
