package com.velvovan.android.photocrop.callback;

import android.net.Uri;

import androidx.annotation.NonNull;

/**
 * Interface for a callback to be invoked when cropping a bitmap in background
 */
public interface BitmapCropCallback {

    /**
     * Called when the cropped image has been written; offsets and size describe the cropped area.
     */
    void onBitmapCropped(
            @NonNull Uri resultImageUri, int offsetX, int offsetY, int imageWidth, int imageHeight
    );

    /**
     * Called instead of onBitmapCropped when cropping fails.
     */
    void onCropFailure(@NonNull Throwable t);

}
