package com.prilano.library.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Ticks every `period` minutes on a pool thread, then notifies listeners on the main looper with a
 * running tick count. Listeners are held weakly, so a collected listener is dropped rather than
 * kept alive.
 */
public class Timer {
    private ScheduledExecutorService executor;
    private Handler uiHandler;
    private Set<WeakReference<OnTimeListener>> listeners;
    private Boolean isDestroyed;
    private Integer total = 0;

    public Timer(Integer poolSize, Integer period) {
        executor = Executors.newScheduledThreadPool(poolSize > 0 ? poolSize : 1);
        listeners = new HashSet<>();
        uiHandler = new Handler(Looper.getMainLooper());
        isDestroyed = false;
        // Scheduled last, once the fields the first tick reads are set. The initial delay is 0, so
        // the first tick fires at once. A period of zero or less falls back to 1 minute, and a pool
        // size of zero or less falls back to 1 thread.
        executor.scheduleAtFixedRate(updateRunnable, 0, period > 0 ? period : 1, TimeUnit.MINUTES);
    }

    public void destroy() {
        isDestroyed = true;
        listeners.clear();
        // Drops any uiRunnable already posted but not yet run, so no tick reaches listeners after
        // destroy.
        uiHandler.removeCallbacksAndMessages(null);
        try {
            executor.shutdownNow();
        } catch (Exception e) {
            Logs.printStackTrace(e);
        }
    }

    public void addListener(OnTimeListener listener) {
        if (findInListener(listener) == null) {
            listeners.add(new WeakReference<>(listener));
        }
    }

    public void removeListener(OnTimeListener listener) {
        WeakReference<OnTimeListener> listenerWeakReference = findInListener(listener);
        if (listenerWeakReference != null) {
            listeners.remove(listenerWeakReference);
        }
    }

    public Boolean isDestroyed() {
        return isDestroyed;
    }

    private void update() {
        if (isDestroyed) {
            return;
        }
        uiHandler.post(uiRunnable);
    }

    /**
     * Listeners are matched with equals, so an equal listener counts as already added. Entries
     * whose listener has been collected are pruned while scanning.
     */
    private WeakReference<OnTimeListener> findInListener(OnTimeListener listener) {
        for (Iterator<WeakReference<OnTimeListener>> iterator = listeners.iterator(); iterator.hasNext(); ) {
            WeakReference<OnTimeListener> timeListenerWeakReference = iterator.next();
            OnTimeListener timeListener = timeListenerWeakReference.get();
            if (timeListener == null) {
                iterator.remove();
                continue;
            } else if (timeListener.equals(listener)) {
                return timeListenerWeakReference;
            }
        }
        return null;
    }

    private final Runnable updateRunnable = new Runnable() {
        public void run() {
            if (isDestroyed) {
                return;
            }
            update();
        }
    };

    private final Runnable uiRunnable = new Runnable() {
        public void run() {
            if (isDestroyed) {
                return;
            }
            // Counted on the main thread only, so the first delivered tick reports 1, the second
            // 2, and so on. Runs over a copy, so a listener may add or remove listeners on its tick.
            total++;
            for (Iterator<WeakReference<OnTimeListener>> iterator = new HashSet<>(listeners).iterator(); iterator.hasNext(); ) {
                WeakReference<OnTimeListener> timeListenerWeakReference = iterator.next();
                OnTimeListener timeListener = timeListenerWeakReference.get();
                if (timeListener == null) {
                    listeners.remove(timeListenerWeakReference);
                    continue;
                }
                timeListener.onTime(total);
            }
        }
    };

    public interface OnTimeListener {
        void onTime(Integer total);
    }
}
