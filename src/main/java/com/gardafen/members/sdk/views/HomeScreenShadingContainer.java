package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Paint;
import android.widget.FrameLayout;

/**
 * ShadingContainer
 * A FrameLayout that ignores requests to change its layer type.
 */
public final class HomeScreenShadingContainer extends FrameLayout {

    public HomeScreenShadingContainer(Context context) {
        super(context);
    }

    /**
     * Any requested layer type is dropped, so the view keeps whatever layer type it already has.
     */
    @Override
    public void setLayerType(int layerType, Paint paint) {
        // Layer type changes are intentionally ignored
    }
}
