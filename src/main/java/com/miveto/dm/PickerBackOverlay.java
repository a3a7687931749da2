/*
 * Shows a small rounded text button in a system overlay window, above other apps, that removes
 * itself and then runs a caller-supplied action when tapped. show builds the view, checks the
 * overlay permission with canShow, and adds the view through the WindowManager. The button field
 * holds the one attached view, or null when none is attached. hide clears that field before
 * removing the view, so calling it more than once does nothing extra.
 */
package com.miveto.dm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

final class PickerBackOverlay {
    private final Activity activity;
    private final WindowManager windowManager;
    private TextView button;

    PickerBackOverlay(Activity activity) {
        this.activity = activity;
        this.windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
    }

    boolean canShow() {
        // Before Android M there is no runtime overlay permission check, so only newer versions
        // ask Settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity);
    }

    void show(Runnable onClick) {
        // Returns with no effect when permission is missing or a button is already attached, so
        // each instance holds at most one overlay.
        if (!canShow() || button != null) return;
        TextView view = new TextView(activity);
        view.setText("‹  返回远帆");
        view.setTextColor(Color.WHITE);
        view.setTextSize(14);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(15), dp(9), dp(15), dp(9));
        view.setElevation(dp(10));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#142C37"));
        background.setCornerRadius(dp(18));
        background.setStroke(dp(1), Color.parseColor("#5B8492"));
        view.setBackground(background);
        // hide runs before the callback, so the overlay is already gone if the action throws.
        view.setOnClickListener(ignored -> {
            hide();
            onClick.run();
        });

        // TYPE_APPLICATION_OVERLAY is required from API 26, and older versions use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = dp(14);
        params.y = dp(72);
        try {
            windowManager.addView(view, params);
            // button is recorded only after addView succeeds, so a failed add leaves the instance
            // free to try again.
            button = view;
        } catch (Exception ignored) {
        }
    }

    void hide() {
        TextView view = button;
        button = null;
        if (view == null) return;
        try {
            windowManager.removeView(view);
        } catch (Exception ignored) {}
    }

    private int dp(int value) {
        // Converts dp to pixels with truncation; for example, at density 2.75, dp(15) gives 41 px.
        return (int) (value * activity.getResources().getDisplayMetrics().density);
    }
}
