/*
 * NFD splits each accented letter into its base letter plus combining marks, and the regex deletes
 * runs of those marks.
 */
package com.garrero.wecast.utils;

import java.text.Normalizer;

public class StringUtils {

    /**
     * Removes diacritics, e.g. "Café Música" gives "Cafe Musica". Null stays null.
     */
    public static String stripAccents(String text) {
        if (text == null) {
            return null;
        }
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
