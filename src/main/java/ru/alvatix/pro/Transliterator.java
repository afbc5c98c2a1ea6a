/*
 * Converts text one character at a time through two parallel tables: the position of the
 * lower-cased letter in CYRILLIC picks its replacement in LATIN.
 */
package ru.alvatix.pro;

/**
 * Writes Russian Cyrillic letters in Latin ones, keeping their case; every other character stays
 * as it is. The import stores names in this form, and the searches look them up the same way.
 */
public class Transliterator {

    private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
    /**
     * LATIN must keep exactly one entry per CYRILLIC letter, in the same order; ъ and ь map to
     * empty strings and so vanish from the result.
     */
    private static final String[] LATIN = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y",
            "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "sch", "",
            "y", "", "e", "yu", "ya"};

    public static String transliterate(String text) {
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            int index = CYRILLIC.indexOf(Character.toLowerCase(c));
            if (index < 0) {
                result.append(c);
            } else if (Character.isUpperCase(c)) {
                // The whole replacement is upper-cased, so "Щ" becomes "SCH" and "Ж" becomes "ZH",
                // while "Ромашка" gives "Romashka".
                result.append(LATIN[index].toUpperCase());
            } else {
                result.append(LATIN[index]);
            }
        }
        return result.toString();
    }
}
