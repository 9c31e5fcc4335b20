package com.velvovan.android.photocrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.exifinterface.media.ExifInterface;

import com.velvovan.android.photocrop.callback.BitmapCropCallback;
import com.velvovan.android.photocrop.callback.BitmapLoadCallback;
import com.velvovan.android.photocrop.callback.OverlayViewChangeListener;
import com.velvovan.android.photocrop.model.ExifInfo;
import com.velvovan.android.photocrop.view.CropImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Crop screen started by UCrop: shows the source with a crop rectangle and writes the chosen part
 * of the full-size source to the destination.
 */
public class UCropActivity extends AppCompatActivity implements SetCustomAspectRatioFragment.OnRatioSelectedListener {

    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private CropImageView cropView;
    private Uri inputUri;
    private Uri outputUri;
    // Set once the source is shown; the crop needs its EXIF orientation.
    private ExifInfo exifInfo;
    private RectF cropRect = new RectF(0, 0, 1, 1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.crop_button_label);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        inputUri = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        outputUri = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);

        cropView = findViewById(R.id.crop_view);
        cropView.setFreeStyleCropEnabled(intent.getBooleanExtra(UCrop.Options.EXTRA_FREE_STYLE_CROP, false));
        cropView.setOverlayViewChangeListener(new OverlayViewChangeListener() {
            @Override
            public void onCropRectUpdated(RectF rect) {
                cropRect = rect;
            }
        });
        // Posted so that the view has its size, which the image is sampled down to.
        cropView.post(new Runnable() {
            @Override
            public void run() {
                loadImage(Math.max(cropView.getWidth(), cropView.getHeight()));
            }
        });
    }

    @Override
    protected void onDestroy() {
        compositeDisposable.dispose();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.crop_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (exifInfo == null) {
            // The image is not shown yet: nothing to crop.
            return true;
        } else if (item.getItemId() == R.id.menu_crop_done) {
            cropAndSaveImage();
        } else if (item.getItemId() == R.id.menu_crop_ratio) {
            SetCustomAspectRatioFragment.onNewIntent(1, 1)
                    .show(getSupportFragmentManager(), SetCustomAspectRatioFragment.TAG);
        }
        return true;
    }

    @Override
    public void onRatioSelected(float widthRatio, float heightRatio) {
        cropView.onCropAspectRatioChanged(widthRatio / heightRatio);
    }

    private void loadImage(final int viewSize) {
        final BitmapLoadCallback callback = new BitmapLoadCallback() {
            @Override
            public void onBitmapLoaded(@NonNull Bitmap bitmap, @NonNull ExifInfo info,
                                       @NonNull String imageInputPath, @Nullable String imageOutputPath) {
                exifInfo = info;
                cropView.setImageBitmap(bitmap);
            }

            @Override
            public void onFailure(@NonNull Exception bitmapWorkerException) {
                finishWithError();
            }
        };
        compositeDisposable.add(Single.fromCallable(new Callable<Pair<Bitmap, ExifInfo>>() {
            @Override
            public Pair<Bitmap, ExifInfo> call() throws Exception {
                ExifInfo info = readExifInfo();
                return new Pair<>(decodeUpright(info, viewSize), info);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Pair<Bitmap, ExifInfo>>() {
                    @Override
                    public void accept(Pair<Bitmap, ExifInfo> loaded) {
                        callback.onBitmapLoaded(loaded.first, loaded.second, inputUri.toString(),
                                outputUri.toString());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        callback.onFailure(throwable instanceof Exception
                                ? (Exception) throwable : new Exception(throwable));
                    }
                }));
    }

    private void cropAndSaveImage() {
        final BitmapCropCallback callback = new BitmapCropCallback() {
            @Override
            public void onBitmapCropped(@NonNull Uri resultImageUri, int offsetX, int offsetY,
                                        int imageWidth, int imageHeight) {
                setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, resultImageUri));
                finish();
            }

            @Override
            public void onCropFailure(@NonNull Throwable t) {
                finishWithError();
            }
        };
        final RectF crop = new RectF(cropRect);
        compositeDisposable.add(Single.fromCallable(new Callable<int[]>() {
            @Override
            public int[] call() throws Exception {
                return cropImage(crop);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<int[]>() {
                    @Override
                    public void accept(int[] area) {
                        callback.onBitmapCropped(outputUri, area[0], area[1], area[2], area[3]);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        callback.onCropFailure(throwable);
                    }
                }));
    }

    private void finishWithError() {
        Toast.makeText(this, R.string.crop_screen_error, Toast.LENGTH_LONG).show();
        setResult(UCrop.RESULT_ERROR);
        finish();
    }

    private ExifInfo readExifInfo() throws IOException {
        try (InputStream stream = getContentResolver().openInputStream(inputUri)) {
            ExifInterface exif = new ExifInterface(stream);
            return new ExifInfo(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL), exif.getRotationDegrees());
        }
    }

    /**
     * Decodes the source turned upright; with maxSize above 0 it is sampled down by powers of two
     * while its longer side stays at least maxSize.
     */
    private Bitmap decodeUpright(ExifInfo info, int maxSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (maxSize > 0) {
            options.inJustDecodeBounds = true;
            try (InputStream stream = getContentResolver().openInputStream(inputUri)) {
                BitmapFactory.decodeStream(stream, null, options);
            }
            int longerSide = Math.max(options.outWidth, options.outHeight);
            options.inSampleSize = 1;
            while (longerSide / (options.inSampleSize * 2) >= maxSize) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
        }
        Bitmap bitmap;
        try (InputStream stream = getContentResolver().openInputStream(inputUri)) {
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Can't decode " + inputUri);
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(info.getExifDegrees());
        int orientation = info.getExifOrientation();
        if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL
                || orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL
                || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                || orientation == ExifInterface.ORIENTATION_TRANSVERSE) {
            matrix.postScale(-1, 1);
        }
        if (matrix.isIdentity()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Cuts the rectangle (fractions of the image) from the full-size upright source and writes it
     * to the destination; returns its offset and size in pixels.
     */
    private int[] cropImage(RectF crop) throws IOException {
        Bitmap source = decodeUpright(exifInfo, 0);
        int left = Math.round(crop.left * source.getWidth());
        int top = Math.round(crop.top * source.getHeight());
        int width = Math.min(Math.round(crop.right * source.getWidth()), source.getWidth()) - left;
        int height = Math.min(Math.round(crop.bottom * source.getHeight()), source.getHeight()) - top;
        Bitmap cropped = Bitmap.createBitmap(source, left, top, width, height);
        try (OutputStream stream = getContentResolver().openOutputStream(outputUri)) {
            if (!cropped.compress(getCompressFormat(), 90, stream)) {
                throw new IOException("Can't write " + outputUri);
            }
        }
        return new int[]{left, top, width, height};
    }

    /**
     * By the destination's extension; PNG for any other.
     */
    private Bitmap.CompressFormat getCompressFormat() {
        String path = outputUri.getPath().toLowerCase(Locale.ROOT);
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
            return Bitmap.CompressFormat.JPEG;
        } else if (path.endsWith(".webp")) {
            return Bitmap.CompressFormat.WEBP;
        }
        return Bitmap.CompressFormat.PNG;
    }
}
