/*
 * Reversibly scrambles a string by reversing it and then swapping pairs of characters whose
 * distance comes from a fixed gap table. Decryption applies the same swap pass first and reverses
 * afterwards. Each pass swaps disjoint pairs that depend only on the string's length, so running
 * it twice restores the order, which makes decrypt the exact inverse of encrypt. Two helpers, n
 * and p, return fixed identifier strings.
 */
package com.obsabex.landrule.util;

import android.text.TextUtils;

public class AwfulCrypto {

    /**
     * Gap table. Each swap pairs index here with here + poss[step], the next pair starts one past
     * the previous partner, and step wraps to 0 at the end of the table.
     */
    private static final int[] poss = new int[]{4,2,5,3,6,4,1,5,2,10,7,4,2,6,9,3,5,2,1,7,3,12,4,1,5,3,2,6};

    public static String encrypt(String cleartext) {
        // Worked example: "abcdefg" reverses to "gfedcba". Index 0 swaps with index 4, giving
        // "cfedgba". The next pair would start at 5 and end at 7, which is past the end, so the
        // pass stops.
        StringBuilder sbr = new StringBuilder(cleartext).reverse();

        int here = 0;
        int step = 0;
        int there = here + poss[step];
        // Strings with 4 or fewer characters get no swaps at all (poss[0] is 4) and are only
        // reversed. A null input throws from the StringBuilder constructor.
        while (there < sbr.length()) {
            String hereChar = sbr.substring(here, here + 1);
            String thereChar = sbr.substring(there, there + 1);
            sbr.replace(here, here + 1, thereChar);
            sbr.replace(there, there + 1, hereChar);

            step++;
            if (step == poss.length) {
                step = 0;
            }
            there++;
            here = there;
            there = here + poss[step];
        }

        return sbr.toString();
    }

    public static String decrypt(String encrypted) {
        StringBuilder sbr = new StringBuilder(encrypted);

        int here = 0;
        int step = 0;
        int there = here + poss[step];
        while (there < sbr.length()) {
            String hereChar = sbr.substring(here, here + 1);
            String thereChar = sbr.substring(there, there + 1);
            sbr.replace(here, here + 1, thereChar);
            sbr.replace(there, there + 1, hereChar);

            step++;
            if (step == poss.length) {
                step = 0;
            }
            there++;
            here = there;
            there = here + poss[step];
        }

        // The reversal comes after the swaps here, which mirrors encrypt, where it comes before
        // them.
        return sbr.reverse().toString();
    }

    public static final String n() {
        String id = "android_id";
        // id is assigned a non-empty literal, so the returned value is that literal.
        if (TextUtils.isEmpty(id)) {
            id = "prEM46UPhutus9zE";
        }
        return id;
    }

    public static final String p() {
        String id = "android_id";
        if (TextUtils.isEmpty(id)) {
            id = "baj2Vanep7chUd3j";
        } else {
            // p returns the same literal as n, but reversed.
            id = new StringBuffer(id).reverse().toString();
        }
        return id;
    }
}
