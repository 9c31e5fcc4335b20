package com.velvovan.android.photocrop.callback;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvovan.android.photocrop.model.ExifInfo;

/**
 * Interface for a callback to be invoked after bitmap is decoded.
 */

public interface BitmapLoadCallback {

    /**
     * The output path may be null; the input path and EXIF info are always given.
     */
    void onBitmapLoaded(@NonNull Bitmap bitmap, @NonNull ExifInfo exifInfo, @NonNull String imageInputPath, @Nullable String imageOutputPath);

    void onFailure(@NonNull Exception bitmapWorkerException);

}
