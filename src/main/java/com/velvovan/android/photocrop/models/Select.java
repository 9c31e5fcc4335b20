package com.velvovan.android.photocrop.models;

/**
 * One entry of a selection list: a label with its icon.
 */
public class Select {

    public String mName;
    public int mDrawable;

    public Select(String name, int drawable) {
        mName = name;
        mDrawable = drawable;
    }
}
