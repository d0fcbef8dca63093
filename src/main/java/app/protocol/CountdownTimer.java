/*
 * Counts elapsed whole seconds on the main looper and reports each to a listener until a time
 * limit is reached, then reports a timeout. start replaces any running count and cancel stops it;
 * the pending Runnable held in tick is the state both share.
 */
package app.protocol;

import android.os.Handler;
import android.os.Looper;

/**
 * 测量计时：每秒回调一次已过秒数，到达时限回调超时（主线程）
 */
public class CountdownTimer {

    public interface TimerListener {
        void onTick(int second);

        void onTimeOut();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable tick;

    public void start(TimerListener listener, int ms) {
        cancel();
        tick = new Runnable() {
            int second;

            @Override
            public void run() {
                second++;
                // Example: ms = 3000 ticks 1 and 2, then times out on the third second; ms = 2500
                // also times out at 3; ms ≤ 1000 times out on the first run with no tick.
                if (second * 1000L >= ms) {
                    // Cleared before the listener runs, so a later cancel() has nothing to remove
                    // and a start() from onTimeOut begins a fresh count.
                    tick = null;
                    listener.onTimeOut();
                } else {
                    listener.onTick(second);
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler.postDelayed(tick, 1000);
    }

    public void cancel() {
        if (tick != null) {
            handler.removeCallbacks(tick);
            tick = null;
        }
    }
}
