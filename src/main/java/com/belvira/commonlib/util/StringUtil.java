/*
 * Static helpers that keep only certain characters of a string, and one that splits a
 * pipe-separated list of key=value pairs into a map.
 */
package com.belvira.commonlib.util;

import java.util.HashMap;

public class StringUtil {
    private StringUtil() {
    }

    public static boolean isDigit(char ch) {
        return Character.isDigit(ch);
    }

    public static boolean isAlpha(char ch) {
        // ASCII letters only, unlike isDigit, which uses Character.isDigit and so also accepts
        // digits from other scripts.
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }

    public static String getNumberOnlyString(String str) {
        String target = "";
        for (char ch : str.toCharArray()) {
            if (isDigit(ch)) {
                target += ch;
            }
        }
        return target;
    }

    public static String getAlphaNumOnlyString(String str) {
        String target = "";
        for (char ch : str.toCharArray()) {
            if (isDigit(ch) || isAlpha(ch)) {
                target += ch;
            }
        }
        return target;
    }

    public static HashMap<String, String> parseTypeValueEntries(String message) {
        HashMap<String, String> parsedEntries = new HashMap<String, String>();
        // For example, "a=1|b|c=2=3|d=" gives a→1, b→null, c→2 and d→null: text after a second '='
        // is dropped, split discards the trailing empty value, and a repeated key keeps its last
        // value.
        String[] splitted = message.split("[|]");
        for (String s : splitted) {
            String[] splittedElement = s.split("=");
            if (splittedElement.length >= 2) {
                parsedEntries.put(splittedElement[0], splittedElement[1]);
            }
            else if (splittedElement.length == 1) {
                parsedEntries.put(splittedElement[0], null);
            }
        }
        return parsedEntries;
    }
}
