// Stand-in for the Telratix modules library's DebouncedOnClickListener: ignores clicks that come too soon after the last one.
package com.telratix.loopdmodules.util;

import android.os.SystemClock;
import android.view.View;

public abstract class DebouncedOnClickListener implements View.OnClickListener {
    private final long minimumIntervalMs;
    private Long lastClickAt;

    public DebouncedOnClickListener(long minimumIntervalMs) {
        this.minimumIntervalMs = minimumIntervalMs;
    }

    public abstract void onDebouncedClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        if (lastClickAt == null || now - lastClickAt >= minimumIntervalMs) {
            lastClickAt = now;
            onDebouncedClick(v);
        }
    }
}
