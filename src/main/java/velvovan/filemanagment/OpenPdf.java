/*
 * Shows the PDF passed in the DOCUMENT_URL intent extra as a horizontal strip of page thumbnails
 * above one large page view. onCreate wires the views and starts createPdfPagesList, which streams
 * Page objects from ImageFileGenerationImp on an IO thread into the PageAdapter's list and shows
 * page 0 when the stream completes. The user changes page by tapping a thumbnail or with the
 * previous/next buttons. Each path updates currentItemPosition, clears the old selection flag,
 * then calls showPage, which either loads an already rendered image with Glide or asks renderImage
 * to render the page. Every subscription goes into one CompositeDisposable, which is cleared in
 * onDestroy.
 */
package velvovan.filemanagment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import velvovan.filemanagment.adapters.PageAdapter;
import velvovan.filemanagment.preferences.FileExplorerPreferences;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.velvovan.android.photocrop.imageFileGeneration.ImageFileGenerationImp;
import com.velvovan.android.photocrop.model.Page;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class OpenPdf extends AppCompatActivity {

    public static final String DOCUMENT_URL = "document_url";
    private ImageFileGenerationImp imageFileGenerationImp;
    private FileExplorerPreferences fileExplorerPreferences;
    private PageAdapter pageAdapter;
    private ImageView pageView;
    private LinearLayoutManager layoutManager;
    /**
     * Index into the adapter's page list of the page shown in pageView; the previous/next bounds
     * checks and renderImage's onNext compare against it.
     */
    private int currentItemPosition;
    /**
     * Holds the whole-list load and every per-page render, so onDestroy can dispose all of them
     * together.
     */
    private CompositeDisposable compositeSubscription;
    /**
     * Inline indicator used only while a single page renders; the whole-list load uses a
     * ProgressDialog instead.
     */
    private View progressBar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentItemPosition = 0;
        setContentView(R.layout.pdf_preview_file);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fileExplorerPreferences = FileExplorerPreferences.newInstance(this);
        imageFileGenerationImp = new ImageFileGenerationImp();
        compositeSubscription = new CompositeDisposable();
        progressBar = findViewById(R.id.render_image_progress);
        // The adapter starts empty. getListOfPages returns this same list, which
        // createPdfPagesList, the navigation methods and renderImage all read or change in place.
        pageAdapter = new PageAdapter(new ArrayList<Page>());
        pageView = findViewById(R.id.page_view);
        RecyclerView recyclerView = findViewById(R.id.page_list);
        recyclerView.setAdapter(pageAdapter);
        // Horizontal and not reversed, so scrollToPosition in the move methods scrolls the strip
        // sideways to the chosen thumbnail.
        layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        Button previous = findViewById(R.id.previous);
        Button next = findViewById(R.id.next);
        Button cancel = findViewById(R.id.cancel);
        // Without the extra no pages load and the list stays empty, so both move methods fail
        // their bounds checks and do nothing.
        Uri pdfUri = getIntent().getParcelableExtra(DOCUMENT_URL);
        if (pdfUri != null) {
            createPdfPagesList(pdfUri);
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveToPreviousPage();
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveToNextPage();
            }
        });


        pageAdapter.setOnClickImageListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is set by PageAdapter to the holder's adapter position. The range check
                // guards against a position that is stale or -1 relative to the current list.
                Integer itemPosition = (Integer) view.getTag();
                if (itemPosition >= 0 && itemPosition < pageAdapter.getListOfPages().size()) {
                    // unSelectCurrentItem finds the old page by its mIsSelected flag rather than
                    // by this field, so it still clears the previous selection after the field has
                    // changed.
                    currentItemPosition = itemPosition;
                    unSelectCurrentItem();
                    showPage(itemPosition);
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pdf_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored; this method always reports the item as handled.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.share_functionality) {
            // Shares the DOCUMENT_URL extra, the PDF being shown.
            Uri pdfUri = getIntent().getParcelableExtra(DOCUMENT_URL);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
            shareIntent.setType("*/*");
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_functionality_to)));
        } else if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return true;
    }


    /**
     * Builds a modal alert whose single OK button has an empty handler, so tapping it only
     * dismisses the dialog.
     */
    public void showError(String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errorMessage).setPositiveButton(getString(R.string.ok_message), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setIcon(R.drawable.ic_close).setTitle(getString(R.string.error_dialog));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Stops at the last index: with 5 pages at index 4, the check 4 < 4 fails and nothing changes.
     * With an empty list the bound is -1, so it never advances.
     */
    public void moveToNextPage() {
        if (currentItemPosition < (pageAdapter.getListOfPages().size() - 1)) {
            currentItemPosition = currentItemPosition + 1;
            unSelectCurrentItem();
            layoutManager.scrollToPosition(currentItemPosition);
            showPage(currentItemPosition);
        }
    }

    /**
     * At index 0 the check fails and nothing changes.
     */
    public void moveToPreviousPage() {
        if (currentItemPosition > 0) {
            currentItemPosition = currentItemPosition - 1;
            unSelectCurrentItem();
            layoutManager.scrollToPosition(currentItemPosition);
            showPage(currentItemPosition);
        }
    }

    /**
     * Clears the first page whose mIsSelected is set and refreshes only that row, then stops. It
     * relies on at most one page being flagged, and every caller in this class runs it before
     * showPage sets a new flag.
     */
    public void unSelectCurrentItem() {
        for (int i = 0; i < pageAdapter.getListOfPages().size(); i++) {
            Page page = pageAdapter.getListOfPages().get(i);
            if (page.mIsSelected) {
                page.mIsSelected = false;
                pageAdapter.notifyItemChanged(i);
                break;

            }
        }

    }

    /**
     * Pages are added to the list in onNext without notifying the adapter; notifyDataSetChanged
     * runs once in onComplete, so all thumbnails appear together when the stream ends.
     */
    public void createPdfPagesList(Uri pdfUri) {
        pageAdapter.getListOfPages().clear();
        final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.loading_pages), getString(R.string.please_wait_text), true);

        // Not cancelable, so the user cannot dismiss it while pages load; doFinally closes it.
        progress.setCancelable(false);
        float scale = 1;

        // getPageList runs on the IO scheduler and its results arrive on the main thread, so
        // onNext can safely touch the adapter list. The renderPdfFile preference is passed through
        // unchanged.
        compositeSubscription.add(imageFileGenerationImp.getPageList(this, fileExplorerPreferences.renderPdfFile(), pdfUri, scale).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        progress.show();
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        // Runs on completion, error and dispose, so the dialog is never left open
                        // after a failed render or a destroyed screen.
                        progress.dismiss();
                    }
                })
                .subscribeWith(new DisposableObserver<Page>() {
                    @Override
                    public void onNext(Page page) {
                        pageAdapter.getListOfPages().add(page);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // After an error Rx does not call onComplete, so the adapter is not
                        // notified and no page is shown; doFinally still closes the dialog.
                        showError(getString(R.string.error_render_pdf_files));
                    }

                    @Override
                    public void onComplete() {
                        progress.dismiss();
                        pageAdapter.notifyDataSetChanged();
                        // Reset to 0 to match showPage(0) below. With an empty list the method
                        // returns after the toast and leaves nothing selected.
                        currentItemPosition = 0;
                        Toast.makeText(OpenPdf.this, R.string.done_label, Toast.LENGTH_LONG).show();
                        if (!(pageAdapter.getListOfPages().size() > 0)) {
                            return;
                        }
                        showPage(0);
                    }
                }));
    }

    /**
     * Indices at or past the list size are ignored. The page is flagged as selected first, so when
     * the row is refreshed, or later when renderImage delivers, its thumbnail shows the selection
     * background.
     */
    public void showPage(int pageIndex) {
        if (pageIndex < pageAdapter.getListOfPages().size()) {
            Page page = pageAdapter.getListOfPages().get(pageIndex);
            page.mIsSelected = true;
            if (page.getPageImageUri() != null) {
                Uri imageUri = page.getPageImageUri();
                // The row is refreshed only in this branch; for an unrendered page, the refresh
                // comes from renderImage's onNext.
                pageAdapter.notifyItemChanged(pageIndex);
                RequestOptions requestOptions = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
                Glide.with(this).load(imageUri).apply(requestOptions).into(pageView);
            } else {
                // The document URI is read from the intent again each time; if it is absent, the
                // page stays flagged as selected but never renders.
                Uri pdfUri = getIntent().getParcelableExtra(DOCUMENT_URL);
                if (pdfUri != null) {
                    renderImage(pdfUri, pageIndex);
                }
            }

        }
    }

    /**
     * pageNumber is the list position, used both as the page number for renderPage and as the
     * index into the adapter list, so the two must match.
     */
    public void renderImage(Uri pdfUri, final int pageNumber) {
        compositeSubscription.add(imageFileGenerationImp.renderPage(this, pdfUri, pageNumber).
                subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable unused) throws Exception {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                })
                .doOnTerminate(new Action() {
                    @Override
                    public void run() throws Exception {
                        progressBar.setVisibility(View.GONE);
                    }
                })
                .subscribeWith(new DisposableObserver<Uri>() {
                    @Override
                    public void onNext(Uri image) {
                        // Storing the URI on the page makes a later showPage for it take the Glide
                        // branch instead of rendering again.
                        pageAdapter.getListOfPages().get(pageNumber).setPageImageUri(image);
                        pageAdapter.notifyItemChanged(pageNumber);
                        // A render that finishes after another page was chosen only fills its
                        // thumbnail.
                        if (pageNumber == currentItemPosition) {
                            Glide.with(OpenPdf.this).load(image).into(pageView);
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        showError(getString(R.string.error_render_pdf_files));
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes pending loads and renders so their callbacks no longer reach this activity's
        // views; disposing the list load also triggers doFinally, which closes its dialog.
        compositeSubscription.clear();
    }

}
