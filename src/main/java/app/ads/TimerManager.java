/*
 * Keeps one lazily created shared instance that runs at most one RxJava interval timer at a time.
 * setTimer disposes any running timer before starting a new one, and stopTimer disposes it.
 * release also drops the instance, so the next getInstance builds a fresh one.
 */
package app.ads;

import app.log.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class TimerManager {
    private static TimerManager mTimer = null;
    private TimerListener mListener;
    private Disposable mDisposable;

    public static TimerManager getInstance() {
        if (mTimer == null) mTimer = new TimerManager();

        return mTimer;
    }

    public static boolean isCreated() {
        return mTimer != null;
    }

    public void release() {
        stopTimer();
        mTimer = null;
    }

    public void setTimer(int interval, TimeUnit unit, TimerListener listener) {
        stopTimer();
        // interval emits 0, 1, 2 and so on after each period, so setTimer(1, SECONDS) calls
        // OnUpdate(0) after one second. Disposing runs OnTimerStop, including when a later
        // setTimer replaces this timer.
        mDisposable = Observable.interval(interval, unit)
                .subscribeOn(Schedulers.io()) // subscribeOn : 이 타이머작업은 백그라운드에서 수행
                .doOnDispose(() -> listener.OnTimerStop())
                .observeOn(AndroidSchedulers.mainThread()) // observeOn : 결과는 메인스레드에서 처리
                .subscribe(value -> listener.OnUpdate(value));
    }


    public void stopTimer() {
        if (mDisposable != null) {
            Logger.e("스톱타이머머머멈!!!!!");
            mDisposable.dispose();
            mDisposable = null;
        }

        mListener = null;
    }

    public interface TimerListener {
        void OnUpdate(Long sec);

        void OnTimerStop();
    }
}
