/*
 * Two indexes walk the strings separately, since digit runs of different lengths move them
 * unevenly; the first difference decides the result.
 */
package com.zendavel.qmusic.common;

import java.util.Comparator;

/**
 * Orders names as people read them: runs of digits compare by their numeric value ("Disc 2" before
 * "Disc 10"), the rest case-insensitively.
 */
public class NaturalOrderComparator implements Comparator<String> {

    @Override
    public int compare(String lhs, String rhs) {
        int i = 0, j = 0;
        while (i < lhs.length() && j < rhs.length()) {
            char a = lhs.charAt(i), b = rhs.charAt(j);
            if (Character.isDigit(a) && Character.isDigit(b)) {
                int startA = i, startB = j;
                while (i < lhs.length() && Character.isDigit(lhs.charAt(i))) i++;
                while (j < rhs.length() && Character.isDigit(rhs.charAt(j))) j++;
                // Leading zeros are dropped, but the lookahead keeps the last digit, so "007"
                // becomes "7" and "000" becomes "0". As a result, "07" and "7" compare equal.
                String numA = lhs.substring(startA, i).replaceFirst("^0+(?!$)", "");
                String numB = rhs.substring(startB, j).replaceFirst("^0+(?!$)", "");
                // A longer run is the larger number, so "2" sorts before "10". Runs of equal
                // length compare as text, which matches numeric order without parsing.
                if (numA.length() != numB.length())
                    return numA.length() - numB.length();
                int result = numA.compareTo(numB);
                if (result != 0)
                    return result;
            } else {
                int result = Character.compare(Character.toLowerCase(a), Character.toLowerCase(b));
                if (result != 0)
                    return result;
                i++;
                j++;
            }
        }
        // When one side runs out, the string with more characters left sorts after, so "a1" comes
        // before "a01b".
        return (lhs.length() - i) - (rhs.length() - j);
    }
}
