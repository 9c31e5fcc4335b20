/*
 * Shows a dialog that browses device directories and returns the chosen paths. show() opens it
 * only once storage permission is granted. onCreate then wires the buttons and a FileListAdapter,
 * and calls initializeDirectory to pick the starting folder. Opening a row, going up, pressing
 * back and choosing a storage volume all list the target folder through
 * Utility.prepareFileListEntries with the ExtensionFilter. Each of these refills the adapter's
 * item list in place and keeps currentPath and the path label in step. Checked files live in the
 * static MarkedItemList, which select reads before dismiss clears it.
 */
package velvovan.filemanagment.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import velvovan.filemanagment.R;
import velvovan.filemanagment.controller.DialogSelectionListener;
import velvovan.filemanagment.controller.NotifyItemChecked;
import velvovan.filemanagment.controller.adapters.FileListAdapter;
import velvovan.filemanagment.model.DialogConfigs;
import velvovan.filemanagment.model.DialogProperties;
import velvovan.filemanagment.model.FileListItem;
import velvovan.filemanagment.model.MarkedItemList;
import velvovan.filemanagment.preferences.FileExplorerPreferences;
import velvovan.filemanagment.utils.ExtensionFilter;
import org.apache.commons.io.FilenameUtils;
import velvovan.filemanagment.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * <h1>FilePickerDialog</h1>
 * Create and initialize a dialog to allows users browse through the devices
 * directories and select file and folders
 */

public class FilePickerDialog extends Dialog {

    /**
     * The layout manager is swapped between the two managers below when the view type changes;
     * both are created once in onCreate and reused.
     */
    private RecyclerView listView;

    private ImageButton listViewType;

    private LinearLayoutManager linearLayoutManager;

    private GridLayoutManager gridLayoutManager;

    /**
     * Bundle key under which onSaveInstanceState stores currentPath.
     */
    private static final String CURRENT_URI = "current_uri";

    private Context context;

    private ExtensionFilter filter;

    private TextView currentPathLabel;

    /**
     * Absolute path of the listed directory. It is null until initializeDirectory runs, and the
     * up, back and select actions all depend on it.
     */
    private String currentPath;

    /**
     * Request code passed to requestPermissions in show(); the host activity receives it in its
     * permission result callback.
     */
    private static final int EXTERNAL_READ_PERMISSION_GRANT = 112;

    private DialogProperties properties;
    /**
     * Receives the selected paths when select is pressed; when null, select only dismisses.
     */
    private DialogSelectionListener callbacks;

    private Button select;

    private FileListAdapter fileListAdapter;

    private FileExplorerPreferences fileExplorerPreferences;

    FilePickerDialog(Context context) {
        // Uses a fresh DialogProperties and the context's default dialog theme.
        super(context);
        this.context = context;
        this.properties = new DialogProperties();
        this.filter = new ExtensionFilter(properties);
    }

    /**
     * public {@link FilePickerDialog constructor}
     *
     * @param context    in current context used by this class
     * @param properties of the dialog which is being created {@link DialogProperties}
     */

    public FilePickerDialog(Context context, DialogProperties properties, boolean skipFirstScreen) {
        // Same setup as the two-argument constructor but with the R.style.Dialog theme.
        super(context, R.style.Dialog);
        this.context = context;
        this.properties = properties;
        this.filter = new ExtensionFilter(properties);
    }

    public FilePickerDialog(Context context, DialogProperties properties) {
        super(context, R.style.DialogTheme);
        this.context = context;
        this.properties = properties;
        this.filter = new ExtensionFilter(properties);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores currentPath from saved state; initializeDirectory below replaces it whenever
        // storage permission is granted.
        if (savedInstanceState == null) {
            currentPath = null;
        } else {
            currentPath = savedInstanceState.getString(CURRENT_URI);
        }

        // requestWindowFeature must run before setContentView, because the framework rejects it
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_main);

        // Created before the adapter, which needs the stored grid choice.
        fileExplorerPreferences = FileExplorerPreferences.newInstance(getContext());

        linearLayoutManager = new LinearLayoutManager(getContext());
        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        int spanCount = getContext().getResources().getInteger(R.integer.file_explorer_column_span_size);
        gridLayoutManager = new GridLayoutManager(getContext(), spanCount);
        listView = findViewById(R.id.fileList);
        select = findViewById(R.id.select);
        currentPathLabel = findViewById(R.id.dir_path);
        listViewType = findViewById(R.id.list_view);
        View upIcon = findViewById(R.id.up_action);
        Button cancel = findViewById(R.id.cancel);

        upIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveToUpLocation();
            }
        });

        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callbacks get the paths before dismiss() clears MarkedItemList; reversing
                // this order would deliver an empty selection.
                if (callbacks != null) {
                    // DIR_SELECT returns the currently opened directory
                    if (properties.selection_type == DialogConfigs.DIR_SELECT) {
                        List<String> strings = new ArrayList<>();
                        strings.add(currentPath);
                        callbacks.onSelectedFilePaths(strings);
                    } else {
                        callbacks.onSelectedFilePaths(MarkedItemList.getSelectedPaths());
                    }
                }
                dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToUpLocation();
            }
        });

        fileListAdapter = new FileListAdapter(new ArrayList<FileListItem>(), context, properties, fileExplorerPreferences.getSelectFileGridLayout());
        fileListAdapter.setNotifyItemCheckedListener(new NotifyItemChecked() {
            @Override
            public void notifyCheckBoxIsClicked() {
                int countListItem = MarkedItemList.getFileCount();
                if (countListItem == 0) {
                    select.setText(context.getResources().getString(R.string.choose_button_label));
                } else {
                    // With 3 marked files, for example, the button shows the choose label followed
                    // by " (3) ".
                    String concatCount = context.getResources().getString(R.string.choose_button_label) + " (" + countListItem + ") ";
                    select.setText(concatCount);
                }
                // In SINGLE_MODE every row is redrawn, not just the clicked one.
                if (properties.selection_mode == DialogConfigs.SINGLE_MODE) {
                    fileListAdapter.notifyDataSetChanged();
                }
            }
        });

        if (fileExplorerPreferences.getSelectFileGridLayout()) {
            listView.setLayoutManager(gridLayoutManager);
        } else {
            listView.setLayoutManager(linearLayoutManager);
        }

        listView.setAdapter(fileListAdapter);

        fileListAdapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read from the clicked view's tag as an int, so the adapter must
                // tag each row view with its position.
                int pos = (int) view.getTag();
                onItemClicked(pos);
            }
        });

        // The icon matches the stored layout: the grid icon for grid and the list icon for list.
        int fileLayoutViewTypeImg = fileExplorerPreferences.getSelectFileGridLayout()
                ? R.drawable.ic_view_grid :
                R.drawable.ic_view_list;

        listViewType.setImageResource(fileLayoutViewTypeImg);

        listViewType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setGridOrListView();

            }
        });

        ImageButton memoryCardSelect = findViewById(R.id.memory_card_select);

        memoryCardSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectMemoryCard();
            }
        });

        // Listing happens last, after the adapter and every listener are in place.
        initializeDirectory();
    }

    public void setGridOrListView() {
        // Flips the stored flag and reads it straight back, which works because the preference
        // write updates memory immediately.
        fileExplorerPreferences.setSelectFileGridListView(!fileExplorerPreferences.getSelectFileGridLayout());
        // Before onCreate listView is null, so only the preference changes and the next onCreate
        // applies it.
        if (listView != null) {
            if (fileExplorerPreferences.getSelectFileGridLayout()) {
                listView.setLayoutManager(gridLayoutManager);
            } else {
                listView.setLayoutManager(linearLayoutManager);
                listView.clearOnScrollListeners();
            }
            // The adapter is given the new type and fully rebound, so every row is redrawn for it.
            fileListAdapter.setGridType(fileExplorerPreferences.getSelectFileGridLayout());
            fileListAdapter.notifyDataSetChanged();
            int id = fileExplorerPreferences.getSelectFileGridLayout() ? R.drawable.ic_view_grid
                    : R.drawable.ic_view_list;
            listViewType.setImageResource(id);
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        // currentPath may still be null here if no directory has been listed yet.
        bundle.putString(CURRENT_URI, currentPath);
        return bundle;
    }

    public void initializeDirectory() {

        // The label is reset first, so any count from an earlier selection disappears.
        this.select.setText(context.getResources().getString(R.string.choose_button_label));

        // Without permission nothing is listed and currentPath keeps its earlier value.
        if (!Utility.checkStorageAccessPermissions(context)) {
            return;
        }

        File root;

        // The default-path setting picks the stored path, falling back to the primary root if that
        // path no longer exists. Otherwise the primary root is used, or properties.root when
        // storage is not mounted.
        if (!fileExplorerPreferences.useDefaultFilePath()) {
            if (isExternalStorageReadable()) {
                root = Utility.getPrimaryMemoryRootPath(getContext()).getAbsoluteFile();
            } else {
                // This branch needs a non-null properties.root.
                root = new File(this.properties.root.getAbsolutePath());
            }
        } else {
            root = new File(fileExplorerPreferences.getPreselectedPath(getContext()));
            if (!root.exists()) {
                root = Utility.getPrimaryMemoryRootPath(getContext()).getAbsoluteFile();
            }
        }

        currentPathLabel.setText(root.getAbsolutePath());

        this.currentPath = root.getAbsolutePath();
        ArrayList<FileListItem> entries = Utility.prepareFileListEntries(root, filter);
        // A null listing becomes an empty list, so the adapter still clears and the folder shows
        // as empty.
        ArrayList<FileListItem> list = (entries == null) ? new ArrayList<FileListItem>() : entries;
        // The adapter's own list object is cleared and refilled rather than replaced, so the
        // adapter keeps the same reference.
        fileListAdapter.getListItem().clear();
        fileListAdapter.getListItem().addAll(list);
        fileListAdapter.notifyDataSetChanged();
    }

    private boolean isExternalStorageReadable() {
        String extStorageState = Environment.getExternalStorageState();
        // Storage mounted read-only also counts as readable.
        return Environment.MEDIA_MOUNTED.equals(extStorageState) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
    }

    /**
     * Moves up only when the parent can be listed. On failure currentPath and the list stay
     * unchanged. At the filesystem root there is no parent, so a toast is shown.
     */
    private void moveToUpLocation() {
        // Before any directory is listed, currentPath is empty and the up action does nothing.
        if (!TextUtils.isEmpty(currentPath)) {
            File currFile = new File(currentPath);
            File parent = currFile.getParentFile();

            if (parent != null) {
                ArrayList<FileListItem> entries = Utility.prepareFileListEntries(parent, filter);

                if (entries != null) {
                    currentPathLabel.setText(parent.getAbsolutePath());
                    currentPath = parent.getAbsolutePath();
                    fileListAdapter.getListItem().clear();
                    fileListAdapter.getListItem().addAll(entries);
                    fileListAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(context, R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void openPath(String path) {
        File file = new File(path);
        // An empty or missing path only shows a toast and leaves the current listing as it is.
        if (TextUtils.isEmpty(path) || !file.exists()) {
            Toast.makeText(getContext(), R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
            return;
        }

        currentPath = file.getAbsolutePath();

        ArrayList<FileListItem> entries = Utility.prepareFileListEntries(file, filter);
        // Unlike moving up, an existing folder that cannot be listed still becomes current and
        // shows as empty.
        ArrayList<FileListItem> fileListItem = (entries == null) ? new ArrayList<FileListItem>() : entries;

        currentPathLabel.setText(file.getAbsolutePath());
        fileListAdapter.getListItem().clear();
        fileListAdapter.getListItem().addAll(fileListItem);
        fileListAdapter.notifyDataSetChanged();
    }

    private void onItemClicked(int pos) {

        // Clicks at a position beyond the current list are ignored, e.g. after the list was
        // replaced.
        if (fileListAdapter.getListItem().size() > pos) {
            FileListItem item = fileListAdapter.getListItem().get(pos);

            if (item.isDirectory()) {
                File file = new File(item.getLocation());

                // A folder that cannot be read, or that has no parent, is not entered; the toast
                // is shown and currentPath stays.
                if (file.canRead()) {
                    File parent = file.getParentFile();

                    if (parent != null) {

                        currentPathLabel.setText(file.getAbsolutePath());

                        currentPath = file.getAbsolutePath();

                        ArrayList<FileListItem> entries = Utility.prepareFileListEntries(file, filter);
                        ArrayList<FileListItem> list = (entries == null) ? new ArrayList<FileListItem>() : entries;
                        fileListAdapter.getListItem().clear();
                        fileListAdapter.getListItem().addAll(list);
                        fileListAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(context, R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
                }
            } else {
                // A file click rebinds only that row; the folder and the list stay unchanged.
                fileListAdapter.notifyItemChanged(pos);
            }
        }
    }

    /**
     * method used to set the properties of the dialog {@link DialogProperties} to this class
     *
     * @param properties are the new set of properties that need to be set
     */
    public void setProperties(DialogProperties properties) {
        // The adapter made in onCreate keeps the properties it was given then, so call this before
        // the dialog is first shown; later calls change only the filter and select's behaviour.
        this.properties = properties;
        this.filter = new ExtensionFilter(properties);
    }

    /**
     * Sets the callback that receives the selected paths.
     *
     * @param callbacks Callback for the selected file path
     */
    public void setDialogSelectionListener(DialogSelectionListener callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void show() {
        // Without permission the dialog is not shown, so show() must be called again after
        // permission is granted.
        if (Utility.checkStorageAccessPermissions(context)) {
            super.show();
        } else {
            // On Android 6.0 and above a toast appears and permission is requested, which needs
            // the context to be an Activity for the cast. Below that version nothing happens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Toast.makeText(context, R.string.application_needs_permission, Toast.LENGTH_LONG).show();
                ((Activity) context).requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, EXTERNAL_READ_PERMISSION_GRANT);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves up one directory and only dismisses when the parent is missing or cannot be
        // listed. With an empty currentPath, back does nothing.
        if (!TextUtils.isEmpty(currentPath)) {
            File currFile = new File(currentPath);
            File parent = currFile.getParentFile();
            if (parent != null) {
                ArrayList<FileListItem> entries = Utility.prepareFileListEntries(parent, filter);

                if (entries != null) {
                    currentPathLabel.setText(parent.getAbsolutePath());
                    currentPath = parent.getAbsolutePath();
                    fileListAdapter.getListItem().clear();
                    fileListAdapter.getListItem().addAll(entries);
                    fileListAdapter.notifyDataSetChanged();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Offers the storage volumes in a spinner; OK opens the chosen volume and can store it as the
     * default start folder.
     */
    public void selectMemoryCard() {

        final List<File> memoryList = Utility.getExternalStorageList(getContext());
        final List<String> memoryCardList = new ArrayList<>();

        int checkedValue = 0;

        for (int i = 0; i < memoryList.size(); i++) {
            final File memoryFile = memoryList.get(i);
            // The spinner starts on the volume whose path equals the stored preselected path,
            // ignoring case, and otherwise on the first; with two volumes and the second
            // preselected, checkedValue becomes 1.
            if (fileExplorerPreferences.getPreselectedPath(getContext()).equalsIgnoreCase(memoryFile.getAbsolutePath())) {
                checkedValue = i;
            }
            // Each label is the storage label text plus the last path segment, so
            // "/storage/emulated/0" contributes "0".
            memoryCardList.add(getContext().getString(R.string.storage_id_label) + FilenameUtils.getName(memoryFile.getAbsolutePath()));
        }

        View view = getLayoutInflater().inflate(R.layout.dialog_select_memory_card, null);
        final Spinner spinner = view.findViewById(R.id.memory_card_spinner);
        CheckBox useAsDefaultPath = view.findViewById(R.id.use_as_default_path);

        // The checkbox starts from the stored default-path setting.
        useAsDefaultPath.setChecked(fileExplorerPreferences.useDefaultFilePath());

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, memoryCardList);

        spinner.setAdapter(arrayAdapter);
        spinner.setSelection(checkedValue);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.select_memory_card))
                .setView(view)
                .setIcon(R.drawable.ic_folder_icon)
                .setPositiveButton(getContext().getString(R.string.ok_dialog), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only a position inside the storage list is acted on.
                        if (spinner.getSelectedItemPosition() < memoryList.size()) {
                            final File selectedMemoryCard = memoryList.get(spinner.getSelectedItemPosition());
                            // The flag is saved every time but the path only when checked, so
                            // unchecking keeps the old path stored while initializeDirectory
                            // ignores it.
                            fileExplorerPreferences.setUseDefaultFilePath(useAsDefaultPath.isChecked());
                            if (useAsDefaultPath.isChecked()) {
                                fileExplorerPreferences.setPreselectedFilePath(selectedMemoryCard.getAbsolutePath());
                            }
                            openPath(selectedMemoryCard.getAbsolutePath());
                        }
                    }
                })
                .setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        builder.create().show();
    }

    @Override
    public void dismiss() {
        // Clears the static selection and the adapter's items so the next picker starts empty;
        // select's handler reads the selection before calling this.
        MarkedItemList.clearSelectionList();
        fileListAdapter.getListItem().clear();
        super.dismiss();
    }
}
