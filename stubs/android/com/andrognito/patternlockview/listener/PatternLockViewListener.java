// Stand-in for patternlockview's PatternLockViewListener (the library is not served here): told as
// a pattern is drawn on a PatternLockView.
package com.andrognito.patternlockview.listener;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public interface PatternLockViewListener {
    /** A finger touched the first dot. */
    void onStarted();

    /** A dot joined the pattern; the list is the pattern so far. */
    void onProgress(List<PatternLockView.Dot> progressPattern);

    /** The finger lifted; the list is the whole pattern (never empty). */
    void onComplete(List<PatternLockView.Dot> pattern);

    /** The pattern was cleared. */
    void onCleared();
}
