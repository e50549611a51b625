/*
 * Holds back a view's enabling or recoloring until a time given in JSON. The constructor reads the
 * trigger kind, the color and the enable time. When that time lies ahead, it disables the view and
 * arms a one-shot timer; when the time has passed in color mode, it recolors at once. The timer
 * fires on a background thread and hands the UI change to the handler, which is bound to the
 * thread that built this object, so construction belongs on a thread with a Looper, normally the
 * main thread.
 */
package com.gardafen.members.sdk.utils;

import android.os.Handler;
import android.view.View;

import com.gardafen.members.sdk.views.CallToActionButton;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

public class UITimer {
    enum TriggerType {
        COLOR,      // will trigger new background color
        ENABLE,     // will trigger enabling
    }

    private View view;
    private Handler handler = new Handler();
    private TriggerType triggerType = TriggerType.ENABLE;
    private int enableColor;

    public UITimer(View vw, JSONObject json) {
        view = vw;

        if (json.optString("trigger_type").equals("color_change")) {
            triggerType = TriggerType.COLOR;
            enableColor = ColorUtils.colorForColorString(vw.getContext(), json.optString("color"));
        }

        Integer sdiff = getSecondsDiff(json);
        // A missing or unparsable timestamp leaves the view untouched, even in color mode where
        // enableColor was already resolved.
        if (sdiff == null) return;

        Logger.TDLogI(this, "secondsDiff: " + sdiff);

        // Example: a timestamp 90 s ahead gives sdiff 90, which disables the view and schedules
        // the change 90000 ms later; sdiff 0 in enable mode changes nothing.
        if (sdiff > 0) {
            if (triggerType == TriggerType.ENABLE) {
                vw.setEnabled(false);
            }
            setEnableTimer(sdiff);
        } else if (triggerType == TriggerType.COLOR) {
            setEnableColor();
        }
    }

    private void setEnableTimer(final int timeout) {
        // Delays over one hour get no timer, so in enable mode a view disabled above stays
        // disabled.
        if (timeout > 3600) return;
        Logger.TDLogI(this, "setting enable timer for " + timeout + " seconds");
        final Timer timer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                handler.post(() -> {
                    if (triggerType == TriggerType.ENABLE) {
                        view.setEnabled(true);
                    } else if (triggerType == TriggerType.COLOR) {
                        setEnableColor();
                    }
                });
            }
        };

        timer.schedule(tt, timeout * 1000);
    }

    private void setEnableColor() {
        if (view instanceof CallToActionButton) {
            CallToActionButton.class.cast(view).setColor(enableColor);
        } else {
            view.setBackgroundColor(enableColor);
        }
    }

    private Integer getSecondsDiff(JSONObject json) {
        String dateString = json.optString("enable_timestamp");
        Integer secondsDiff = null;
        DateTime now = new DateTime(System.currentTimeMillis());
        try {
            secondsDiff = Seconds.secondsBetween(now, DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").parseDateTime(dateString)).getSeconds();
        } catch (Exception e) {
            Logger.TDLogE(this, "error parsing input values: " + e.getMessage());
        }
        return secondsDiff;
    }
}
