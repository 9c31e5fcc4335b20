package com.velvovan.android.photocrop.callback;

/**
 * Interface for a listener to be invoked when aspect ratio is changed.
 */

public interface CropBoundsChangeListener {
    /**
     * Receives the new crop ratio as a float.
     */
    void onCropAspectRatioChanged(float cropRatio);
}
