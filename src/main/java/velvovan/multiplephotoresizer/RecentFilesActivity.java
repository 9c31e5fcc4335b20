/*
 * Shows the images stored through ImageDao as a list or a grid, lets the user select or delete
 * them, and returns the selected ones to the calling activity. onCreate creates the preferences,
 * both layout managers and the disposable container, then calls setupViews, which depends on all
 * of them. setupViews connects the toolbar, the adapter's click listeners and an Rx subscription
 * that loads images on an io thread and fills the adapter on the main thread. The adapter's image
 * list is the shared state: the click handlers, deletePhoto, clearCache and addSelectedImages all
 * read it or change it in place, then notify the adapter.
 */
package velvovan.multiplephotoresizer;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import velvovan.multiplephotoresizer.DatabaseUtil.ImageDao;
import velvovan.multiplephotoresizer.adapters.RecentFilesAdapter;

import com.velvovan.android.photocrop.models.Image;
import com.velvovan.android.photocrop.preferences.ImagePreferences;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecentFilesActivity extends AbstractActivity {

    /**
     * Hidden while loading, and made visible when the load returns no images or fails.
     */
    private View emptyPlaceholder;
    private RecentFilesAdapter recentFilesAdapter;
    /**
     * Both layout managers are built once in onCreate, and setupViews and setGridOrListView swap
     * them on recyclerView.
     */
    private GridLayoutManager gridLayoutManager;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Two separate preference instances: this one picks and toggles the layout manager, and
     * imageOptionPreferences only supplies the adapter's starting grid flag.
     */
    private ImagePreferences imagePreferences;
    private ImagePreferences imageOptionPreferences;

    /**
     * Holds the image-load subscription so onDestroy can dispose it.
     */
    private CompositeDisposable compositeSubscription;

    public static final int NUMBER_OF_RECENT_FILES = 100;
    /**
     * onImagesSelected stores the selected list in a Bundle under RESULT and stores that Bundle in
     * the result intent under BUNDLE_NAME, so a caller reads the two keys in that order.
     */
    public static final String BUNDLE_NAME = "recent_files";
    public static final String TAG = "RecentFilesActivity";
    public static final String RESULT = "result";
    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recent_files);
        imagePreferences = ImagePreferences.newInstance(this);
        imageOptionPreferences = ImagePreferences.newInstance(this);
        compositeSubscription = new CompositeDisposable();

        linearLayoutManager = new LinearLayoutManager(this);
        // The column count comes from an integer resource, so it can differ by device
        // configuration.
        int spanSize = getResources().getInteger(R.integer.files_column_span_size);
        gridLayoutManager = new GridLayoutManager(this, spanSize);

        setupViews();
    }

    public void setupViews() {
        emptyPlaceholder = findViewById(R.id.no_files_container);
        // Kept hidden until the load result is known, so the empty message does not flash while
        // loading.
        emptyPlaceholder.setVisibility(View.GONE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        toolbar.setSubtitleTextColor(Color.WHITE);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left);
            actionBar.setTitle(getString(R.string.recent_photos));
        }

        recyclerView = findViewById(R.id.shared_files);
        if (imagePreferences.getGridLayoutRecentFiles()) {
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            recyclerView.setLayoutManager(linearLayoutManager);
        }
        ArrayList<Image> listOfImages = new ArrayList<>();
        // The adapter starts with an empty list, and onNext later fills that same list in place
        // through getListOfImages.
        recentFilesAdapter = new RecentFilesAdapter(listOfImages,
                imageOptionPreferences.getGridLayoutRecentFiles());
        recyclerView.setAdapter(recentFilesAdapter);
        recentFilesAdapter.setOnMoreClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Each row's more button opens a popup whose only handled action is delete; any
                // other item returns false so it is not consumed.
                PopupMenu popupMenu = new PopupMenu(RecentFilesActivity.this, view);
                Menu menu = popupMenu.getMenu();
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.recent_file_more_actions, menu);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.action_delete) {
                            // The item view's tag carries the image's original URI; position is
                            // looked up again at click time because deletions shift indices.
                            String originalUri = (String) view.getTag();
                            int position = getPositionByItemOriginalUrl(recentFilesAdapter,
                                    originalUri);
                            // -1 means the tagged URI no longer matches any listed image, so the
                            // menu item is consumed with no action.
                            if (position != -1) {
                                Image image = recentFilesAdapter.getListOfImages().get(position);
                                deletePhoto(image);
                            }
                            return true;
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        });
        // Tapping a row flips its selected flag. The row is found through the URI tag, as for
        // delete, and only that row is redrawn.
        recentFilesAdapter.setOnFileClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String originalUri = (String) view.getTag();
                int position = getPositionByItemOriginalUrl(recentFilesAdapter, originalUri);
                if (position != -1) {
                    Image image = recentFilesAdapter.getListOfImages().get(position);
                    image.setIsSelected(!image.isSelected());
                    recentFilesAdapter.notifyItemChanged(position);
                }
            }
        });
        final ImageDao imageDao = getImageDao();
        // Loading runs on Schedulers.io and the result is delivered on the main thread, so views
        // are only changed from the UI thread.
        Disposable subscribe = imageDao.getImages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<List<Image>>() {
                    @Override
                    public void onNext(List<Image> listOfImages) {
                        // Sorts newest first.
                        Collections.sort(listOfImages, newestFirstComparator);
                        // Only fill the list while it is still empty
                        if (RecentFilesActivity.this.recentFilesAdapter.getListOfImages().size()
                                == 0) {
                            // The placeholder follows the size of the loaded list: an empty result
                            // shows it, and any images hide it.
                            if (emptyPlaceholder != null) {
                                if (listOfImages.size() == 0) {
                                    emptyPlaceholder.setVisibility(View.VISIBLE);
                                } else {
                                    emptyPlaceholder.setVisibility(View.GONE);
                                }
                            }
                            recentFilesAdapter.getListOfImages().clear();
                            recentFilesAdapter.getListOfImages().addAll(listOfImages);
                            recentFilesAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Nothing could be loaded, so the empty placeholder shows.
                        emptyPlaceholder.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        // Registering the subscription lets onDestroy dispose it, so a late result cannot reach
        // views after the activity is gone.
        compositeSubscription.add(subscribe);
        invalidateOptionsMenu();
    }

    /**
     * Finds the row by id rather than trusting an index, removes it from the list with an animated
     * notify, then deletes the stored record. For example, with [A, B, C], deleting B removes
     * index 1 and C moves to index 1. An image with a null id, or one no longer listed, is left
     * untouched.
     */
    public void deletePhoto(Image image) {
        final ImageDao imageDao = getImageDao();
        int position = getPositionByItemId(image);
        if (image.getId() != null && position != -1) {
            recentFilesAdapter.getListOfImages().remove(position);
            recentFilesAdapter.notifyItemRemoved(position);
            imageDao.deleteImage(image.getId());
        }
    }

    /**
     * Linear search comparing ids with equals; entries with a null id never match, and -1 means no
     * match.
     */
    public int getPositionByItemId(Image image) {
        List<Image> list = recentFilesAdapter.getListOfImages();
        for (int i = 0; i < list.size(); i++) {
            Image next = list.get(i);
            if (next.getId() != null && next.getId().equals(image.getId())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first stops items from being added twice when invalidateOptionsMenu rebuilds
        // the menu.
        menu.clear();
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_recent_items, menu);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        onBackStackChanged();
    }

    @Override
    public void homeButtonPressed() {
        // When there is more than one back-stack entry, one entry is popped; otherwise the
        // activity closes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStackImmediate();
            onBackStackChanged();
        } else {
            finish();
        }
    }

    public void onImagesSelected(ArrayList<Image> images) {
        Intent returnIntent = new Intent();
        Bundle args = new Bundle();
        args.putParcelableArrayList(RESULT, images);
        returnIntent.putExtra(BUNDLE_NAME, args);
        // Result code 123 is what the caller sees on this path; the images travel in the nested
        // Bundle described at BUNDLE_NAME.
        setResult(123, returnIntent);
        finish();
    }

    /**
     * With nothing selected, a warning dialog appears and the activity stays open. Otherwise the
     * selected images are collected in list order and returned through onImagesSelected.
     */
    public void addSelectedImages() {
        if (!containsSelectedImages()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.select_files_warning)
                    .setPositiveButton(getString(R.string.ok_dialog),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(R.drawable.ic_photo_library)
                    .setTitle(getString(R.string.selected_files));
            builder.create().show();
        } else {
            ArrayList<Image> selectedImages = new ArrayList<>();
            for (Image image : recentFilesAdapter.getListOfImages()) {
                if (image.isSelected()) {
                    selectedImages.add(image);
                }
            }
            onImagesSelected(selectedImages);
        }
    }

    /**
     * Returns true at the first selected image, and false for an empty list.
     */
    public boolean containsSelectedImages() {
        for (Image image : recentFilesAdapter.getListOfImages()) {
            if (image.isSelected()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, handled or not, returns true.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.clear_cache) {
            clearCache();
        } else if (item.getItemId() == R.id.action_add_image) {
            addSelectedImages();
        } else if (item.getItemId() == R.id.show_grid_layout) {
            setGridOrListView();
        }
        return true;
    }

    /**
     * Flips the stored flag and then applies the new value: for example, a stored true becomes
     * false and the linear manager is set. The adapter gets the new type and fully rebinds,
     * because its row layout depends on it.
     */
    public void setGridOrListView() {
        imagePreferences.setGridListViewRecentFiles(!imagePreferences.getGridLayoutRecentFiles());
        if (imagePreferences.getGridLayoutRecentFiles()) {
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            recyclerView.setLayoutManager(linearLayoutManager);
            // Scroll listeners are removed only when switching to the list layout.
            recyclerView.clearOnScrollListeners();
        }
        recentFilesAdapter.setGridType(imagePreferences.getGridLayoutRecentFiles());
        recentFilesAdapter.notifyDataSetChanged();
    }

    /**
     * Deletes every stored image through the DAO and empties the visible list; the placeholder
     * visibility is not changed here.
     */
    public void clearCache() {
        final ImageDao imageDao = getImageDao();
        imageDao.deleteImages();
        recentFilesAdapter.getListOfImages().clear();
        recentFilesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes the tracked subscriptions so their callbacks no longer run against this
        // activity's views.
        compositeSubscription.clear();
    }

    /**
     * Orders by createdAt, newest first: an image created at 20 sorts before one created at 10,
     * because 20.compareTo(10) is positive. If either date is null the pair counts as equal.
     */
    Comparator<Image> newestFirstComparator = new Comparator<Image>() {
        @Override
        public int compare(final Image firstImage, final Image secondImage) {
            if (firstImage.getCreatedAt() != null && secondImage.getCreatedAt() != null) {
                return secondImage.getCreatedAt().compareTo(firstImage.getCreatedAt());
            } else {
                return 0;
            }
        }
    };
}
