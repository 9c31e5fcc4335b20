/*
 * Shows one image, whose Uri comes from the launching intent's data, and offers crop, resize,
 * format conversion, rename, share, EXIF and file-info actions on it. The intent's data serves as
 * the current-file state: the actions read it, and renaming or opening a saved image replaces it.
 * Crop goes through UCrop, whose result comes back in onActivityResult and is saved by saveImage.
 * Resize and conversion open dialog fragments that call back through onSelectPressed and
 * onFileConvertTypeSelected into saveAndScaleImage and saveImages. Each save runs on an IO thread
 * behind a blocking progress dialog and is held in compositeSubscription until destroy. A
 * successful rename sets imageWasEdited, which makes back or home return REFRESH_FILES to the
 * caller.
 */
package velvovan.filemanagment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;

import velvovan.filemanagment.fragments.PhotoConvertForm;
import velvovan.filemanagment.fragments.SetScaleFactorFragment;
import velvovan.filemanagment.helpers.FileUtil;
import velvovan.filemanagment.preferences.FileExplorerPreferences;
import org.apache.commons.io.FilenameUtils;
import velvovan.filemanagment.utils.Utility;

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
import com.velvovan.android.photocrop.util.RxFile;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class OpenImage extends AppCompatActivity implements SetScaleFactorFragment
    .OnScaleFactorSelectedListener, PhotoConvertForm.OnConvertSelectedListener
{

  /**
   * Bundle key under which imageWasEdited survives recreation; it is written in
   * onSaveInstanceState and read back at the end of onCreate.
   */
  public static final String IMAGE_WAS_EDITED = "image_was_edited";

  /**
   * Shows the decoded width and height; it starts as "-" by "-" and is filled in by the bitmap
   * request in showImage.
   */
  private TextView fileInformation;
  /**
   * Supplies the index of the chosen output format in the settings_default_image array.
   */
  private ImagePreferences imagePreferences;
  /**
   * Supplies the folder that saves write to, and whether a finished save shows the file-status
   * popup or only a toast.
   */
  private FileExplorerPreferences fileExplorerPreferences;
  private ImageFileGenerationImp imageFileGenerationImp;
  /**
   * Holds each save, scale and convert subscription so onDestroy can dispose of them together.
   */
  private CompositeDisposable compositeSubscription;
  /**
   * Set only by a successful rename in overwriteWarning; back and home turn it into the
   * REFRESH_FILES result.
   */
  private boolean imageWasEdited;
  private ImageView imageView;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.show_picture);
    this.compositeSubscription = new CompositeDisposable();
    this.imageFileGenerationImp = new ImageFileGenerationImp();
    this.fileExplorerPreferences = FileExplorerPreferences.newInstance(this);
    this.imagePreferences = ImagePreferences.newInstance(this);
    this.invalidateOptionsMenu();

    this.fileInformation = this.findViewById(R.id.file_info);
    Toolbar toolbar = this.findViewById(R.id.toolbar);
    toolbar.setTitleTextColor(Color.WHITE);
    toolbar.setTitle(R.string.image_title);
    this.setSupportActionBar(toolbar);
    ActionBar ab = this.getSupportActionBar();
    if (ab != null)
    {
      ab.setHomeButtonEnabled(true);
      ab.setDisplayHomeAsUpEnabled(true);
      // The up button shows a close icon; its press is handled by the home branch of
      // onOptionsItemSelected.
      ab.setHomeAsUpIndicator(R.drawable.ic_close_white);
    }

    // Placeholder until the bitmap request reports the real size; it stays if decoding fails.
    this.fileInformation.setText(this.getString(R.string.width_height_info_data, "-", "-"));
    this.imageView = this.findViewById(R.id.photo_view);
    // With null data nothing is loaded and the view stays empty.
    this.showImage(this.getIntent().getData());

    this.findViewById(R.id.crop_image).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        OpenImage.this.startCropActivity();
      }
    });
    this.findViewById(R.id.convert_images).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Read at click time rather than once in onCreate, because rename and "show file" replace
        // the intent data.
        Uri imageUri = OpenImage.this.getIntent().getData();
        OpenImage.this.convertImage(imageUri);
      }
    });
    this.findViewById(R.id.resize_images).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Uri imageUri = OpenImage.this.getIntent().getData();
        OpenImage.this.scaleImage(imageUri);
      }
    });
    this.findViewById(R.id.rename_file).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Uri imageUri = OpenImage.this.getIntent().getData();
        // When getOriginalFile returns null, no rename dialog opens and an error dialog is shown
        // instead.
        File file = RxFile.getOriginalFile(imageUri);
        if (file != null)
        {
          OpenImage.this.renameFile(OpenImage.this.getLayoutInflater(), OpenImage.this, file);
        }
        else
        {
          OpenImage.this.showError(OpenImage.this.getString(R.string.error_rename));
        }
      }
    });

    // Restored after the listeners are set; a fresh start leaves the flag false.
    if (savedInstanceState != null)
    {
      this.imageWasEdited = savedInstanceState.getBoolean(IMAGE_WAS_EDITED, false);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putBoolean(IMAGE_WAS_EDITED, this.imageWasEdited);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Drops the running save, scale and convert jobs, so their callbacks do not reach this
    // destroyed screen.
    this.compositeSubscription.clear();
  }

  /**
   * Issues two separate Glide requests for the same Uri: one draws the image into imageView, and
   * one decodes a full-size bitmap only to read its dimensions.
   */
  private void showImage(Uri uri)
  {
    if (uri != null)
    {
      // A load failure shows the broken-image drawable instead of leaving the view blank.
      RequestOptions options = new RequestOptions().error(R.drawable.image_crop_broke);
      Glide.with(this).load(uri.toString()).apply(options).into(this.imageView);
      Glide.with(this)
          .asBitmap()
          .load(uri.toString())
          .listener(new RequestListener<Bitmap>()
          {
            @Override
            public boolean onLoadFailed(GlideException e,
                                        Object model,
                                        Target<Bitmap> target,
                                        boolean isFirstResource)
            {
              // Returning false lets Glide carry on with its default failure handling; the size
              // label keeps its previous text.
              return false;
            }

            @Override
            public boolean onResourceReady(Bitmap bitmap,
                                           Object model,
                                           Target<Bitmap> target,
                                           DataSource dataSource,
                                           boolean isFirstResource)
            {
              // SIZE_ORIGINAL in submit makes these the image's own pixel dimensions, not the
              // view's; for example, a 4000 by 3000 photo shows "4000" and "3000".
              String width = String.valueOf(bitmap.getWidth());
              String height = String.valueOf(bitmap.getHeight());
              // Posted to the view so the text changes on the main thread, whichever thread
              // delivers this callback.
              OpenImage.this.fileInformation.post(() -> OpenImage.this.fileInformation.setText(OpenImage.this.getString(R.string.width_height_info_data, width, height)));

              // Returning false lets the bitmap go on to the request's target as usual.
              return false;
            }
          })
          .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
    }
  }

  private void scaleImage(Uri uri)
  {
    // The dialog starts at Image.DEFAULT_SCALE_FACTOR; the user's choice comes back through
    // onSelectPressed.
    SetScaleFactorFragment fragment = SetScaleFactorFragment.onNewIntent(uri, Image.DEFAULT_SCALE_FACTOR);
    fragment.show(this.getSupportFragmentManager(), SetScaleFactorFragment.TAG);
  }

  private void convertImage(Uri uri)
  {
    Image image = new Image(uri.toString(),
        uri,
        false,
        null,
        FilenameUtils.getName(uri.toString()),
        ImageFileGenerationImp.getFileSize(this, uri));
    PhotoConvertForm fragment = PhotoConvertForm.onNewIntent(image);
    fragment.show(this.getSupportFragmentManager(), PhotoConvertForm.TAG);
  }

  private void startCropActivity()
  {
    try
    {
      // UCrop needs a destination to write into, so an empty temp file is created in the cache
      // directory first, with "crop_image" as both prefix and suffix. If creating it fails, the
      // exception is dropped and no crop screen opens.
      Uri uri = Uri.fromFile(File.createTempFile("crop_image", "crop_image", this.getCacheDir()));
      this.openStartCropActivity(this.getIntent().getData(), uri);
    }
    catch (Exception e)
    {
      //nothing
    }
  }

  public void openStartCropActivity(Uri sourceImage, Uri destination)
  {
    UCrop.Options options = new UCrop.Options();
    // Free-style cropping lets the crop frame take any aspect ratio; start(this) launches for
    // REQUEST_CROP so the result reaches onActivityResult.
    options.setFreeStyleCropEnabled(true);
    UCrop.of(sourceImage, destination)
        .withOptions(options)
        .start(this);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Cancelled crops and results for other requests fall through without saving anything.
    if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP)
    {
      Uri source = this.getIntent().getData();
      // The saved copy reuses the displayed file's name; for example, "/storage/pics/cat.jpeg"
      // gives "cat.jpeg".
      String fileName = FilenameUtils.getName(source.getPath());
      // getOutput yields the destination given in openStartCropActivity, which is the temp file in
      // the cache directory holding the cropped pixels.
      Uri result = UCrop.getOutput(data);
      // Passing true for useOriginalExtension keeps the shown file's extension, "jpeg" in the
      // example above, instead of the format chosen in preferences.
      this.saveImage(result, fileName, false, true);
    }
  }

  /**
   * Saves source into the store path as fileName with the chosen extension at quality 100, then
   * reports through the status popup or a toast.
   */
  public void saveImage(final Uri source,
                        String fileName,
                        boolean defaultFileName,
                        boolean useOriginalExtension)
  {
    final boolean showFileInformation;
    String path = this.fileExplorerPreferences.getStorePath(this);
    String extension = "png";

    String[] formatNames = this.getResources().getStringArray(R.array.settings_default_image);
    // With the original extension off, the index from imagePreferences picks a name from
    // settings_default_image, lowercased, so "JPG" would become "jpg". An index outside the array
    // throws, is caught, and leaves "png".
    if (!useOriginalExtension)
    {
      //user will use current selected format
      try
      {
        extension = formatNames[this.imagePreferences.getSelectedFormat()].toLowerCase();
      }
      catch (Exception e)
      {
        //nothing
      }
    }
    else
    {
      //user will use same original format
      extension = FilenameUtils.getExtension(fileName);
    }

    // Not cancelable, so the user cannot dismiss it while the IO job runs; doFinally dismisses it
    // after success, error or disposal.
    final ProgressDialog progressDialog =
        ProgressDialog.show(this,
            this.getString(R.string.loading_text),
            this.getString(R.string.loading_label),
            true);
    progressDialog.setCancelable(false);
    // Read once before subscribing; the callbacks use this captured value even if the setting
    // changes in the meantime.
    showFileInformation = this.fileExplorerPreferences.showStatusPopup();
    // The work runs on the IO scheduler and results arrive on the main thread, so the dialogs and
    // toasts below are built on the UI thread.
    this.compositeSubscription.add(this.imageFileGenerationImp.saveImage(this,
        source,
        path,
        fileName,
        extension,
        defaultFileName,
        true,
        100)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(new Consumer<Disposable>()
        {
          @Override
          public void accept(Disposable disposable) throws Exception
          {
            progressDialog.show();
          }
        })
        .doFinally(new Action()
        {
          @Override
          public void run() throws Exception
          {
            // Refreshes the options menu after the job ends, whether it succeeded or failed.
            OpenImage.this.invalidateOptionsMenu();
            progressDialog.dismiss();
          }
        })
        .subscribeWith(new DisposableObserver<File>()
        {
          @Override
          public void onComplete()
          {
            //nothing
          }

          @Override
          public void onError(Throwable e)
          {
            OpenImage.this.showError(OpenImage.this.getString(R.string.error_saving_image));
          }

          @Override
          public void onNext(File value)
          {
            // With the popup preference on, a null File counts as a failure and shows the error
            // dialog; with it off, the success toast appears.
            if (showFileInformation)
            {
              if (value != null)
              {
                OpenImage.this.showSavedFileStatus(R.string.file_was_saved_label, value, true);
              }
              else
              {
                OpenImage.this.showError(OpenImage.this.getString(R.string.error_saving_image));
              }
            }
            else
            {
              String message = OpenImage.this.getString(R.string.finished_successfully);
              Toast.makeText(OpenImage.this, message, Toast.LENGTH_LONG).show();
            }
          }
        }));
  }

  /**
   * Scales source by scaleFactor and saves it under the intent's "title" extra, or "photo.png"
   * without one, using the extension of the format selected in preferences. saveComplete comes
   * from the scale dialog and is passed straight to scaleAndSaveImage.
   */
  public void saveAndScaleImage(final Uri source,
                                boolean saveComplete,
                                float scaleFactor)
  {
    // A null source shows the resize error without starting any job.
    if (source != null)
    {
      final boolean showFileInformation;
      String fileName = "photo.png";
      Bundle extras = this.getIntent().getExtras();
      if (extras != null)
      {
        fileName = extras.getString("title", "photo.png");
      }
      String path = this.fileExplorerPreferences.getStorePath(this);

      String extension = "png";
      String[] format = this.getResources().getStringArray(R.array.settings_default_image);
      try
      {
        // This uses the same fallback as saveImage: a bad format index is swallowed and "png"
        // stays.
        extension = format[this.imagePreferences.getSelectedFormat()].toLowerCase();
      }
      catch (Exception e)
      {
        //nothing
      }
      showFileInformation = this.fileExplorerPreferences.showStatusPopup();

      final ProgressDialog progressDialog =
          ProgressDialog.show(this,
              this.getString(R.string.loading_text),
              this.getString(R.string.loading_label),
              true);
      progressDialog.setCancelable(false);
      // This uses the same threading, progress-dialog and menu refresh as saveImage; only the
      // error text differs.
      this.compositeSubscription.add(this.imageFileGenerationImp.scaleAndSaveImage(this,
          scaleFactor,
          source,
          saveComplete,
          path,
          fileName,
          extension,
          true)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .doOnSubscribe(new Consumer<Disposable>()
          {
            @Override
            public void accept(Disposable disposable) throws Exception
            {
              progressDialog.show();
            }
          })
          .doFinally(new Action()
          {
            @Override
            public void run() throws Exception
            {
              OpenImage.this.invalidateOptionsMenu();
              progressDialog.dismiss();
            }
          })
          .subscribeWith(new DisposableObserver<File>()
          {
            @Override
            public void onComplete()
            {
              //nothing
            }

            @Override
            public void onError(Throwable e)
            {
              OpenImage.this.showError(
                  OpenImage.this.getString(R.string.image_resize_failed)
              );
            }

            @Override
            public void onNext(File value)
            {
              if (showFileInformation)
              {
                if (value != null)
                {
                  OpenImage.this.showSavedFileStatus(R.string.file_was_saved_label, value, true);
                }
                else
                {
                  OpenImage.this.showError(
                      OpenImage.this.getString(R.string.image_resize_failed)
                  );
                }
              }
              else
              {
                String message = OpenImage.this.getString(R.string.finished_successfully);
                Toast.makeText(OpenImage.this, message, Toast.LENGTH_LONG).show();
              }
            }
          }));
    }
    else
    {
      this.showError(this.getString(R.string.image_resize_failed));
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.image_file_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The superclass result is ignored; this method always returns true, so every item counts as
    // handled.
    super.onOptionsItemSelected(item);

    if (item.getItemId() == R.id.share_functionality)
    {
      Uri imageUri = this.getIntent().getData();
      // Shares the current Uri as a stream, with a generic image type, through the system chooser.
      Intent share = new Intent();
      share.setAction(Intent.ACTION_SEND);
      share.putExtra(Intent.EXTRA_STREAM, imageUri);
      share.setType("image/*");
      this.startActivity(Intent.createChooser(share,
          this.getResources().getText(R.string.share_functionality_to)));
    }
    else if (item.getItemId() == R.id.image_exif_data)
    {
      this.openExifInfo(this.getIntent().getData());
    }
    else if (item.getItemId() == R.id.file_info)
    {
      Uri uri = this.getIntent().getData();
      try
      {
        // If fileFromUri throws, the exception is swallowed and no dialog appears.
        File file = RxFile.fileFromUri(this, uri);
        // Passing false for showActions hides the path line and leaves only a cancel button.
        this.showSavedFileStatus(R.string.file_info, file, false);
      }
      catch (Exception e)
      {
        //nothing
      }
    }
    else if(item.getItemId() == android.R.id.home)
    {
      // This is the same exit path as onBackPressed, so the caller learns of a rename whichever
      // way the screen closes.
      if (this.imageWasEdited)
      {
        // result code telling the caller the image was edited
        this.setResult(OpenedPathFragment.REFRESH_FILES);
      }
      finish();
    }

    return true;
  }

  public void showError(String message)
  {
    // A plain error dialog; its OK button does nothing beyond the dialog's default dismissal.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message)
        .setPositiveButton(this.getString(R.string.ok_message),
            new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int id)
              {
                //Nothing
              }
            }
        )
        .setIcon(R.drawable.ic_close)
        .setTitle(this.getString(R.string.error_dialog));
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  @Override
  public void onSelectPressed(Uri uri, float scaleFactor, boolean saveImage)
  {
    // Reads the source from the intent's current data, not from the uri argument.
    Uri imageUri = this.getIntent().getData();
    this.saveAndScaleImage(imageUri, saveImage, scaleFactor);
  }

  @Override
  public void onFileConvertTypeSelected(Image image, boolean overwrite, int quality)
  {
    // Passes !overwrite as saveDefaultFileType; the source again comes from the intent, not from
    // the Image argument.
    Uri imageUri = this.getIntent().getData();
    this.saveImages(imageUri, !overwrite, quality);
  }

  /**
   * Converts source to the format chosen in preferences at the given quality, writing under the
   * "title" extra or "photo.png". A PDF choice goes to saveToPDF instead.
   */
  public void saveImages(Uri source, boolean saveDefaultFileType, int quality)
  {
    boolean showFileInformation;
    String path = this.fileExplorerPreferences.getStorePath(this);

    String extension = "png";
    String[] format = this.getResources().getStringArray(R.array.settings_default_image);
    try
    {
      extension = format[this.imagePreferences.getSelectedFormat()].toLowerCase();
    }
    catch (Exception e)
    {
      //nothing
    }
    Observable<File> observable;

    // PDF is a format choice like any other; it needs only the source and folder, so the name,
    // quality and saveDefaultFileType are not used.
    if (extension.equalsIgnoreCase("pdf"))
    {
      observable = this.imageFileGenerationImp.saveToPDF(this, source, path);
    }
    else
    {
      String fileName = "photo.png";
      Bundle extras = this.getIntent().getExtras();
      if (extras != null)
      {
        fileName = extras.getString("title", "photo.png");
      }

      // Quality comes from the convert form here, whereas the crop save fixes it at 100.
      observable = this.imageFileGenerationImp.saveImage(this,
          source,
          path,
          fileName,
          extension,
          true,
          saveDefaultFileType,
          quality);
    }

    // Read before subscribing and captured by the observer, as in the other save paths.
    showFileInformation = this.fileExplorerPreferences.showStatusPopup();

    final ProgressDialog progressDialog =
        ProgressDialog.show(this,
            this.getString(R.string.loading_text),
            this.getString(R.string.loading_label),
            true);
    progressDialog.setCancelable(false);
    this.compositeSubscription.add(observable
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(new Consumer<Disposable>()
        {
          @Override
          public void accept(Disposable disposable) throws Exception
          {
            progressDialog.show();
          }
        })
        .doFinally(new Action()
        {
          @Override
          public void run() throws Exception
          {
            // Unlike the other two save paths, this doFinally only dismisses the progress dialog
            // and leaves the options menu as it is.
            progressDialog.dismiss();
          }
        })
        .subscribeWith(new DisposableObserver<File>()
        {
          @Override
          public void onComplete()
          {
            //nothing
          }

          @Override
          public void onError(Throwable e)
          {
            // Stream errors show cannot_resize_image, while a null result with the popup on shows
            // image_resize_failed.
            OpenImage.this.showError(
                OpenImage.this.getString(R.string.cannot_resize_image)
            );
          }

          @Override
          public void onNext(File value)
          {
            if (showFileInformation)
            {
              if (value != null)
              {
                OpenImage.this.showSavedFileStatus(R.string.file_was_saved_label, value, true);
              }
              else
              {
                OpenImage.this.showError(
                    OpenImage.this.getString(R.string.image_resize_failed)
                );
              }
            }
            else
            {
              String message = OpenImage.this.getString(R.string.finished_successfully);
              Toast.makeText(OpenImage.this, message, Toast.LENGTH_LONG).show();
            }
          }
        }));
  }

  /**
   * Fills the file_info layout with the file's name, folder and size, or "-" for each when file is
   * null. For example, "/storage/pics/cat.png" shows the name "cat.png" and the path
   * "storage/pics/", since FilenameUtils.getPath leaves out the leading prefix.
   */
  public void showSavedFileStatus(int titleResId, final File file, boolean showActions)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    final LayoutInflater inflater = this.getLayoutInflater();
    View view = inflater.inflate(R.layout.file_info, null);
    TextView popupTitle = view.findViewById(R.id.popup_title);
    TextView filePath = view.findViewById(R.id.file_path);
    TextView fileName = view.findViewById(R.id.file_name);
    TextView fileSize = view.findViewById(R.id.file_Size);
    popupTitle.setText(titleResId);

    if (file != null)
    {
      String name = FilenameUtils.getName(file.getAbsolutePath());
      String path = FilenameUtils.getPath(file.getAbsolutePath());

      fileName.setText(this.getString(R.string.name_info_label, name));
      filePath.setText(this.getString(R.string.path_info_label, path));
      fileSize.setText(
          this.getString(R.string.size_info_label, FileUtil.getFileSize(this, file)));
    }
    else
    {
      fileName.setText(
          this.getString(R.string.name_info_label, "-"));
      filePath.setText(
          this.getString(R.string.path_info_label, "-"));
      fileSize.setText(
          this.getString(R.string.size_info_label, "-"));
    }

    // The path line shows only together with the action buttons, that is, after a save.
    filePath.setVisibility(showActions ? View.VISIBLE : View.GONE);

    if (showActions)
    {
      // After a save, the dialog offers three buttons: cancel, show the file, or rename it.
      builder.setView(view)
          .setNeutralButton(this.getString(R.string.cancel),
              new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  dialog.dismiss();
                }
              }
          )
          .setPositiveButton(this.getString(R.string.show_file_action),
              new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                  dialog.dismiss();
                  // Image files open in this same screen and PDF files open OpenPdf; any other
                  // extension, or a null file, just closes the dialog.
                  if (file != null &&
                      Utility.isImageFile(FilenameUtils.getExtension(file.getAbsolutePath())))
                  {
                    OpenImage.this.openAnotherImage(file);
                  }
                  else if (file != null &&
                      FilenameUtils.getExtension(file.getAbsolutePath())
                          .equalsIgnoreCase("pdf"))
                  {
                    OpenImage.this.openPdfFile(file);
                  }
                }
              })
          .setNegativeButton(this.getString(R.string.rename_file_action),
              new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  // This rename goes through Utility.renameSelectedFiles rather than renameFile,
                  // so it neither updates the intent data nor sets imageWasEdited here.
                  Utility.renameSelectedFiles(inflater, OpenImage.this, file);
                  dialog.dismiss();
                }
              });
    }
    else
    {
      // The file-info view gets a single cancel button.
      builder.setView(view)
          .setNegativeButton(this.getString(R.string.cancel),
              new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  dialog.dismiss();
                }
              }
          );
    }
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  private void openPdfFile(File file)
  {
    // OpenPdf is started only on Lollipop or later; on older versions the click does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      Intent intent = new Intent(this, OpenPdf.class);
      intent.putExtra(OpenPdf.DOCUMENT_URL, Uri.fromFile(file));
      this.startActivity(intent);
    }
  }

  private void openAnotherImage(final File file)
  {
    // Replacing the intent data makes crop, resize, convert, rename, share and EXIF act on the
    // newly saved file from now on, and showImage refreshes the size label.
    this.getIntent().setData(Uri.fromFile(file));
    this.showImage(Uri.fromFile(file));
  }

  /**
   * Shows a rename dialog prefilled with the current name; a confirmed non-empty name goes to
   * overwriteWarning.
   */
  public void renameFile(final LayoutInflater inflater,
                         final Context context,
                         final File file)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    View view = inflater.inflate(R.layout.file_rename, null);
    final EditText editText = view.findViewById(R.id.file_name);
    editText.setText(FilenameUtils.getName(file.getAbsolutePath()));
    // Puts the cursor after the last character, so typing appends to the existing name.
    editText.setSelection(editText.getText().length());
    editText.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        // Empty text sets an error on the field, which the positive button checks; the prefilled
        // name starts without an error.
        if (TextUtils.isEmpty(s))
        {
          editText.setError(context.getString(R.string.file_title_error));
        }
        else
        {
          editText.setError(null);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
        //nothing
      }

      @Override
      public void afterTextChanged(Editable s)
      {
        //nothing
      }
    });
    builder.setView(view)
        .setPositiveButton(context.getString(R.string.rename_file_action),
            new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int id)
              {
                // An empty name only shows a toast, and the rename is skipped.
                if (editText.getError() == null)
                {
                  OpenImage.this.overwriteWarning(context,
                      inflater,
                      file,
                      editText.getText().toString());
                  dialog.dismiss();
                }
                else
                {
                  Toast.makeText(context,
                      R.string.file_title_error,
                      Toast.LENGTH_LONG).show();
                }
              }
            }
        )
        .setNegativeButton(context.getString(R.string.cancel),
            new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int id)
              {
                dialog.dismiss();
              }
            }
        );
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  @Override
  public void onBackPressed()
  {
    // Returns REFRESH_FILES only if a rename succeeded during this screen's life; otherwise no
    // result is set here.
    if (this.imageWasEdited)
    {
      // result code telling the caller the image was edited
      this.setResult(OpenedPathFragment.REFRESH_FILES);
    }
    finish();
  }

  /**
   * Renames originalFile to title, asking first when alreadyExistFiles reports a clash; on
   * success, the intent data moves to the renamed file.
   */
  public void overwriteWarning(final Context context,
                               final LayoutInflater inflater,
                               final File originalFile,
                               final String title)
  {
    // first tells whether the name is taken; second is the name put into the warning text.
    Pair<Boolean, String> fileExist = Utility.alreadyExistFiles(originalFile, title);
    if (fileExist.first)
    {
      String fileName = fileExist.second;
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      View view = inflater.inflate(R.layout.rename_file_warning, null);
      TextView renameLabel = view.findViewById(R.id.file_rename_label);
      renameLabel.setText(context.getString(R.string.the_name_already_exist, fileName));
      final RadioGroup radioGroup = view.findViewById(R.id.file_rename_options);

      builder.setView(view)
          .setPositiveButton(context.getString(R.string.ok_dialog),
              new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int id)
                {
                  // The last argument to renameFiles is true only when the rename option is
                  // checked; with no button checked, getCheckedRadioButtonId returns -1, so it is
                  // false.
                  int option = radioGroup.getCheckedRadioButtonId();
                  Pair<Boolean, File> renameResult = Utility.renameFiles(context,
                      originalFile,
                      title,
                      option == R.id.radio_rename_file);
                  // A failed rename keeps the edited flag that an earlier edit set.
                  OpenImage.this.imageWasEdited |= renameResult.first;
                  if(renameResult.first)
                  {
                    // Points the intent at the renamed file so later actions find it under its new
                    // name.
                    OpenImage.this.getIntent().setData(Uri.fromFile(renameResult.second));
                    OpenImage.this.imageWasEdited  = true;
                  }
                }
              }
          )
          .setNegativeButton(context.getString(R.string.cancel),
              new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int id)
                {
                  dialog.dismiss();
                }
              }
          );
      AlertDialog alertDialog = builder.create();
      alertDialog.show();
    }
    else
    {
      // Without a clash, the rename runs at once with the same true flag as choosing the rename
      // option.
      Pair<Boolean, File> renameResult = Utility.renameFiles(context,
          originalFile,
          title,
          true);

      this.imageWasEdited |= renameResult.first;
      if(renameResult.first)
      {
        this.getIntent().setData(Uri.fromFile(renameResult.second));
      }
    }
  }

  public void openExifInfo(Uri uri)
  {
    // Opens OpenExifData with the current Uri as its intent data.
    Intent intent = new Intent(this, OpenExifData.class);
    intent.setData(uri);
    this.startActivity(intent);
  }
}
