/*
 * Base activity that shows one fragment at a time in a container and keeps the action bar title in
 * step with the top back stack entry's breadcrumb. It also launches the image pickers, the crop
 * screen, the image viewer, the file explorer and the purchase screen. replaceFragment pushes
 * entries. homeButtonPressed, onBackPressed and onSupportNavigateUp pop an entry while more than
 * one remains and otherwise finish, and onBackStackChanged then refreshes the title. Recent files
 * go through the ImageDao built in onCreate, which addToRecentFiles reads and rewrites as one
 * whole list. onCreate must run before getImageDao or buttonPressed, because both fields are null
 * until then.
 */
package velvovan.multiplephotoresizer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import velvovan.filemanagment.FileExplorerActivity;
import velvovan.filemanagment.OpenImage;
import velvovan.filemanagment.OpenedPathFragment;
import velvovan.multiplephotoresizer.DatabaseUtil.ImageDao;
import velvovan.multiplephotoresizer.adapters.ImageAdapter;
import velvovan.multiplephotoresizer.adapters.RecentFilesAdapter;

import com.velvovan.android.photocrop.UCrop;
import com.velvovan.android.photocrop.models.Image;
import com.velvovan.android.purchase.ImageCropSyncActivity;
import com.velvovan.android.purchase.PurchaseActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.Date;
import java.util.List;

public abstract class AbstractActivity extends ImageCropSyncActivity {

   /**
    * Request codes for startActivityForResult: APP_PURCHASE for showPurchaseView,
    * ADD_PHOTO_CURRENT_ROW for addSinglePhoto, and RESULT_CODE for addFileUsingIntent.
    */
   public final static int APP_PURCHASE = 78;
   public final static int ADD_PHOTO_CURRENT_ROW = 240;
   /**
    * Request code for the storage permission request in showPermissionExplanation; the answer
    * comes back to the activity's permission-result callback tagged with it.
    */
   public static final int WRITE_HARD_DRIVE_PERMISSION = 24;
   public static final int RESULT_CODE = 1;
   /**
    * BUTTON_PRESSED is the analytics parameter key; the next three are event names passed as
    * buttonType to buttonPressed.
    */
   public static final String BUTTON_PRESSED = "button_pressed";
   public static final String MAIN_SCREEN_BUTTONS = "main_screen_buttons";
   public static final String MORE_MENU_BUTTONS = "more_menu_button";
   public static final String FILE_SELECT_BUTTONS = "file_select_buttons";
   /**
    * Used both as the preferences file name and as the boolean key inside it.
    */
   public static final String SHOW_PERMISSION = "show_permission";

   private FirebaseAnalytics firebaseAnalytics;

   private ImageDao imageDao;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_main);
      imageDao = new ImageDao(this);
      firebaseAnalytics = FirebaseAnalytics.getInstance(this);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case android.R.id.home:
            homeButtonPressed();
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }

   /**
    * Pops only while more than one entry is stacked; with one or none the activity finishes,
    * without setting a result.
    */
   public void homeButtonPressed() {
      if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
         // The pop runs at once, so the title below is read from the entry now on top.
         getSupportFragmentManager().popBackStackImmediate();
         onBackStackChanged();
      } else {
         finish();
      }

   }

   @Override
   public void onBackPressed() {
      // Back and up share one rule through onSupportNavigateUp; unlike homeButtonPressed, this
      // path sets RESULT_CANCELED before finishing. The title refresh follows the immediate pop.
      onSupportNavigateUp();
      onBackStackChanged();
   }

   /**
    * tag names the back stack entry and fragmentTag is the fragment tag used for lookup. The title
    * resource becomes the breadcrumb that onBackStackChanged shows.
    */
   public void replaceFragment(String tag, Fragment fragment, String fragmentTag, int title) {
      // commit() schedules the transaction instead of running it, so the back stack count and the
      // title have not changed yet when this returns.
      getSupportFragmentManager().beginTransaction()
              .replace(R.id.fragment_container, fragment, fragmentTag).setBreadCrumbTitle(title)
              .addToBackStack(tag)
              .commit();
   }

   @Override
   public boolean onSupportNavigateUp() {
      // A height of 2 pops back to 1, while a height of 1 cancels and finishes, so the root
      // fragment is never popped into an empty container.
      int stackHeight = getSupportFragmentManager().getBackStackEntryCount();
      if (stackHeight > 1) {
         getSupportFragmentManager().popBackStackImmediate();
      } else {
         setResult(Activity.RESULT_CANCELED);
         finish();
      }
      return true;
   }

   // If any fragment changes do any changes in the UI here
   public void onBackStackChanged() {
      int amountOfFragmentsStacked = getSupportFragmentManager().getBackStackEntryCount();

      if (amountOfFragmentsStacked > 0) {
         FragmentManager.BackStackEntry fragmentEntry = getSupportFragmentManager().getBackStackEntryAt(amountOfFragmentsStacked - 1);
         // If we have a fragment name to show
         if (fragmentEntry.getBreadCrumbTitle() != null) {

            if (getSupportActionBar() != null) {
               getSupportActionBar().setTitle(fragmentEntry.getBreadCrumbTitle());
            }
         }
      }
   }

   /**
    * Shows an error alert whose OK button only closes it.
    */
   public void showError(String error) {
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
      alertDialog.setMessage(error)
              .setPositiveButton(getString(R.string.ok_message), new DialogInterface.OnClickListener() {
                 // The click already dismisses the dialog, so nothing else is needed here.
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                 }
              })
              .setIcon(R.drawable.ic_close)
              .setTitle(getString(R.string.error_dialog));
      AlertDialog errorDialog = alertDialog.create();
      errorDialog.show();
   }

   /**
    * The skip checkbox is saved as its inverse under SHOW_PERMISSION by both buttons. Once it has
    * been saved as false, later calls still build the dialog but never show it.
    */
   public void showPermissionExplanation() {
      final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
      LayoutInflater inflater = LayoutInflater.from(this);

      // Inflated with no parent because the dialog gives the view its own parent through setView.
      @SuppressLint("InflateParams") View checkboxLayout = inflater.inflate(R.layout.permission_checkbox, null);
      final CheckBox checkBox = checkboxLayout.findViewById(R.id.skip);

      final SharedPreferences userData = getSharedPreferences(SHOW_PERMISSION, MODE_PRIVATE);
      boolean showPermissionMessage = userData.getBoolean(SHOW_PERMISSION, true);

      alertDialog.setMessage(getString(R.string.storage_permission))
              .setIcon(R.drawable.ic_warning)
              .setView(checkboxLayout)
              .setNegativeButton(getString(R.string.ok_dialog), new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = userData.edit();
                    editor.putBoolean(SHOW_PERMISSION, !checkBox.isChecked());
                    editor.apply();
                    dialog.dismiss();
                 }
              }).setPositiveButton(getString(R.string.set_permission), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            SharedPreferences.Editor editor = userData.edit();
            editor.putBoolean(SHOW_PERMISSION, !checkBox.isChecked());
            editor.apply();
            // Saves the flag before asking, so a ticked skip box holds even if the system prompt
            // is denied.
            ActivityCompat.requestPermissions(AbstractActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_HARD_DRIVE_PERMISSION);
            dialog.dismiss();
         }
      }).setTitle(getString(R.string.permission));
      AlertDialog displayMessage = alertDialog.create();
      if (showPermissionMessage) {
         displayMessage.show();
      }
   }

   /**
    * From KitKat on it opens the document picker with the persistable-permission flag, and on
    * older versions plain GET_CONTENT; multi-select is asked for from Jelly Bean MR2. If no app
    * handles the intent, an error dialog is shown instead.
    */
   public void addSinglePhoto() {
      try {
         Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
         } else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
         }
         intent.setType("image/*");
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
         }
         startActivityForResult(intent, ADD_PHOTO_CURRENT_ROW);
      } catch (ActivityNotFoundException ex) {
         showError(getString(R.string.file_selector_error));
      }
   }

   /**
    * Fire-and-forget launch; showPurchaseView is the variant that returns a result.
    */
   public void purchaseScreen() {
      Intent intent = new Intent(this, PurchaseActivity.class);
      startActivity(intent);
   }

   public int getNumberOfElements(ImageAdapter imageAdapter) {
      return imageAdapter.getListOfImages().size();
   }

   public int getNumberOfElementsForRescale(ImageAdapter imageAdapter, boolean goAds) {
      return imageAdapter.getListOfImages().size();
   }

   /**
    * Android built in File picker
    */
   public void addFileUsingIntent() {
      // Builds the same picker as addSinglePhoto; only the request code differs, so the result
      // handler can tell the two apart.
      try {
         Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
         } else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
         }
         intent.setType("image/*");
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
         }
         startActivityForResult(intent, RESULT_CODE);
      } catch (ActivityNotFoundException ex) {
         showError(getString(R.string.file_selector_error));
      }

   }

   /**
    * Matches on the string form of the original URI, so two Image objects for the same source
    * count as one.
    */
   public boolean isImagePresent(ImageAdapter imageAdapter, Image compareImage) {
      for (Image image : imageAdapter.getListOfImages()) {
         if (image.getOriginalUri().toString().equals(compareImage.getOriginalUri().toString())) {
            return true;
         }
      }
      return false;
   }

   /**
    * Linear scan that returns the first index whose original URI string equals url. Entries with a
    * null URI are skipped, and -1 means no match or an empty list.
    */
   public int getPositionByItemOriginalUrl(ImageAdapter imageAdapter, String url) {
      List<Image> listOfImages = imageAdapter.getListOfImages();
      for (int i = 0; i < listOfImages.size(); i++) {
         Image currentImage = listOfImages.get(i);
         if (currentImage.getOriginalUri() != null) {
            String currentUrl = currentImage.getOriginalUri().toString();
            if (currentUrl.equals(url)) {
               return i;
            }
         }
      }
      return -1;
   }

   /**
    * Same lookup as the ImageAdapter overload, run over the recent-files list.
    */
   public int getPositionByItemOriginalUrl(RecentFilesAdapter imageAdapter, String url) {
      List<Image> listOfImages = imageAdapter.getListOfImages();
      for (int i = 0; i < listOfImages.size(); i++) {
         Image currentImage = listOfImages.get(i);
         if (currentImage.getOriginalUri() != null) {
            String currentUrl = currentImage.getOriginalUri().toString();
            if (currentUrl.equals(url)) {
               return i;
            }
         }
      }
      return -1;
   }

   /**
    * Start purchase screen
    */
   public void showPurchaseView() {
      Intent intent = new Intent(this, PurchaseActivity.class);
      // APP_PURCHASE tags the return so the result handler can react to a completed purchase
      // screen.
      startActivityForResult(intent, APP_PURCHASE);
   }

   public void showImage(Uri imageUri) {
      Intent openImageView = new Intent(this, OpenImage.class);
      openImageView.setData(imageUri);
      // REFRESH_FILES tags the return from the viewer so the caller's result handler can tell it
      // apart.
      startActivityForResult(openImageView, OpenedPathFragment.REFRESH_FILES);
   }

   public void showPath(String path) {
      Intent explorerIntent = new Intent(this, FileExplorerActivity.class);
      // Wraps the plain path in a file URI, which the explorer reads from the intent data.
      explorerIntent.setData(Uri.fromFile(new File(path)));
      startActivity(explorerIntent);
   }

   public ImageDao getImageDao() {
      return imageDao;
   }

   public void addToRecentFiles(List<Image> listOfImages) {
      ImageDao imageDao = getImageDao();
      // blockingFirst waits on the calling thread until the DAO emits its first list.
      List<Image> storedList = imageDao.getImages().blockingFirst();
      for (Image image : listOfImages) {

         // Duplicates are decided by Image.equals; a new image gets its creation time, and the
         // whole list is written back at the end.
         if (!storedList.contains(image)) {
            final int MAX_LIMIT = 100;
            image.setCreatedAt(new Date());
            // The cap check comes before adding, so the list can reach 101: at 100 entries it just
            // adds, and at 101 it drops index 0 first and stays at 101.
            boolean addToList = storedList.size() <= MAX_LIMIT;
            if (addToList) {
               storedList.add(image);
            } else {
               storedList.remove(0);
               storedList.add(image);
            }
         }
      }
      imageDao.createImageList(storedList);
   }

   public void openStartCropActivity(Uri originalUri, Uri destinationUri) {
      UCrop.Options options = new UCrop.Options();
      // Free-style lets the crop rectangle take any aspect ratio. destinationUri is where the crop
      // result is written.
      options.setFreeStyleCropEnabled(true);
      // Starts the crop screen from this activity, so the crop result returns through this
      // activity's result callback.
      UCrop.of(originalUri, destinationUri)
              .withOptions(options)
              .start(this);

   }

   /**
    * Offers three choices: open the containing folder, view the cropped file, or just close with
    * OK.
    */
   public void showImageCroppedPopup(final String path, final Uri viewImage) {
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
      alertDialog.setMessage(R.string.file_was_cropped)
              .setNegativeButton(getString(R.string.view_folder), new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                    showPath(path);
                 }
              }).setPositiveButton(getString(R.string.view_file), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            showImage(viewImage);
         }
      }).setNeutralButton(getString(R.string.ok_message), null)
              .setIcon(R.drawable.ic_done_black);
      AlertDialog saveDialog = alertDialog.create();
      saveDialog.show();
   }

   /**
    * Success dialog with only a folder shortcut; OK just closes it.
    */
   public void showFolder(final String path) {
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
      alertDialog.setMessage(R.string.operation_was_successful)
              .setNegativeButton(getString(R.string.view_folder), new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                    showPath(path);
                 }
              }).setPositiveButton(getString(R.string.ok_message), null)
              .setIcon(R.drawable.ic_done_black);
      AlertDialog saveDialog = alertDialog.create();
      saveDialog.show();
   }

   /**
    * Same buttons as showImageCroppedPopup, with the general success message.
    */
   public void showFolderAndFile(final String path, final Uri viewImage) {
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
      alertDialog.setMessage(R.string.operation_was_successful)
              .setNegativeButton(getString(R.string.view_folder), new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                    showPath(path);
                 }
              }).setPositiveButton(getString(R.string.view_file), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            showImage(viewImage);
         }
      }).setNeutralButton(getString(R.string.ok_message), null)
              .setIcon(R.drawable.ic_done_black);
      AlertDialog saveDialog = alertDialog.create();
      saveDialog.show();
   }

   public void buttonPressed(String buttonType, String action) {
      Bundle params = new Bundle();
      params.putString(BUTTON_PRESSED, action);
      // For example, buttonPressed(MAIN_SCREEN_BUTTONS, "resize") logs the event
      // main_screen_buttons with button_pressed set to resize.
      firebaseAnalytics.logEvent(buttonType, params);
   }
}
