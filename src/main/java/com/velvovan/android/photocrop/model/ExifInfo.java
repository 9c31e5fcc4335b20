package com.velvovan.android.photocrop.model;

/**
 * EXIF orientation of a loaded image and the clockwise rotation it stands for.
 */
public class ExifInfo {

    private final int mExifOrientation;
    private final int mExifDegrees;

    public ExifInfo(int exifOrientation, int exifDegrees) {
        mExifOrientation = exifOrientation;
        mExifDegrees = exifDegrees;
    }

    public int getExifOrientation() {
        return mExifOrientation;
    }

    public int getExifDegrees() {
        return mExifDegrees;
    }
}
