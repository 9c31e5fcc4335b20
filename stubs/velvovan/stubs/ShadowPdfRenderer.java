/*
 * Stand-in for android.graphics.pdf.PdfRenderer under Robolectric, whose real renderer does not
 * run there: a Robolectric shadow (registered in src/test/resources/robolectric.properties) that
 * reads the page count and page sizes (media box, in points) with pdfbox-android and renders
 * nothing, so a page comes out as the caller's bitmap as it was (the app fills it white first).
 */
package velvovan.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject
    private PdfRenderer renderer;
    private ParcelFileDescriptor input;
    private int[][] sizes;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        try (PDDocument document = PDDocument.load(new FileInputStream(input.getFileDescriptor()))) {
            sizes = new int[document.getNumberOfPages()][];
            for (int i = 0; i < sizes.length; i++) {
                PDRectangle box = document.getPage(i).getMediaBox();
                sizes[i] = new int[]{Math.round(box.getWidth()), Math.round(box.getHeight())};
            }
        }
    }

    @Implementation
    protected int getPageCount() {
        return sizes.length;
    }

    /** Builds a real Page (its constructor is shadowed below) and fills in its index and size. */
    @Implementation
    protected PdfRenderer.Page openPage(int index) throws ReflectiveOperationException {
        // PdfRenderer throws IllegalStateException while a page is open and
        // IllegalArgumentException for a bad index. This shadow opens any number of pages, and a
        // bad index throws ArrayIndexOutOfBoundsException.
        Constructor<PdfRenderer.Page> constructor =
                PdfRenderer.Page.class.getDeclaredConstructor(PdfRenderer.class, int.class);
        constructor.setAccessible(true);
        PdfRenderer.Page page = constructor.newInstance(renderer, index);
        set(page, "mIndex", index);
        set(page, "mWidth", sizes[index][0]);
        set(page, "mHeight", sizes[index][1]);
        return page;
    }

    private static void set(PdfRenderer.Page page, String name, int value) throws ReflectiveOperationException {
        Field field = PdfRenderer.Page.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(page, value);
    }

    @Implementation
    protected void close() throws IOException {
        input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
