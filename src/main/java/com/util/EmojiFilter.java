package com.util;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops emoji (characters outside the Basic Multilingual Plane and the symbol blocks) from typed
 * text, so file names stay plain.
 */
public class EmojiFilter implements InputFilter {

	public EmojiFilter(Context context) {
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder kept = new StringBuilder();
		for (int i = start; i < end; ) {
			int codePoint = Character.codePointAt(source, i);
			if (!isEmoji(codePoint)) {
				kept.appendCodePoint(codePoint);
			}
			i += Character.charCount(codePoint);
		}
		return kept.length() == end - start ? null : kept.toString();
	}

	private static boolean isEmoji(int codePoint) {
		return codePoint >= 0x1F000
				|| (codePoint >= 0x2600 && codePoint <= 0x27BF)
				|| (codePoint >= 0xFE00 && codePoint <= 0xFE0F)
				|| codePoint == 0x200D;
	}
}
