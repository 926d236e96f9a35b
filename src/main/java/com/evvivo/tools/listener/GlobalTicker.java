/*
 * Sleeps the caller until the next of thirty evenly spaced ticks per second, counted from when the
 * single shared instance was created.
 */
package com.evvivo.tools.listener;

public enum GlobalTicker {
    
    INSTANCE;
    
    public static final int TICKS_PER_SECOND = 30;

    
    private final long startMillis = System.currentTimeMillis();
    
    
    public boolean syncOnNextTick() {
        final long elapsedMillis = System.currentTimeMillis() - this.startMillis;
        
        // Integer division floors to the current tick, e.g. 50 ms elapsed gives tick 1, next tick
        // 2 at 66 ms, so the wait is 16 ms.
        final long nextTicks = ( elapsedMillis * TICKS_PER_SECOND / 1000 ) + 1;
        final long nextMillis = 1000 * nextTicks / TICKS_PER_SECOND;
        final long msWait = nextMillis - elapsedMillis;
        
        try {
            Thread.sleep(msWait);
            return true;

        } catch (InterruptedException e) {
            // An interrupt ends the wait early and returns false instead of throwing.
            return false;
        }
    }
}
