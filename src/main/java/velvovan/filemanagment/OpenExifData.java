/*
 * Shows an image's metadata as a list, with the image itself above it. onCreate reads the Uri from
 * the launching intent, turns it into a File through ImageOperations.getFile, and passes the
 * metadata items read by Imaging to an ImageInfoAdapter. When no items are found or reading fails,
 * the list gets a single placeholder row instead. Glide loads the image from the same Uri. The
 * imageWasEdited flag survives recreation through the saved-instance Bundle, and it decides
 * whether the home button and back press report OpenedPathFragment.REFRESH_FILES as the result.
 */
package velvovan.filemanagment;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import velvovan.filemanagment.adapters.ImageInfoAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.GenericImageMetadata;
import org.apache.commons.imaging.common.ImageMetadata;

public class OpenExifData extends AppCompatActivity {


    /**
     * Bundle key under which onSaveInstanceState stores imageWasEdited and onCreate reads it back.
     */
    public static final String IMAGE_WAS_EDITED = "image_was_edited";

    private ImageView imageView;
    private boolean imageWasEdited;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.show_picture_information);

        RecyclerView recyclerView = findViewById(R.id.image_information);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white);
        }

        imageView = findViewById(R.id.photo_view);

        // May be null: getFile then returns null, data stays empty and the placeholder row is
        // shown, while showImage loads nothing.
        Uri target = getIntent().getData();

        List<ImageMetadata.ImageMetadataItem> data = new ArrayList<>();

        try {

            // getFile tries the Uri's path first, then its full string, and returns null when
            // neither exists as a file, so such Uris end at the placeholder.
            File file = ImageOperations.getFile(target);
            if(file != null){
                // If no metadata is found and this returns null, getItems throws and the catch
                // block adds the placeholder.
                ImageMetadata imageMetadata = Imaging.getMetadata(file);
                data.clear();
                data.addAll(imageMetadata.getItems());
            }

            if (data.isEmpty()) {
                data.add(new GenericImageMetadata.GenericImageMetadataItem(
                        getString(R.string.exif_data_default_message),
                        getString(R.string.press_edit_button)));
            }
        } catch (Exception e) {
            // The same placeholder as in the try path, so the adapter never receives an empty list
            // after a failure.
            if (data.isEmpty()) {
                data.add(new GenericImageMetadata.GenericImageMetadataItem(
                        getString(R.string.exif_data_default_message),
                        getString(R.string.press_edit_button)));
            }
        }

        recyclerView.setAdapter(new ImageInfoAdapter(data));

        showImage(target);

        // Only a recreated activity restores the flag; a fresh start keeps the default false.
        if(savedInstance != null){
            imageWasEdited = savedInstance.getBoolean(IMAGE_WAS_EDITED, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean(IMAGE_WAS_EDITED, imageWasEdited);
    }

    private void showImage(Uri targetUri) {
        if (targetUri != null) {
            final RequestOptions options = new RequestOptions()
                    .error(R.drawable.image_crop_broke);
            Glide.with(this)
                    .load(targetUri.toString())
                    .apply(options)
                    .into(imageView);
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.image_exif_info_preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        super.onOptionsItemSelected(menuItem);
        int id = menuItem.getItemId();
        if (id == android.R.id.home) {
            if (imageWasEdited) {
                // REFRESH_FILES is only sent back when the image was edited; otherwise the
                // activity finishes with the default result.
                setResult(OpenedPathFragment.REFRESH_FILES);
            }
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back follows the same rule as the home button: the result is set only when the image was
        // edited, then the activity finishes without calling super.
        if (imageWasEdited) {
            setResult(OpenedPathFragment.REFRESH_FILES);
        }
        finish();
    }
}
