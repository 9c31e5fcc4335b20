package com.velvovan.android.purchase;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity of the app's screens.
 */
public abstract class ImageCropSyncActivity extends AppCompatActivity {
}
