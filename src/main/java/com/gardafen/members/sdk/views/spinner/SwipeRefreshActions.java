package com.gardafen.members.sdk.views.spinner;

import android.view.ViewGroup;

/**
 * public interface methods to be used by swipe refresh layouts
 */

public interface SwipeRefreshActions {
    void setBackgroundDark();
    boolean isRefreshing();
    void setRefreshing(boolean refreshing);
    void setOnRefreshListener(Runnable callback);
    void setRefreshEnabled(boolean enabled);
    boolean isRefreshEnabled();

    /**
     * Exposes the layout's margin parameters so callers can read or replace its placement without
     * knowing the concrete layout class.
     */
    ViewGroup.MarginLayoutParams getMarginLayoutParams();
    void setMarginLayoutParams(ViewGroup.MarginLayoutParams params);
}
