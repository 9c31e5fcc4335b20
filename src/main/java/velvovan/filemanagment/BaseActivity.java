/*
 * Saves or scales lists of images off the main thread and reports the outcome in dialogs.
 * saveImages and multiplePhotoScale follow the same path: they read the output folder and image
 * format from preferences, start an ImageFileGenerationImp job on the io scheduler, block the
 * screen with a progress dialog, and handle results on the main thread. When a job ends, it
 * refreshes state and then shows either showFolder or showError. onCreate must run before either
 * job, because it creates the preferences, the generator and the CompositeDisposable that
 * onDestroy clears. showPath, openSelectedPath and refreshFolderData have empty bodies here.
 */
package velvovan.filemanagment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import velvovan.filemanagment.preferences.FileExplorerPreferences;

import com.velvovan.android.photocrop.imageFileGeneration.ImageFileGenerationImp;
import com.velvovan.android.photocrop.models.Image;
import com.velvovan.android.photocrop.preferences.ImagePreferences;
import com.google.android.material.snackbar.Snackbar;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {

    private FileExplorerPreferences fileExplorerPreferences;
    /**
     * Tracks every running save or scale subscription so that onDestroy can dispose them all
     * together. It is null until onCreate runs.
     */
    private CompositeDisposable compositeSubscription;
    private ImagePreferences imagePreferences;
    private ImageFileGenerationImp imageFileGenerationImp;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        fileExplorerPreferences = FileExplorerPreferences.newInstance(this);
        compositeSubscription = new CompositeDisposable();
        imagePreferences = ImagePreferences.newInstance(this);
        imageFileGenerationImp = new ImageFileGenerationImp();
    }

    /**
     * Returns a new empty list on each call and reads no state.
     */
    public List<Image> getListOfImages() {
        return new ArrayList<Image>();
    }

    public void saveImages(List<Image> images,
                           boolean resizeFlag, boolean saveToPdf, boolean saveDefaultFileType, int qualityPicture) {
        final String filesPath = fileExplorerPreferences.getStorePath(this);
        final String[] format = getResources().getStringArray(R.array.settings_default_image);
        String currentFormat = "png";

        try {

            // The preference index selects an entry of settings_default_image, which is then
            // lowercased. For example, index 1 with entry "JPG" gives "jpg". An index that is out
            // of range, including a negative one, throws, and the empty catch leaves the default
            // "png".
            currentFormat = format[imagePreferences.getSelectedFormat()].toLowerCase();

        } catch (IndexOutOfBoundsException ex) {
        }

        Observable<Pair<Integer, Boolean>> saveImageObservable = null;

        // The PDF path ignores currentFormat, saveDefaultFileType and qualityPicture. The resizeFlag
        // parameter is never read, and true is always passed in its place.
        if (saveToPdf)
            saveImageObservable = imageFileGenerationImp.saveImagesToOnePDF(this, images, filesPath);
        else
            saveImageObservable = imageFileGenerationImp.saveImages(
                    this, images, filesPath, currentFormat, true, saveDefaultFileType, qualityPicture);

        // ProgressDialog.show displays the dialog immediately. The show() call in doOnSubscribe
        // acts on this same instance.
        final ProgressDialog progressDialog = ProgressDialog.show(this,
                getString(R.string.loading_text),
                getString(R.string.converting_label), true);

        // Back presses cannot close the dialog, so it only goes away through the doOnTerminate
        // dismiss.
        progressDialog.setCancelable(false);

        // subscribeOn moves the file generation onto an io thread. observeOn brings the callbacks
        // back to the main thread so they can touch dialogs and the menu.
        compositeSubscription.add(saveImageObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        progressDialog.show();
                    }
                }).doOnTerminate(new Action() {
                    @Override
                    public void run() throws Exception {
                        // doOnTerminate runs on both completion and error, before onComplete or
                        // onError. This dismisses the progress dialog before the result dialog
                        // appears. If the subscription is disposed first, none of these callbacks
                        // run.
                        progressDialog.dismiss();
                        invalidateOptionsMenu();
                        refreshFolderData();
                    }
                }).subscribeWith(new DisposableObserver<Pair<Integer, Boolean>>() {
                    @Override
                    public void onError(Throwable error) {
                        // The Throwable is dropped, so the user sees only a fixed message.
                        showError(getString(R.string.cannot_resize_image));
                    }

                    @Override
                    public void onComplete() {
                        showFolder(filesPath);
                    }

                    @Override
                    public void onNext(Pair<Integer, Boolean> result) {

                    }
                }));
    }

    public void showError(String message) {
        // The OK listener does nothing beyond the dialog's default dismissal.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(message)
                .setPositiveButton(getString(R.string.ok_message),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                .setIcon(R.drawable.ic_close)
                .setTitle(getString(R.string.error_dialog));
        dialog.create().show();
    }

    /**
     * Works the same way as saveImages, except that every image goes through multipleScaleImages
     * with the given scale factor and size limits. The saveToFile flag also selects the loading
     * text.
     */
    public void multiplePhotoScale(List<Image> selectedImages, float scaleFactor,
                                   int maxWidth, int maxHeight, boolean saveToFile) {
        final String[] format = getResources().getStringArray(R.array.settings_default_image);
        String currentFormat = "png";

        try {

            currentFormat = format[imagePreferences.getSelectedFormat()].toLowerCase();

        } catch (IndexOutOfBoundsException ex) {
        }

        final String filesPath = fileExplorerPreferences.getStorePath(this);
        // For example, saveToFile true shows scaling_and_saving_images, and false shows
        // scaling_images.
        int loadingStringId = saveToFile ? R.string.scaling_and_saving_images : R.string.scaling_images;

        final ProgressDialog progressDialog = ProgressDialog.show(this,
                getString(R.string.loading_text),
                getString(loadingStringId), true);

        progressDialog.setCancelable(false);

        // The last argument is always true, whatever the caller passes. maxWidth and maxHeight are
        // passed through unchanged as the target size.
        compositeSubscription.add(imageFileGenerationImp.multipleScaleImages(
                this,
                selectedImages,
                scaleFactor,
                currentFormat,
                filesPath,
                maxWidth, maxHeight,
                saveToFile, true).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        progressDialog.show();
                    }
                })
                .doOnTerminate(new Action() {
                    @Override
                    public void run() throws Exception {
                        progressDialog.dismiss();
                        invalidateOptionsMenu();
                        refreshFolderData();
                    }
                })
                .subscribeWith(new DisposableObserver<Pair<Integer, Image>>() {
                    @Override
                    public void onError(Throwable e) {
                        // Like the error handler in saveImages, this discards the Throwable and
                        // shows only a fixed message.
                        showError(getString(R.string.image_resize_failed));
                    }

                    @Override
                    public void onComplete() {
                        showFolder(filesPath);
                    }

                    @Override
                    public void onNext(Pair<Integer, Image> image) {
                    }
                }));
    }

    public void showFolder(final String saveFolder) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // The "view folder" button passes saveFolder to showPath. The OK button has a null
        // listener, so it only closes the dialog.
        dialog.setMessage(R.string.operation_was_successful)
                .setNegativeButton(getString(R.string.view_folder),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showPath(saveFolder);
                            }
                        })
                .setPositiveButton(getString(R.string.ok_message), null)
                .setIcon(R.drawable.ic_done_black);
        dialog.create().show();
    }

    public void showPath(String filesPath) {

    }

    public void showSnackBar(String message) {

        // The current layout must contain a view with id fragment_container for Snackbar.make to
        // find a parent.
        Snackbar mSnackBar = Snackbar.make(findViewById(R.id.fragment_container),
                message, Snackbar.LENGTH_LONG);

        mSnackBar.setAction(R.string.open_path_label, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store path is read when the action is tapped, not when the snackbar is
                // built, so a path change made in between is picked up.
                openSelectedPath(fileExplorerPreferences.getStorePath(BaseActivity.this));
            }
        });

        mSnackBar.show();
    }

    public void openSelectedPath(String storePath) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clear disposes every tracked job, so no callback touches the destroyed activity's
        // dialogs. The container itself stays usable.
        compositeSubscription.clear();
    }

    /**
     * This method is called from doOnTerminate of both jobs, whether they succeed or fail.
     */
    public void refreshFolderData() {
    }
}
