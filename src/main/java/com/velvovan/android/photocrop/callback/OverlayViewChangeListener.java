package com.velvovan.android.photocrop.callback;

import android.graphics.RectF;

/**
 * Listener notified when the overlay crop rectangle is updated.
 */

public interface OverlayViewChangeListener {

    /**
     * Receives the updated crop rectangle.
     */
    void onCropRectUpdated(RectF cropRect);
}
