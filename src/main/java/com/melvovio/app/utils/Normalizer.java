package com.melvovio.app.utils;

/**
 * Text without accents, e.g. "É" becomes "E", for sorting names under their letter.
 */
public class Normalizer {

    public static String removeDiacritic(String text) {
        if (text == null) {
            return null;
        }
        return java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
