package com.miveto.dm;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * 无障碍服务：系统连接期间 isReady() 为 true，供前端查询开启状态。
 */
public class AutoClickService extends AccessibilityService {

    private static volatile boolean ready = false;

    public static boolean isReady() { return ready; }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        ready = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        ready = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        ready = false;
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override
    public void onInterrupt() {}
}
