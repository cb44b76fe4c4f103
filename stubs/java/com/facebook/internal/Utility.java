// Stand-in for the Facebook SDK's internal Utility: only its null-or-empty string test.
package com.facebook.internal;

public class Utility {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
