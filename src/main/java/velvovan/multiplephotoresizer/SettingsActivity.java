/*
 * Edits three file-explorer settings (a save directory, whether to show the popup file picker, and
 * whether to use the default path) and writes them to FileExplorerPreferences only when the save
 * action is chosen. A directory picked in the dialog is held in the path field until then.
 * onSaveInstanceState keeps that field across recreation, and onCreate restores it before filling
 * the label. Back or home closes the screen without writing anything.
 */
package velvovan.multiplephotoresizer;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import velvovan.filemanagment.controller.DialogSelectionListener;
import velvovan.filemanagment.model.DialogConfigs;
import velvovan.filemanagment.model.DialogProperties;
import velvovan.filemanagment.preferences.FileExplorerPreferences;
import velvovan.filemanagment.utils.Utility;
import velvovan.filemanagment.view.FilePickerDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {

    private TextView pathInfo;
    /**
     * Stays null until a directory is picked or restored from saved state; save writes it only
     * when it is not null.
     */
    private String path;
    private FileExplorerPreferences fileExplorerPreferences;
    private CheckBox useDefaultFilePath;
    private CheckBox showPopupFilePicker;

    /**
     * Result code set only when the settings are saved.
     */
    public static final int SETTINGS_SAVED = 250;
    public static final String PATH = "path";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileExplorerPreferences = FileExplorerPreferences.newInstance(this);
        setContentView(R.layout.app_settings);
        if (savedInstanceState != null) {
            path = savedInstanceState.getString(PATH);
        }

        View pathChooser = findViewById(R.id.path_chooser);
        pathInfo = findViewById(R.id.path_info);
        showPopupFilePicker = findViewById(R.id.show_popup_file_picker);
        useDefaultFilePath = findViewById(R.id.use_default_path);

        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left);
            actionBar.setTitle(R.string.settings_label);
        }

        // The label shows the path restored after recreation, else the stored one, so it matches
        // what save would write.
        pathInfo.setText(path != null ? path : fileExplorerPreferences.getStorePath(this));
        // The checkboxes start from the stored values, so saving without touching them writes the
        // same values back.
        showPopupFilePicker.setChecked(fileExplorerPreferences.showFilePickerDialog());
        useDefaultFilePath.setChecked(fileExplorerPreferences.useDefaultFilePath());
        pathChooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPathSelectPopup();
            }
        });
        invalidateOptionsMenu();
    }

    public void showPathSelectPopup() {
        DialogProperties properties = new DialogProperties();
        // single selection of a directory
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.DIR_SELECT;
        // The picker opens at the primary storage root.
        properties.root = Utility.getPrimaryMemoryRootPath(this).getAbsoluteFile();
        FilePickerDialog dialog = new FilePickerDialog(this, properties, false);
        dialog.show();
        // Each returned path is turned into a file Uri, and only the first one's path is kept. An
        // empty selection leaves path and the label unchanged.
        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(List<String> filePaths) {
                ArrayList<Uri> paths = new ArrayList<>();
                for (String filePath : filePaths) {
                    paths.add(Uri.fromFile(new File(filePath)));
                }

                if (paths.size() > 0 && pathInfo != null) {
                    path = paths.get(0).getPath();
                    pathInfo.setText(path);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_settings_items, menu);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(PATH, path);
    }

    /**
     * Finishes without saving, so unsaved picks and checkbox changes are discarded.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed, so it also leaves without saving; every item returns
        // true.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_save) {
            // Without a new pick, path is null and the stored folder is kept.
            if (path != null) {
                fileExplorerPreferences.setSaveFilePath(path);
            }
            fileExplorerPreferences.setShowPopupFilePicker(showPopupFilePicker.isChecked());
            fileExplorerPreferences.setUseDefaultFilePath(useDefaultFilePath.isChecked());
            setResult(SETTINGS_SAVED);
            finish();
            Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_LONG).show();
        }
        return true;
    }
}
