// Stand-in for patternlockview's PatternLockUtils (the library is not served here).
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

/**
 * The library's class also turns strings back into patterns (stringToPattern) and hashes patterns,
 * but only patternToString is here.
 */
public class PatternLockUtils {
    private PatternLockUtils() {
    }

    /** The dots' ids (row * dots per row + column) one after another, e.g. "0124" for an L-shape start. */
    public static String patternToString(PatternLockView view, List<PatternLockView.Dot> pattern) {
        if (pattern == null) return "";
        StringBuilder sb = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) {
            sb.append(dot.getRow() * view.getDotCount() + dot.getColumn());
        }
        return sb.toString();
    }
}
