/*
 * Holds one photo's state as the app tracks it: source URI, id, file name, creation date, byte
 * size, and flags for cropping, saving and selection, plus a scale percentage and current pixel
 * dimensions. Objects move between Android components as Parcelables. writeToParcel flattens the
 * fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in
 * that same order. Two Image objects are equal when their source URIs are equal, and the
 * column-name constants cover four of the stored fields.
 */
package com.velvovan.android.photocrop.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Image implements Parcelable {

    public boolean mImageWasSaved;
    public float scaleFactor;
    public String fileName;
    private String mId;
    private Uri photoUri;
    private boolean mImageWasCropped;
    private boolean mIsSelected;
    /**
     * Pixel sizes, where ABSENT (0) marks a dimension that is not known yet; both the full
     * constructor and setNullCurrentImageSize set this state.
     */
    private int currentWidth;
    private int currentHeight;
    private Date mCreatedAt;

    private long currentSize;

    /**
     * Leaves every field at its Java default, so scaleFactor starts at 0 rather than
     * DEFAULT_SCALE_FACTOR and the URI stays null until a setter runs.
     */
    public Image() {
    }

    /**
     * Starts the image unselected, at 100 percent scale and with unknown dimensions; the saved
     * flag keeps its default of false.
     */
    public Image(final String id, final Uri originalUri, final boolean imageWasCropped,
                 Date imageCreatedAt, String fileName, long size) {
        mId = id;
        this.photoUri = originalUri;
        this.mImageWasCropped = imageWasCropped;
        this.mCreatedAt = imageCreatedAt;
        mIsSelected = false;
        this.scaleFactor = DEFAULT_SCALE_FACTOR;
        currentWidth = ABSENT;
        currentHeight = ABSENT;
        this.fileName = fileName;
        this.currentSize = size;
    }

    public final static String COLUMN_IMAGE_ID = "_id";
    public final static String COLUMN_IMAGE_URI = "image_uri";
    public final static String COLUMN_FILE_NAME = "file_name";
    public final static String COLUMN_IMAGE_CREATED_AT = "created_at";
    /**
     * Lists the four column-name constants in this order: id, URI, file name, creation date.
     */
    public final static String[] COLUMNS = {
            COLUMN_IMAGE_ID,
            COLUMN_IMAGE_URI,
            COLUMN_FILE_NAME,
            COLUMN_IMAGE_CREATED_AT
    };
    /**
     * Scale in percent; 100 leaves the image unscaled.
     */
    public final static float DEFAULT_SCALE_FACTOR = 100;
    /**
     * Zero stands for an unknown width or height.
     */
    public static final int ABSENT = 0;


    @Override
    public boolean equals(Object obj) {
        // Ids, flags and sizes play no part in the comparison; an argument that is not an Image
        // falls back to identity comparison.
        if (obj instanceof Image) {
            return ((Image) obj).getOriginalUri().equals(photoUri);
        }

        return super.equals(obj);
    }

    public void setCreatedAt(Date createdAt) {
        mCreatedAt = createdAt;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public String getId() {
        return mId;
    }

    public void setId(final String id) {
        mId = id;
    }

    public Uri getOriginalUri() {
        return photoUri;
    }

    /**
     * Parses the string with Uri.parse instead of keeping it as text.
     */
    public void setOriginalUri(final String path) {
        this.photoUri = Uri.parse(path);
    }

    public boolean isImageWasCropped() {
        return mImageWasCropped;
    }

    public void setImageWasCropped(boolean imageWasCropped) {
        mImageWasCropped = imageWasCropped;
    }

    public void setOriginalUri(Uri originalUri) {
        this.photoUri = originalUri;
    }

    public boolean isImageWasSaved() {
        return mImageWasSaved;
    }

    public void setImageWasSaved(boolean imageWasSaved) {
        mImageWasSaved = imageWasSaved;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setIsSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public int getCurrentHeight() {
        return currentHeight;
    }

    public void setCurrentHeight(int currentHeight) {
        this.currentHeight = currentHeight;
    }

    public void setCurrentWidth(int currentWidth) {
        this.currentWidth = currentWidth;
    }

    public int getCurrentWidth() {
        return currentWidth;
    }

    /**
     * Resets both dimensions to ABSENT, so getCurrentWidth and getCurrentHeight report 0 until
     * they are set again.
     */
    public void setNullCurrentImageSize() {
        currentWidth = ABSENT;
        currentHeight = ABSENT;
    }

    public String getFileName() {
        return fileName;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes here must match the reads in the Parcel constructor exactly; moving
        // or adding one write without the matching read shifts every later value.
        dest.writeString(mId);
        dest.writeParcelable(photoUri, flags);
        // Each boolean goes out as one byte, 1 for true and 0 for false, and the reader treats any
        // nonzero byte as true.
        dest.writeByte(mImageWasCropped ? (byte) 1 : (byte) 0);
        dest.writeByte(mImageWasSaved ? (byte) 1 : (byte) 0);
        dest.writeByte(mIsSelected ? (byte) 1 : (byte) 0);
        dest.writeFloat(this.scaleFactor);
        dest.writeInt(this.currentWidth);
        dest.writeInt(this.currentHeight);
        // A null creation date is written as -1, and any other date as its epoch milliseconds.
        dest.writeLong(this.mCreatedAt != null ? this.mCreatedAt.getTime() : -1);
        dest.writeString(this.fileName);
        dest.writeLong(this.currentSize);
    }

    protected Image(Parcel in) {
        this.mId = in.readString();
        // Passes Uri's class loader so the parcelled Uri can be rebuilt.
        this.photoUri = in.readParcelable(Uri.class.getClassLoader());
        this.mImageWasCropped = in.readByte() != 0;
        this.mImageWasSaved = in.readByte() != 0;
        this.mIsSelected = in.readByte() != 0;
        this.scaleFactor = in.readFloat();
        this.currentWidth = in.readInt();
        this.currentHeight = in.readInt();
        long tmpMCreatedAt = in.readLong();
        // Maps the -1 marker back to a null date; any other value becomes a Date at that
        // millisecond.
        this.mCreatedAt = tmpMCreatedAt == -1 ? null : new Date(tmpMCreatedAt);
        this.fileName = in.readString();
        this.currentSize = in.readLong();
    }

    /**
     * Android calls this to rebuild single Image objects and arrays of them from a Parcel.
     */
    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel source) {
            return new Image(source);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
