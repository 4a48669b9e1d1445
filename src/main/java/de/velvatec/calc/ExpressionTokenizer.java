package de.velvatec.calc;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits the display text into tokens: a number (digits with the locale's decimal and grouping
 * separators), a name (a run of the letters a-z; e, Euler's number, is always a token of its own)
 * or any other single character.
 */
public class ExpressionTokenizer {

    /**
     * Separators come from the default locale when this runs. In a German locale ',' is part of a
     * number as the decimal mark and '.' as the grouping mark.
     */
    public static List<String> tokenize(String text) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        List<String> tokens = new ArrayList<String>();
        int start = 0;
        while (start < text.length()) {
            // Every pass takes at least one character, so any character that is neither a number
            // part nor a name part becomes a one-character token. For example, "12+sin(e" gives
            // "12", "+", "sin", "(", "e".
            int end = start + 1;
            if (isNumberPart(text.charAt(start), symbols)) {
                while (end < text.length() && isNumberPart(text.charAt(end), symbols)) {
                    end++;
                }
            } else if (isNamePart(text.charAt(start))) {
                while (end < text.length() && isNamePart(text.charAt(end))) {
                    end++;
                }
            }
            tokens.add(text.substring(start, end));
            start = end;
        }
        return tokens;
    }

    private static boolean isNumberPart(char c, DecimalFormatSymbols symbols) {
        return Character.isDigit(c) || c == symbols.getDecimalSeparator() || c == symbols.getGroupingSeparator();
    }

    private static boolean isNamePart(char c) {
        // Because 'e' is excluded, "ee" splits into "e", "e", and a name is never merged with an e
        // next to it.
        return c >= 'a' && c <= 'z' && c != 'e';
    }
}
