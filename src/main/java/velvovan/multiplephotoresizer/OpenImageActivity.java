/*
 * Shows one image passed in by the launching intent and lets the user crop it with UCrop, resize
 * it through SetScaleFactorFragment, convert it to a chosen format, or save it to the store path
 * from FileExplorerPreferences. The current image lives in the image field: a crop replaces it,
 * the saved state keeps it across recreation, and restore reloads it from the intent. Saving and
 * scaling run as RxJava streams on the io scheduler with results on the main thread. Each stream
 * is held in compositeSubscription and shows the shared progress dialog while it runs.
 */
package velvovan.multiplephotoresizer;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import velvovan.filemanagment.preferences.FileExplorerPreferences;
import velvovan.multiplephotoresizer.adapters.SelectAdapter;
import velvovan.multiplephotoresizer.fragments.SetScaleFactorFragment;
import com.velvovan.android.photocrop.models.Select;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.velvovan.android.photocrop.UCrop;
import com.velvovan.android.photocrop.imageFileGeneration.ImageFileGenerationImp;
import com.velvovan.android.photocrop.models.Image;
import com.velvovan.android.photocrop.preferences.ImagePreferences;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OpenImageActivity extends AbstractActivity implements SetScaleFactorFragment.OnScaleFactorSelectedListener {

    /**
     * Intent extra key for the image the activity opens with; restore reads this extra again, so
     * it must stay in the intent.
     */
    public static final String IMAGE_PARAM = "image_param";
    /**
     * Saved-state key for the current, possibly cropped, image so a crop survives recreation.
     */
    public static final String IMAGE_EDITED = "image_edited";

    /**
     * Holds every save and scale stream started here so onDestroy can dispose them together.
     */
    private CompositeDisposable compositeSubscription;
    /**
     * One dialog shared by saving and scaling; each stream shows it on subscribe and dismisses it
     * on termination.
     */
    private ProgressDialog progress;
    /**
     * The image every action works on; it is replaced by each crop and by restore.
     */
    private Image image;
    private ImageView imageView;
    private TextView fileInformation;
    private ImagePreferences imagePreferences;
    private ImageFileGenerationImp imageFileGenerationImp;
    private FileExplorerPreferences fileExplorerPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_picture);

        imagePreferences = ImagePreferences.newInstance(this);

        imageFileGenerationImp = new ImageFileGenerationImp();

        fileExplorerPreferences = FileExplorerPreferences.newInstance(this);

        // A fresh start takes the image from the intent, while a recreated activity takes the one
        // stored under IMAGE_EDITED, keeping a crop.
        if(savedInstanceState == null) {
            if (getIntent() != null) {
                image = getIntent().getParcelableExtra(IMAGE_PARAM);
            } else {
                image = new Image();
            }
        } else {
            image = savedInstanceState.getParcelable(IMAGE_EDITED);
        }

        invalidateOptionsMenu();

        // Must exist before any button is wired, since every save or resize adds its stream to it.
        compositeSubscription = new CompositeDisposable();
        fileInformation = findViewById(R.id.file_info);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(R.string.photo_label);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null){
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left);
        }

        progress = new ProgressDialog(this);
        // Being cancelable lets the user dismiss the dialog, but no cancel listener is set, so the
        // running stream keeps going.
        progress.setCancelable(true);
        progress.setMessage(getString(R.string.saving_file));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);
        progress.setProgress(0);
        progress.setMax(1);

        imageView = findViewById(R.id.photo_view);

        // loadImage ignores a null uri, so nothing is requested when the image has no uri.
        loadImage(image.getOriginalUri());

        Button cropImage = findViewById(R.id.crop_image);
        cropImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCropActivity();
            }
        });

        Button resizeImages = findViewById(R.id.resize_images);
        Button convertImages = findViewById(R.id.convert_images);
        Button saveFile = findViewById(R.id.saveFile);

        // Each listener reads the image field when clicked, not when wired, so after a crop they
        // act on the cropped image.
        resizeImages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResizeDialog(image);
            }
        });

        convertImages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                convertImage(image);
            }
        });

        saveFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage(image, false);
            }
        });
    }

    /**
     * Makes two Glide requests for the same uri: one decodes the full bitmap only to read its size
     * into fileInformation, the other shows the image in imageView with the broken-image drawable
     * on error.
     */
    private void loadImage(Uri originalFile){
        if (originalFile != null && imageView != null){
            RequestOptions options = new RequestOptions()
                    .error(R.drawable.image_crop_broke);

            // Loading at SIZE_ORIGINAL gives the real pixel size, not the size scaled to the view;
            // the future returned by submit is not kept.
            Glide.with(this)
                    .asBitmap()
                    .load(originalFile)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false leaves Glide's own failure handling in place; a
                            // failed load just leaves the size text unchanged.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource
                                dataSource, boolean isFirstResource) {
                            // For a 4000 by 3000 bitmap the label is filled with "4000" and
                            // "3000".
                            String information = getString(R.string.width_height_label_data,
                                    String.valueOf(resource.getWidth()),
                                    String.valueOf(resource.getHeight()));

                            // Posting to the view runs setText on the UI thread whatever thread
                            // this listener is called on.
                            fileInformation.post(() -> fileInformation.setText(information));
                            return false;
                        }
                    })
                    .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

            Glide.with(this)
                    .load(originalFile)
                    .apply(options)
                    .into(imageView);
        }
    }

    @Override
    public void openStartCropActivity(Uri sourceUri, Uri destinationUri) {
        UCrop.Options options = new UCrop.Options();
        options.setFreeStyleCropEnabled(true);
        UCrop.of(sourceUri, destinationUri).withOptions(options).start(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Only a successful crop result is handled. The cropped file becomes the image that saving,
        // resizing and converting work on; it keeps the original's name and scale.
        if (resultCode == RESULT_OK) {
            if (requestCode == UCrop.REQUEST_CROP) {
                final Uri resultUri = UCrop.getOutput(result);
                // The file size is measured from the cropped output rather than copied from the
                // original.
                Image croppedImage = new Image(image.getId(), resultUri, true, image.getCreatedAt(),
                        image.getFileName(), ImageFileGenerationImp.getFileSize(this, resultUri));
                // Carrying the scale factor over makes the resize dialog open with the value the
                // user had before cropping.
                croppedImage.setScaleFactor(image.getScaleFactor());
                image = croppedImage;
                loadImage(resultUri);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(IMAGE_EDITED, image);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.open_image_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.crop_image) {
            startCropActivity();
        } else if (item.getItemId() == R.id.restore_image) {
            // Restore goes back to the image the activity was opened with, which drops any crop.
            if (image != null) {
                // The crop only replaced the field, so the intent extra still holds the first
                // image.
                image = getIntent().getParcelableExtra(IMAGE_PARAM);
                loadImage(image.getOriginalUri());
            }
        }
        // Returns true for every item, so no menu selection passes on past this method.
        return true;
    }

    private void startCropActivity() {
        try {
            // Each crop gets a new temporary PNG in the cache directory as UCrop's destination. If
            // the file cannot be created, the exception is swallowed and no crop starts.
            File imageFile = File.createTempFile("crop", ".png", getCacheDir());
            // The source is the current image, so cropping again starts from the last crop's
            // output.
            openStartCropActivity(image.getOriginalUri(), Uri.fromFile(imageFile));
        } catch (Exception e) {
            // Do nothing
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        onBackStackChanged();
    }

    @Override
    public void homeButtonPressed() {
        // Leaves without saving; the current image is not written anywhere.
        finish();
    }

    /**
     * The fragment opens with the image's uri and current scale factor and reports the choice back
     * through onSelectPressed.
     */
    public void showResizeDialog(Image image) {
        DialogFragment dialogFragment = SetScaleFactorFragment.onNewIntent(
                image.getOriginalUri(),
                image.getScaleFactor());

        dialogFragment.show(getSupportFragmentManager(), "SetScaleFactorFragment");
    }

    public void convertImage(final Image image) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();

        View dialoglayout = inflater.inflate(R.layout.dialog_convert_image, null);

        final Spinner textSpinner = dialoglayout.findViewById(R.id.text_spinner);

        String[] imageFormats = getResources().getStringArray(R.array.settings_default_image);
        List<Select> selectList = new ArrayList<>();

        // Each format gets an icon by its place in the array: the first four get icons one to
        // four, and any later entry keeps the first icon. The match uses equals, so a repeated
        // entry takes the icon of its first occurrence.
        for (String format : imageFormats) {
            int drawable = R.drawable.ic_select_one;

            if (format.equals(imageFormats[0])) {
                drawable = R.drawable.ic_select_one;
            } else if (format.equals(imageFormats[1])) {
                drawable = R.drawable.ic_select_two;
            } else if (format.equals(imageFormats[2])) {
                drawable = R.drawable.ic_select_three;
            } else if (format.equals(imageFormats[3])) {
                drawable = R.drawable.ic_select_four;
            }

            selectList.add(new Select(format, drawable));
        }

        textSpinner.setAdapter(new SelectAdapter(this, selectList));

        // Preselects the format index last stored in ImagePreferences.
        textSpinner.setSelection(imagePreferences.getSelectedFormat());

        builder.setView(dialoglayout)
                .setPositiveButton(R.string.convert_dialog_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The index must be stored before saveImage runs, because saveImage reads
                        // the format from ImagePreferences rather than from the spinner.
                        imagePreferences.setSelectedFormat(textSpinner.getSelectedItemPosition());
                        // Converting passes saveDefaultFileType=true, while the plain save button passes false.
                        saveImage(image, true);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.create().show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing disposes any save or resize still in progress, so its callbacks never touch
        // this destroyed activity. The container stays usable. Disposal skips doOnTerminate, so
        // the progress dialog is dismissed here.
        compositeSubscription.clear();
        progress.dismiss();
    }

    /**
     * Writes the image to the store path under its own file name, at quality 100, in the format
     * the preferences select.
     */
    public void saveImage(Image image, final boolean saveDefaultFileType) {
        String fileName = image.getFileName();
        String filePath = fileExplorerPreferences.getStorePath(this);

        int quality = 100;

        String[] imageFormats = getResources().getStringArray(R.array.settings_default_image);

        // Default used when the stored index falls outside the format array.
        String format = "png";

        try {
            // An entry such as "PNG" becomes "png"; an out-of-range or negative index throws here
            // and leaves "png".
            format = imageFormats[imagePreferences.getSelectedFormat()].toLowerCase();
        } catch (IndexOutOfBoundsException e) {
            // Do nothing format is already declared
        }

        compositeSubscription.add(imageFileGenerationImp.saveImage(this,
                image,
                filePath,
                fileName,
                format,
                true,
                saveDefaultFileType,
                quality)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        // Runs on the subscribing thread, here the main thread, before the work
                        // moves to the io scheduler.
                        progress.show();
                    }
                })
                .doOnTerminate(new Action() {
                    @Override
                    public void run() throws Exception {
                        // Placed after observeOn, so it runs on the main thread for both success
                        // and error.
                        invalidateOptionsMenu();
                        progress.dismiss();
                    }
                })
                .subscribeWith(new DisposableObserver<File>() {
                    @Override
                    public void onNext(File file) {
                        // A null file is reported with the same message as onError.
                        if (file != null){
                            Toast.makeText(OpenImageActivity.this, R.string.photo_was_saved, Toast
                                    .LENGTH_LONG).show();
                        } else {
                            showError(getString(R.string.error_while_saving_image));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showError(getString(R.string.error_while_saving_image));
                    }

                    @Override
                    public void onComplete() {
                        // Do nothing
                    }
                }));
    }

    /**
     * Scales the picture at imageUri, the uri the dialog returned, by scaleFactor and saves it in
     * the preferred format, naming it after the current image.
     */
    public void saveAndScaleImage(Uri imageUri, final Image image, boolean saveComplete, float scaleFactor) {
        String fileName = image.getFileName();
        // A null uri shows the resize error at once and starts no stream.
        if (imageUri != null) {
            String storagePath = fileExplorerPreferences.getStorePath(this);

            String[] imageFormats = getResources().getStringArray(R.array.settings_default_image);

            // Same format rule as saveImage: the preferred entry, lowercased, or "png" when the
            // index is out of range.
            String format = "png";

            try {
                format = imageFormats[imagePreferences.getSelectedFormat()].toLowerCase();
            } catch (IndexOutOfBoundsException e) {
                // Do nothing format is already declared
            }

            compositeSubscription.add(imageFileGenerationImp.scaleAndSaveImage(this,
                    scaleFactor,
                    imageUri,
                    saveComplete,
                    storagePath,
                    fileName,
                    format,
                    true)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new Consumer<Disposable>() {
                        @Override
                        public void accept(Disposable disposable) throws Exception {
                            // Shows the shared dialog, so a save and a resize running together
                            // share one dialog.
                            progress.show();
                        }
                    })
                    .doOnTerminate(new Action() {
                        @Override
                        public void run() throws Exception {
                            // Runs on the main thread after either success or error, because it
                            // follows observeOn.
                            invalidateOptionsMenu();
                            progress.dismiss();
                        }
                    })
                    .subscribeWith(new DisposableObserver<File>() {
                        @Override
                        public void onNext(File file) {
                            // Unlike saveImage there is no null check, so any emitted file counts
                            // as success.
                            Toast.makeText(OpenImageActivity.this, R.string.finished_successfully, Toast
                                    .LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(Throwable e) {
                            showError(getString(R.string.image_resize_failed));
                        }

                        @Override
                        public void onComplete() {
                            // Do nothing
                        }
                    }));
        } else {
            // Same message as a failed stream, so the user cannot tell a missing uri from a failed
            // resize.
            showError(getString(R.string.image_resize_failed));
        }
    }

    @Override
    public void onSelectPressed(Uri uri, float scaleFactor, boolean save) {
        saveAndScaleImage(uri, image, save, scaleFactor);
    }

}
