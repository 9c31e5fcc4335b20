package com.velvovan.android.photocrop.model;

import android.net.Uri;

/**
 * One page of a PDF: its zero-based index and, once rendered, the image of it.
 */
public class Page {

    public Uri pageImageUri;
    public boolean mIsSelected;
    private int pageIndex;

    public Uri getPageImageUri() {
        return pageImageUri;
    }

    public void setPageImageUri(Uri pageImageUri) {
        this.pageImageUri = pageImageUri;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }
}
