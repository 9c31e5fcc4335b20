/*
 * Writes a three-page PDF with PDFBox before each test and opens OpenPdf on it through the
 * DOCUMENT_URL extra. The tests check the page strip, the page that is shown, sharing and the
 * toolbar's home button. assertShown does most of the checking. It waits until the adapter holds
 * three pages and the chosen page has an image file, then compares that file's decoded size with
 * the page size. Finally it checks that only that row shows the selection marker. The static
 * helpers come from OpenImageTest.
 */
package velvovan.filemanagment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvovan.filemanagment.OpenImageTest.assertSize;
import static velvovan.filemanagment.OpenImageTest.idle;
import static velvovan.filemanagment.OpenImageTest.waitFor;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.velvovan.android.photocrop.model.Page;

import velvovan.filemanagment.adapters.PageAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * OpenPdf on doc.pdf, three pages of 200x300, 400x100 and 50x60 points, opened as the explorer
 * opens it. Pages render through the PdfRenderer stand-in as blank images of the page size.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenPdfTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File pdf;
    private OpenPdf activity;
    private RecyclerView list;

    @Before
    public void openPdf() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // PDFBox must be initialised before the document is created and saved.
        PDFBoxResourceLoader.init(app);
        pdf = temp.newFile("doc.pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage(new PDRectangle(200, 300)));
            document.addPage(new PDPage(new PDRectangle(400, 100)));
            document.addPage(new PDPage(new PDRectangle(50, 60)));
            document.save(pdf);
        }
        // The PDF is passed as a parcelable extra, not as intent data as OpenImage receives its
        // file.
        Intent intent = new Intent(app, OpenPdf.class).putExtra(OpenPdf.DOCUMENT_URL, Uri.fromFile(pdf));
        activity = Robolectric.buildActivity(OpenPdf.class, intent).setup().get();
        list = activity.findViewById(R.id.page_list);
    }

    @Test
    public void listsThePagesAndShowsTheChosenOneWithPreviousAndNext() throws Exception {
        assertShown(0, 200, 300);
        // Page labels start at 1, although the adapter positions start at 0.
        assertEquals("[1, 2, 3]", labels().toString());

        activity.findViewById(R.id.next).performClick();
        assertShown(1, 400, 100);
        activity.findViewById(R.id.next).performClick();
        // The second press comes from the last page, and the test then expects page index 2, so
        // next stops at the last page.
        activity.findViewById(R.id.next).performClick();
        assertShown(2, 50, 60);
        activity.findViewById(R.id.previous).performClick();
        assertShown(1, 400, 100);
        // Tapping a row in the strip shows that page.
        row(0).performClick();
        assertShown(0, 200, 300);

        // a tap while the strip is refreshed has no position yet and changes nothing
        View refreshed = row(1);
        list.getAdapter().notifyDataSetChanged();
        refreshed.performClick();
        assertShown(0, 200, 300);
    }

    @Test
    public void shareSendsThePdfAndHomeCloses() throws Exception {
        idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.share_functionality, 0));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(pdf), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The home button is an ImageButton child of the toolbar, so the children are scanned and
        // each ImageButton is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    /** Waits for the page's image, then checks it is the only page marked as shown. */
    private void assertShown(int index, int width, int height) throws Exception {
        // The adapter's list is held by reference, so the wait below sees pages as they are added.
        List<Page> pages = ((PageAdapter) list.getAdapter()).getListOfPages();
        // The size check runs before get(index), so the lambda never reads past the end while
        // pages are still loading.
        waitFor(() -> pages.size() == 3 && pages.get(index).getPageImageUri() != null);
        assertSize(new File(pages.get(index).getPageImageUri().getPath()), width, height, "image/png");
        for (int i = 0; i < 3; i++) {
            assertEquals(i == index ? View.VISIBLE : View.INVISIBLE,
                    row(i).findViewById(R.id.image_selected_background).getVisibility());
        }
    }

    private View row(int position) {
        // Each call lays the strip out again, so rows changed since the last layout get bound
        // holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 400);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            labels.add(((TextView) row(i).findViewById(R.id.page_label)).getText().toString());
        }
        return labels;
    }
}
