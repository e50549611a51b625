package com.gardafen.members.sdk.utils;

import android.content.res.Resources;
import android.graphics.Rect;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Reads the screen rectangle of the focused HTML element in a WebView by running a script that
 * calls back into Java.
 */
public final class WebViewFocusHelper {

    // This script will pass the bounding rectangle of the active HTML element to the native code through the JS interface.
    private static final String UPDATE_FOCUSED_RECT_SCRIPT = "javascript:(" +
        "function() {" +
        "   let active = window.document.activeElement;" +
        "   let rect = active.getBoundingClientRect();" +
        "   FocusJsInterface.updateFocusedRect(rect.left, rect.top, rect.right, rect.bottom);" +
        "})()";

    private final WebView webView;
    private final FocusJsInterface focusJsInterface;
    private final ReentrantLock lock;
    private final Condition condition;

    public WebViewFocusHelper(WebView webView) {
        this.webView = webView;
        this.lock = new ReentrantLock();
        this.condition = lock.newCondition();
        // JavaScript gives CSS pixels; the system display density scales them to device pixels.
        this.focusJsInterface = new FocusJsInterface(lock, condition, Resources.getSystem().getDisplayMetrics().density);

        webView.getSettings().setJavaScriptEnabled(true);
        // The interface is registered under its simple class name, which must match the
        // "FocusJsInterface" name used in the script.
        webView.addJavascriptInterface(focusJsInterface, FocusJsInterface.class.getSimpleName());
    }

    /**
     * Synchronously requests the rectangle of the focused HTML input from JavaScript.
     * The method blocks the thread and should not be called from the main thread!
     */
    public Rect getFocusedRectSync() {
        // The lock is taken before the script is loaded so the callback's signal cannot arrive
        // before the wait begins.
        lock.lock();
        try {
            // WebView methods must run on its own thread, while this one waits off it.
            webView.post(() -> webView.loadUrl(UPDATE_FOCUSED_RECT_SCRIPT));
            // Wait until the JavaScript finishes rect calculation or return after some small delay so that the system doesn't freeze because of any JS error.
            condition.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Logger.TDLogE(this, "Getting the focused rect from a web page was interrupted. " + e.getMessage());
        }
        lock.unlock();

        // If the wait times out or is interrupted this returns the previous rectangle; the same
        // Rect object is returned each time, not a copy.
        return focusJsInterface.getFocusedRect();
    }

    /**
     * Used to receive information from the JavaScript running inside the web view.
     */
    private static final class FocusJsInterface {
        private final Rect focusedRect = new Rect();
        private final ReentrantLock lock;
        private final Condition condition;
        private final float density;

        public FocusJsInterface(ReentrantLock lock, Condition condition, float density) {
            this.lock = lock;
            this.condition = condition;
            this.density = density;
        }

        /**
         * Called from the JavaScript to pass the bounding rectangle of the focused HTML element to the native code.
         */
        @JavascriptInterface
        public void updateFocusedRect(String left, String top, String right, String bottom) {
            lock.lock();
            try {
                // Example: left "10.5" at density 2.0 gives 21, truncated toward zero.
                focusedRect.set(
                    (int) (Float.parseFloat(left) * density),
                    (int) (Float.parseFloat(top) * density),
                    (int) (Float.parseFloat(right) * density),
                    (int) (Float.parseFloat(bottom) * density)
                );
            } catch (NumberFormatException e) {
                Logger.TDLogE(this, "The received bounds of the focused rect can't be parsed. " + e.getMessage());
                // An unparsable value gives an empty rectangle instead of stale bounds.
                focusedRect.setEmpty();
            }

            condition.signalAll();
            lock.unlock();
        }

        public Rect getFocusedRect() {
            return focusedRect;
        }
    }
}
