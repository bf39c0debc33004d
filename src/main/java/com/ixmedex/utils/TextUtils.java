package com.ixmedex.utils;

import java.text.Normalizer;

/**
 * Clean-up of titles read from web pages. Both return null for null.
 */
public final class TextUtils {

    private TextUtils() {
    }

    /**
     * Control characters become spaces and runs of white space one space, e.g. " a\t\nb " gives "a b".
     */
    public static String sanitize(final String text) {
        return text == null ? null : text.replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
    }

    /**
     * The sanitized text in Unicode composed form (NFC).
     */
    public static String normalize(final String text) {
        return text == null ? null : sanitize(Normalizer.normalize(text, Normalizer.Form.NFC));
    }
}
