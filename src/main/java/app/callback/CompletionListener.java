/*
 * Single callback for work that reports only that it has finished.
 */
package app.callback;

public interface CompletionListener {
    void onCompleted();
}
