/*
 * Shows the entries of one folder in a RecyclerView and lets the user open them, or select them
 * and resize, convert, rename, delete, move, inspect or share them. onCreate picks the starting
 * folder from the arguments or the primary storage root. onViewCreated builds the extension
 * filter, the adapter, both layout managers and the button handlers, then loads the folder. Every
 * reload lists the folder through Utility.prepareFileListEntries, sorts it with the comparator
 * chosen in preferences unless the default order is set, and replaces the adapter's list in place.
 * The visibility of fileEditMenu serves as the selection-mode flag: while it is visible, taps
 * toggle selection; while it is hidden, taps open entries. Folder navigation, resizing and
 * conversion are passed to the host activity through OnPathSelectedListener.
 */
package velvovan.filemanagment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import velvovan.filemanagment.adapters.FileAdapter;
import velvovan.filemanagment.controller.DialogSelectionListener;
import velvovan.filemanagment.dialog.MoreInfoDialog;
import velvovan.filemanagment.model.DialogConfigs;
import velvovan.filemanagment.model.DialogProperties;
import velvovan.filemanagment.model.FileListItem;
import velvovan.filemanagment.preferences.FileExplorerPreferences;
import velvovan.filemanagment.utils.ExtensionFilter;
import org.apache.commons.io.FilenameUtils;
import velvovan.filemanagment.utils.Utility;
import velvovan.filemanagment.view.FilePickerDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class OpenedPathFragment extends Fragment implements FileAdapter.ViewHolder.ClickListener {
    /**
     * Argument key that holds the starting folder path, written by newIntent and read in onCreate.
     */
    private static final String SET_FILE_URI = "set_file_uri";
    /**
     * Key under which onSaveInstanceState stores the folder currently shown.
     */
    private static final String FILE_CURRENT_URI = "file_explorer_current_uri";
    /**
     * Extra key that carries the file name to the image viewer started by openFile.
     */
    public static final String FILE_TITLE = "title";
    public static final int SELECTED_IMAGE_CODE = 451;
    /**
     * Request code passed to startActivityForResult when an image is opened in OpenImage.
     */
    public static final int REFRESH_FILES = 926;
    /**
     * Built in onViewCreated, so it is null before then; onRefresh relies on that null to do
     * nothing before the view exists.
     */
    private ExtensionFilter extensionFilter;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private FileAdapter fileAdapter;
    private RecyclerView recyclerView;
    private FileExplorerPreferences fileExplorerPreferences;
    /**
     * Bar of actions for selected items; its visibility decides whether onItemClicked opens an
     * entry or toggles its selection.
     */
    private View fileEditMenu;
    private View noFilesContainer;
    /**
     * Folder being listed; it is set in onCreate and afterwards only by openPath, which stores the
     * absolute form.
     */
    private String currentPath;
    /**
     * Pauses Glide image requests while the list scrolls and resumes them once it is idle.
     */
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * getFileArrangeComparator chooses one of these six comparators from the arrange preference.
     */
    Comparator<FileListItem> ascDateComparator = new Comparator<FileListItem>() {
        @Override
        public int compare(FileListItem file1, FileListItem file2) {
            // Entries compare as equal when either time is 0, so items without a timestamp keep no
            // defined place. This comparator puts earlier times first, for example 1000 before 2000.
            if (file1.getTime() != 0 && file2.getTime() != 0) {
                return new Date(file1.getTime()).compareTo(new Date(file2.getTime()));
            }
            return 0;
        }
    };
    Comparator<FileListItem> descDateComparator = new Comparator<FileListItem>() {
        @Override
        public int compare(FileListItem file1, FileListItem file2) {
            // Same zero-time rule as above, but later times come first.
            if (file1.getTime() != 0 && file2.getTime() != 0) {
                return new Date(file2.getTime()).compareTo(new Date(file1.getTime()));
            }
            return 0;
        }
    };
    /**
     * Uses String.compareTo, so the order is case-sensitive by character code: "B.png" sorts
     * before "a.png". Entries with a null name compare as equal to anything.
     */
    Comparator<FileListItem> ascNameComparator = new Comparator<FileListItem>() {
        @Override
        public int compare(FileListItem file1, FileListItem file2) {
            if (file1.getFilename() != null && file2.getFilename() != null) {
                return file1.getFilename().compareTo(file2.getFilename());
            }
            return 0;
        }
    };
    Comparator<FileListItem> descNameComparator = new Comparator<FileListItem>() {
        @Override
        public int compare(FileListItem file1, FileListItem file2) {
            if (file1.getFilename() != null && file2.getFilename() != null) {
                return file2.getFilename().compareTo(file1.getFilename());
            }
            return 0;
        }
    };
    /**
     * Sizes are read from disk through File.length on every comparison, so a missing file counts
     * as length 0. For example, 10 bytes sorts before 20 bytes (returns -1).
     */
    Comparator<FileListItem> ascFileSizeComparator = new Comparator<FileListItem>() {
        @Override
        public int compare(FileListItem file1, FileListItem file2) {
            if (file1.getLocation() != null && file2.getLocation() != null) {
                File fileOne = new File(file1.getLocation());
                File fileTwo = new File(file2.getLocation());
                if (fileOne.length() == fileTwo.length()) {
                    return 0;
                } else if (fileOne.length() < fileTwo.length()) {
                    return  -1;
                } else {
                    return  1;
                }
            }
            return 0;
        }
    };
    /**
     * Mirror of the ascending size order: 20 bytes sorts before 10 bytes. Null locations compare
     * as equal.
     */
    Comparator<FileListItem> descFileSizeComparator = new Comparator<FileListItem>() {
        @Override
        public int compare(FileListItem file1, FileListItem file2) {
            if (file1.getLocation() != null && file2.getLocation() != null) {
                File fileOne = new File(file1.getLocation());
                File fileTwo = new File(file2.getLocation());
                if (fileOne.length() == fileTwo.length()) {
                    return 0;
                } else if (fileTwo.length() < fileOne.length()) {
                    return -1;
                } else {
                    return  1;
                }
            }
            return 0;
        }
    };

    private OnPathSelectedListener onPathSelectedCallback;

    /**
     * Returns a fragment, not an Intent, with the starting folder stored under SET_FILE_URI;
     * onCreate later reads that path as given.
     */
    public static OpenedPathFragment newIntent(String filePath) {
        OpenedPathFragment openedPathFragment = new OpenedPathFragment();
        Bundle bundle = new Bundle();
        bundle.putString(SET_FILE_URI, filePath);
        openedPathFragment.setArguments(bundle);
        return openedPathFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the folder shown at this moment, which may differ from the starting argument after
        // openPath.
        outState.putString(FILE_CURRENT_URI, currentPath);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the argument, the fragment starts at the absolute path of the primary storage
        // root.
        if (getArguments() != null && getArguments().containsKey(SET_FILE_URI)) {
            currentPath = getArguments().getString(SET_FILE_URI);
        } else {
            currentPath = Utility.getPrimaryMemoryRootPath(getContext()).getAbsoluteFile().getAbsolutePath();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Preferences must exist before onViewCreated, which reads them for the filter, the layout
        // and the extensions.
        fileExplorerPreferences = FileExplorerPreferences.newInstance(getContext());
        return inflater.inflate(R.layout.fragment_file_explorer, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fileEditMenu = view.findViewById(R.id.file_edit_menu);
        noFilesContainer = view.findViewById(R.id.empty_file_list);
        // These properties only configure the ExtensionFilter here. Extensions are limited to the
        // listed image and pdf types only when the showFileImages preference is on.
        DialogProperties dialogProperties = new DialogProperties();
        dialogProperties.selection_mode = DialogConfigs.SINGLE_MODE;
        if (fileExplorerPreferences.showFileImages()) {
            dialogProperties.extensions = new String[]{"png", "jpeg", "webp", "jpg", "pdf"};
        }
        dialogProperties.root = Utility.getPrimaryMemoryRootPath(getContext()).getAbsoluteFile();
        extensionFilter = new ExtensionFilter(dialogProperties);
        extensionFilter.setShowAllFiles(fileExplorerPreferences.showAllFilesValue());
        extensionFilter.setShowHiddenFolders(fileExplorerPreferences.showHiddenFiles());
        linearLayoutManager = new LinearLayoutManager(getContext());
        // The grid column count comes from an integer resource, so it can vary with the device
        // configuration.
        int gridColumnSpanSize = getResources().getInteger(R.integer.file_explorer_column_span_size);
        gridLayoutManager = new GridLayoutManager(getContext(), gridColumnSpanSize);
        recyclerView = view.findViewById(R.id.folders_list);
        final RequestManager requestManager = Glide.with(getContext());
        // The adapter starts with an empty list; initializeDirectory fills that same list object
        // at the end of this method.
        fileAdapter = new FileAdapter(new ArrayList<FileListItem>(), getContext(), fileExplorerPreferences, requestManager);
        fileAdapter.setClickListener(this);
        if (fileExplorerPreferences.getGridLayout()) {
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            recyclerView.setLayoutManager(linearLayoutManager);
        }
        fileAdapter.setOnItemClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked position is read from the view's tag under R.id.fname and unboxed,
                // so the adapter must have stored an Integer there.
                onItemClicked((int) v.getTag(R.id.fname));
            }
        });
        recyclerView.setAdapter(fileAdapter);
        // Shortens the change animation to 50 ms for item updates such as selection toggles.
        recyclerView.getItemAnimator().setChangeDuration(50);
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    requestManager.resumeRequests();
                } else {
                    requestManager.pauseRequests();
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        // Each action reads the adapter's selection when clicked, not when the listener was set.
        view.findViewById(R.id.resize_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resizeSelectedFiles(fileAdapter.getSelectedItems());
            }
        });
        view.findViewById(R.id.convert_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                convertSelectedFiles(fileAdapter.getSelectedItems());
            }
        });
        view.findViewById(R.id.close_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFileEditMenu();
            }
        });
        view.findViewById(R.id.more_operations).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new popup is built on every click, anchored to the tapped view; any menu item
                // not handled below returns false.
                PopupMenu popupMenu = new PopupMenu(getContext(), view);
                popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.rename_action) {
                            renameSelectedFiles(fileAdapter.getSelectedItems());
                            return true;
                        } else if (item.getItemId() == R.id.delete_action) {
                            removeSelectedFiles(fileAdapter.getSelectedItems());
                            return true;
                        } else if (item.getItemId() == R.id.move_action) {
                            moveFiles(fileAdapter.getSelectedItems());
                            return true;
                        } else if (item.getItemId() == R.id.more_info) {
                            moreInfo(fileAdapter.getSelectedItems());
                            return true;
                        } else if (item.getItemId() == R.id.select_all_files) {
                            selectAllFiles();
                            return true;
                        } else if (item.getItemId() == R.id.share_functionality) {
                            shareAllFiles();
                            return true;
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        });
        // The list is loaded first, then the edit bar is hidden and the selection cleared, so the
        // screen opens in browse mode.
        initializeDirectory();
        hideFileEditMenu();
    }

    /**
     * Shares every listed entry, not only the selected ones, as file URIs in one
     * ACTION_SEND_MULTIPLE chooser.
     */
    public void shareAllFiles() {
        ArrayList<Uri> fileIntentUris = new ArrayList<Uri>();
        for (FileListItem fileListItem : fileAdapter.getListItem()) {
            fileIntentUris.add(Uri.fromFile(new File(fileListItem.getLocation())));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("*/*");
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileIntentUris);
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_functionality_to)));
    }

    /**
     * Marks each index and then refreshes the list once; unlike selectAll, it leaves the edit
     * bar's visibility as it is.
     */
    public void selectAllFiles() {
        for (int i = 0; i < fileAdapter.getListItem().size(); i++) {
            fileAdapter.setItemSelected(i);
        }
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps only selected entries whose extension Utility.isImageFile accepts. For example, a
     * selection of a.jpg and b.txt sends one Uri; a selection with no images sends nothing.
     */
    public void resizeSelectedFiles(List<Integer> selectedItems) {
        List<Uri> intentFiles = new ArrayList<>();
        for (Integer item: selectedItems) {
            FileListItem fileListItem = fileAdapter.getListItem().get(item);
            if (Utility.isImageFile(FilenameUtils.getExtension(fileListItem.getFilename()))) {
                intentFiles.add(Uri.fromFile(new File(fileListItem.getLocation())));
            }
        }
        if (intentFiles.size() > 0) {
            onPathSelectedCallback.onFileResizedSelected(intentFiles);
        }
    }

    /**
     * Same image filter as resizeSelectedFiles, but the result goes to onFileConvertSelected.
     */
    public void convertSelectedFiles(List<Integer> selectedItems) {
        List<Uri> intentFiles = new ArrayList<>();
        for (Integer item: selectedItems) {
            FileListItem fileListItem = fileAdapter.getListItem().get(item);
            if (Utility.isImageFile(FilenameUtils.getExtension(fileListItem.getFilename()))) {
                intentFiles.add(Uri.fromFile(new File(fileListItem.getLocation())));
            }
        }
        if (intentFiles.size() > 0) {
            onPathSelectedCallback.onFileConvertSelected(intentFiles);
        }
    }

    /**
     * Unlike resize and convert, this applies no type filter; every selected entry is passed to
     * MoreInfoDialog.
     */
    public void moreInfo(List<Integer> selectedItems) {
        ArrayList<Uri> intentFiles = new ArrayList<>();
        for (Integer item: selectedItems) {
            FileListItem fileListItem = fileAdapter.getListItem().get(item);
            intentFiles.add(Uri.fromFile(new File(fileListItem.getLocation())));
        }
        MoreInfoDialog.onNewIntent(intentFiles).show(getFragmentManager(), MoreInfoDialog.TAG);
    }

    /**
     * Opens a single-selection folder picker rooted at primary storage. The callback moves each
     * selected entry into the first folder picked. The indices in selectedItems are resolved
     * against the adapter's list when the callback runs.
     */
    public void moveFiles(final List<Integer> selectedItems) {
        final DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type= DialogConfigs.DIR_SELECT;
        properties.root = Utility.getPrimaryMemoryRootPath(getContext()).getAbsoluteFile();
        FilePickerDialog dialog = new FilePickerDialog(getContext(), properties, false);
        dialog.show();
        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(List<String> files) {
                List<Uri> pickedFolders = new ArrayList<Uri>();
                for (String path : files) {
                    pickedFolders.add(Uri.fromFile(new File(path)));
                }
                // An empty pick moves nothing, and the edit bar stays as it is.
                if (pickedFolders.size() > 0) {
                    String destinationFolder = pickedFolders.get(0).getPath();
                    // The `&=` still evaluates moveFile for every item, so one failed move does
                    // not stop the others; it only suppresses the success toast.
                    boolean success = true;
                    for (Integer item: selectedItems) {
                        FileListItem fileListItem = fileAdapter.getListItem().get(item);
                        File file = new File(fileListItem.getLocation());
                        success &= moveFile(destinationFolder, file);
                    }
                    if (success) {
                        Toast.makeText(getContext(), R.string.file_were_moved_label, Toast.LENGTH_SHORT).show();
                    }
                    // Reloads the folder without clearing first, then leaves selection mode.
                    onRefresh(false);
                    hideFileEditMenu();
                }
            }
        });
    }

    public void initializeDirectory() {
        // Without storage permission, nothing is loaded and the list stays as it was. Unlike
        // openPath, this method neither checks that the folder exists nor rewrites currentPath.
        if (Utility.checkStorageAccessPermissions(getContext())) {
            File file = new File(currentPath);
            List<FileListItem> files = Utility.prepareFileListEntries(file, extensionFilter);
            // A null listing is treated as empty, so the empty-folder view is shown.
            if (files == null) {
                files = new ArrayList<>();
            }
            // Sorting happens only when the default arrange status is off; otherwise the order
            // from prepareFileListEntries is kept.
            if (!fileExplorerPreferences.getDefaultFileArrangeStatus()) {
                Collections.sort(files, getFileArrangeComparator());
            }
            // The adapter's own list is cleared and refilled in place, so the adapter sees the new
            // entries after notifyDataSetChanged.
            fileAdapter.getListItem().clear();
            fileAdapter.getListItem().addAll(files);
            fileAdapter.notifyDataSetChanged();
            setEmptyScreenVisible(fileAdapter.getListItem().isEmpty());
        }
    }

    /**
     * Applies the current show-all and hidden-folder preferences to the filter before reloading,
     * so changes made in settings take effect. Before onViewCreated it does nothing.
     */
    public void onRefresh() {
        if (extensionFilter != null) {
            extensionFilter.setShowAllFiles(fileExplorerPreferences.showAllFilesValue());
            extensionFilter.setShowHiddenFolders(fileExplorerPreferences.showHiddenFiles());
            openPath(currentPath);
        }
    }

    /**
     * With clearList true, the adapter's list is emptied before the reload; notification is left
     * to openPath when the open succeeds.
     */
    public void onRefresh(boolean clearList) {
        if (fileAdapter != null) {
            if (clearList) {
                fileAdapter.getListItem().clear();
            }
            onRefresh();
        }
    }

    /**
     * Selects every entry and shows the edit bar, which switches taps into selection mode.
     */
    public void selectAll() {
        selectAllFiles();
        fileEditMenu.setVisibility(View.VISIBLE);
    }

    /**
     * A long press always enters selection mode and toggles the entry; if that leaves nothing
     * selected, the bar is hidden again. Returning true consumes the event.
     */
    @Override
    public boolean onItemLongClicked(int pos) {
        fileEditMenu.setVisibility(View.VISIBLE);
        fileAdapter.toggleSelection(pos);
        if (fileAdapter.getSelectedItemCount() == 0) {
            hideFileEditMenu();
        }
        return true;
    }

    /**
     * Used for taps in selection mode; it calls the adapter's non-notifying toggle and leaves
     * selection mode when the count drops to zero.
     */
    private void toggleSelection(int pos) {
        fileAdapter.toggleSelectionWithoutNotify(pos);
        if (fileAdapter.getSelectedItemCount() == 0) {
            hideFileEditMenu();
        }
    }

    public void setEmptyScreenVisible(boolean isVisible) {
        noFilesContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing until onViewCreated has found the bar. Hiding the bar and clearing the
     * selection happen together, so the mode and the selection stay in step.
     */
    public void hideFileEditMenu() {
        if (fileEditMenu != null) {
            fileEditMenu.setVisibility(View.GONE);
            fileAdapter.clearSelection();
        }
    }

    /**
     * Opens any existing path, including a file. A path that is empty or missing only shows a
     * toast.
     */
    public void openPath(String path) {
        File file = new File(path);
        // currentPath changes only when the path exists, so a failed open leaves the current folder
        // in place.
        if (!TextUtils.isEmpty(path) && file.exists()) {
            currentPath = file.getAbsolutePath();
            // Same steps as initializeDirectory: a null listing becomes empty, and sorting follows
            // the arrange preferences.
            List<FileListItem> files = Utility.prepareFileListEntries(file, extensionFilter);
            if (files == null) {
                files = new ArrayList<>();
            }
            if (!fileExplorerPreferences.getDefaultFileArrangeStatus()) {
                Collections.sort(files, getFileArrangeComparator());
            }
            fileAdapter.getListItem().clear();
            fileAdapter.getListItem().addAll(files);
            fileAdapter.notifyDataSetChanged();
            setEmptyScreenVisible(fileAdapter.getListItem().isEmpty());
        } else {
            Toast.makeText(getContext(), R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for confirmation first; only the positive button deletes. Directories are removed with
     * their contents through FileUtils.deleteDirectory, and plain files through File.delete.
     */
    public void removeSelectedFiles(final List<Integer> selectedItems) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.delete_file))
                .setMessage(getString(R.string.delete_file_message))
                .setIcon(R.drawable.ic_delete_forever)
                .setPositiveButton(getString(R.string.delete_file_action), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean success = true;
                        boolean allDeleted = true;
                        for (Integer item: selectedItems) {
                            FileListItem fileListItem = fileAdapter.getListItem().get(item);
                            File file = new File(fileListItem.getLocation());
                            if (file.isDirectory()) {
                                // success is set to false before the try, so an IOException from
                                // deleteDirectory leaves this entry counted as failed.
                                success = false;
                                try {
                                    FileUtils.deleteDirectory(file);
                                    success = true;
                                } catch (IOException exception) {
                                }
                            } else {
                                success = file.delete();
                            }
                            // allDeleted is the AND of every entry's result; a single failure
                            // shows the error toast, but the remaining entries are still
                            // processed.
                            allDeleted &= success;
                        }
                        if (allDeleted) {
                            Toast.makeText(getContext(), R.string.file_deleted,
                                    Toast.LENGTH_LONG).show();

                        } else {
                            Toast.makeText(getContext(), R.string.error_delete,
                                    Toast.LENGTH_LONG).show();
                        }
                        dialog.dismiss();
                        fileAdapter.clearSelection();
                        // The list is reloaded after the selection is cleared, so stale indices
                        // are not reused.
                        onRefresh();
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Asks for a new name, pre-filled with the first selected entry's name and the cursor at the
     * end, then passes it to overwriteWarning.
     */
    public void renameSelectedFiles(final List<Integer> selectedItems) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.file_rename, null);
        final EditText editText = rootView.findViewById(R.id.file_name);
        if (selectedItems.size() > 0) {
            editText.setText(fileAdapter.getListItem().get(selectedItems.get(0)).getFilename());
            editText.setSelection(editText.getText().length());
        }
        // The watcher is added after the pre-fill, so an error appears only after the user edits
        // the field to empty.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    editText.setError(getString(R.string.file_title_error));
                } else {
                    editText.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        builder.setView(rootView)
                .setPositiveButton(getString(R.string.rename_file_action), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null error means the last edit left text in the field; otherwise the
                        // dialog shows a toast instead of renaming.
                        if (editText.getError() == null) {
                            overwriteWarning(selectedItems, editText.getText().toString());
                            dialog.dismiss();
                        } else {
                            Toast.makeText(getContext(), R.string.file_title_error, Toast.LENGTH_LONG).show();
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * In browse mode a tap opens the entry and then clears any selection; in selection mode it
     * toggles the entry. The size check ignores positions beyond the list.
     */
    public void onItemClicked(int pos) {
        if (fileEditMenu.getVisibility() != View.VISIBLE) {
            if (fileAdapter.getListItem().size() > pos) {
                FileListItem fileEntry = fileAdapter.getListItem().get(pos);
                if (fileEntry.isDirectory()) {
                    File directory = new File(fileEntry.getLocation());
                    if (directory.canRead()) {
                        // A readable folder with no parent, that is a filesystem root, is refused.
                        // Navigation is left to the host through onPathSelected; this fragment
                        // does not change currentPath here.
                        if (directory.getParentFile() != null) {
                            onPathSelectedCallback.onPathSelected(directory.getAbsolutePath());
                        } else {
                            Toast.makeText(getContext(), R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getContext(), R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    openFile(FilenameUtils.getName(fileEntry.getLocation()), new File(fileEntry.getLocation()));
                }
            }
            hideFileEditMenu();
        } else {
            toggleSelection(pos);
        }
    }

    /**
     * Chooses the handler from the extension. Image types open OpenImage for a result under
     * REFRESH_FILES, with the title as an extra. "pdf" in any case, for example "scan.PDF", goes
     * to openPdfFile. Anything else goes to a share chooser.
     */
    public void openFile(String title, File file) {
        String fileExt = FilenameUtils.getExtension(file.getAbsoluteFile().toString());
        if (Utility.isImageFile(fileExt)) {
            Intent intent = new Intent(getContext(), OpenImage.class);
            intent.setData(Uri.fromFile(file));
            Bundle bundle = new Bundle();
            bundle.putString(FILE_TITLE, title);
            intent.putExtras(bundle);
            startActivityForResult(intent, REFRESH_FILES);
        } else if (fileExt.equalsIgnoreCase("pdf")) {
            openPdfFile(file);
        } else {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            shareIntent.setType("*/*");
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_functionality_to)));
        }
    }

    private void openPdfFile(File pdfFile) {
        // On API levels below 21, nothing happens and no message is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(getContext(), OpenPdf.class);
            intent.putExtra(OpenPdf.DOCUMENT_URL, Uri.fromFile(pdfFile));
            startActivity(intent);
        }
    }

    /**
     * One selected entry gets the title as given. Several get numbered titles in selection order:
     * with "trip.jpg" and three files they become trip_1.jpg, trip_2.jpg and trip_3.jpg; with
     * "trip" they become trip_1, trip_2 and trip_3.
     */
    private void renameFiles(List<Integer> selectedFiles, String title, boolean overWriteExist) {
        boolean success = true;
        if (selectedFiles.size() == 1) {
            FileListItem fileListItem = fileAdapter.getListItem().get(selectedFiles.get(0));
            success = renameFileTo(fileListItem, title, overWriteExist);
        } else {
            for (int i = 0; i < selectedFiles.size(); i++) {
                Integer item = selectedFiles.get(i);
                FileListItem fileListItem = fileAdapter.getListItem().get(item);
                // The `&=` still calls renameFileTo for every entry, so a failure does not stop
                // the rest.
                success &= renameFileTo(fileListItem, FilenameUtils.removeExtension(title) + "_" + String.valueOf(i + 1) +
                        (TextUtils.isEmpty(FilenameUtils.getExtension(title)) ? "" : "." + FilenameUtils.getExtension(title)), overWriteExist);
            }
        }
        if (success) {
            Toast.makeText(getContext(), R.string.done_label, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), R.string.error_rename, Toast.LENGTH_LONG).show();
        }
        // Selection is cleared before the reload, because the old indices no longer match the new
        // listing.
        fileAdapter.clearSelection();
        onRefresh();
    }

    /**
     * Checks first whether any target name already exists. If one does, a dialog names it, and
     * overwriting is chosen only when radio_rename_file is checked. Otherwise the rename runs
     * directly with the flag true. Cancel renames nothing.
     */
    public void overwriteWarning(final List<Integer> selectedItems, final String fileTitle) {
        Pair<Boolean, String> pair = alreadyExistFiles(selectedItems, fileTitle);
        if (pair.first) {
            String newName = pair.second;
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            View rootView = getActivity().getLayoutInflater().inflate(R.layout.rename_file_warning, null);
            TextView renamedFileLabel = rootView.findViewById(R.id.file_rename_label);
            renamedFileLabel.setText(getString(R.string.the_name_already_exist, newName));
            final RadioGroup radioGroup = rootView.findViewById(R.id.file_rename_options);
            builder.setView(rootView)
                    .setPositiveButton(getString(R.string.ok_dialog), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int selectedId = radioGroup.getCheckedRadioButtonId();
                            boolean overWriteExist = selectedId == R.id.radio_rename_file;
                            renameFiles(selectedItems, fileTitle, overWriteExist);
                        }
                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        } else {
            renameFiles(selectedItems, fileTitle, true);
        }
    }

    /**
     * Builds the same names renameFiles will use, applies keepExtension, and checks each in the
     * entry's own folder, stopping at the first that exists. For example, "photo" for /a/b.jpg
     * checks /a/photo.jpg. The returned name is the one that exists, or the last one checked.
     */
    public Pair<Boolean, String> alreadyExistFiles(List<Integer> selectedFiles, String fileTitle) {
        boolean fileExist = false;
        String candidateName = fileTitle;
        if (selectedFiles.size() == 1) {
            FileListItem fileListItem = fileAdapter.getListItem().get(selectedFiles.get(0));
            // For a single file the title is checked with the extension that renameFileTo may
            // add.
            candidateName = Utility.keepExtension(new File(fileListItem.getLocation()), candidateName);
            fileExist = new File(getRenamedPath(fileListItem, candidateName)).exists();
        } else {
            for (int i = 0; i < selectedFiles.size(); i++) {
                Integer item = selectedFiles.get(i);
                FileListItem fileListItem = fileAdapter.getListItem().get(item);
                candidateName = FilenameUtils.removeExtension(fileTitle) + "_" + String.valueOf(i + 1) +
                        (TextUtils.isEmpty(FilenameUtils.getExtension(fileTitle)) ? "" : "." + FilenameUtils.getExtension(fileTitle));
                candidateName = Utility.keepExtension(new File(fileListItem.getLocation()), candidateName);
                fileExist = new File(getRenamedPath(fileListItem, candidateName)).exists();
                if (fileExist) {
                    break;
                }
            }
        }
        return Pair.create(fileExist, candidateName);
    }

    /**
     * The parent folder is the absolute path cut at the last separator. For example,
     * "/sdcard/Pics/b.jpg" with "c.jpg" gives "/sdcard/Pics/c.jpg".
     */
    public String getRenamedPath(FileListItem fileListItem, String fileTitle) {
        String absolutePath = new File(fileListItem.getLocation()).getAbsolutePath();
        String parentFolder = absolutePath.substring(0, absolutePath.lastIndexOf(File.separator));
        return parentFolder + File.separator + fileTitle;
    }

    public boolean moveFile(String destinationFolder, File file) {
        String fileTitle = file.getName();
        File destination = new File(destinationFolder + File.separator + fileTitle);
        // File.renameTo does not copy, so a move to a different filesystem returns false. A file
        // of the same name in the folder is kept, and the move fails.
        return !destination.exists() && file.renameTo(destination);
    }

    /**
     * When overWriteExist is false, nothing is renamed and true is returned; otherwise the result
     * of File.renameTo is returned.
     */
    public boolean renameFileTo(FileListItem fileListItem, String fileTitle, boolean overWriteExist) {
        File file = new File(fileListItem.getLocation());
        // A title without an extension keeps the old file's extension, if it has one. For example,
        // "photo" on "/a/b.jpg" becomes "photo.jpg".
        String newName = Utility.keepExtension(file, fileTitle);
        return !overWriteExist || file.renameTo(new File(getRenamedPath(fileListItem, newName)));
    }

    /**
     * Flips the stored preference first and reads it back to choose the layout manager. Without a
     * view, only the preference changes.
     */
    public void setGridOrListView() {
        fileExplorerPreferences.setGridListView(!fileExplorerPreferences.getGridLayout());
        if (recyclerView != null) {
            if (fileExplorerPreferences.getGridLayout()) {
                recyclerView.setLayoutManager(gridLayoutManager);
                // The list view clears the scroll listener, so the grid takes it back, once.
                recyclerView.removeOnScrollListener(scrollListener);
                recyclerView.addOnScrollListener(scrollListener);
            } else {
                recyclerView.setLayoutManager(linearLayoutManager);
                // Removing every scroll listener means Glide requests are not paused while
                // scrolling in list mode.
                recyclerView.clearOnScrollListeners();
            }
            fileAdapter.setGridType(fileExplorerPreferences.getGridLayout());
            fileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The host activity is expected to implement OnPathSelectedListener. If it does not, the cast
     * failure is swallowed and the field stays null, so folder taps, resize and convert need such
     * a host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            onPathSelectedCallback = (OnPathSelectedListener) context;
        } catch (ClassCastException e) {}
    }

    // Arrange values: 0 asc date, 1 desc date, 2 asc name, 3 desc name, 4 asc size, 5 desc size
    Comparator<FileListItem> getFileArrangeComparator() {
        // Any value other than 0 to 5, for example 7, falls back to ascending date.
        Comparator<FileListItem> comparator = ascDateComparator;
        switch (fileExplorerPreferences.getFileArrangeValue()) {
            case 0:
                comparator = ascDateComparator;
                break;
            case 1:
                comparator = descDateComparator;
                break;
            case 2:
                comparator = ascNameComparator;
                break;
            case 3:
                comparator = descNameComparator;
                break;
            case 4:
                comparator = ascFileSizeComparator;
                break;
            case 5:
                comparator = descFileSizeComparator;
                break;
        }
        return comparator;
    }

    /**
     * Callbacks to the host: onPathSelected receives the absolute path of a tapped readable
     * folder, and the other two receive file URIs of the selected image entries.
     */
    interface OnPathSelectedListener {
        void onPathSelected(String path);
        void onFileResizedSelected(List<Uri> imageUris);
        void onFileConvertSelected(List<Uri> imageUris);
    }

}
