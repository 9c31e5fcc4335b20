/*
 * Checks ImageFileGenerationImp under Robolectric with native graphics, so bitmaps are really
 * encoded to disk and decoded back. Each test writes PNG inputs into a JUnit temporary folder
 * through image(), then runs the generator's reactive calls to the end with blockingGet or
 * blockingSubscribe. It then checks the files left on disk by name pattern, decoded size, leading
 * bytes or JPEG quantizer. Per-image results come as pairs of a 1-based position and a success
 * flag; successes() checks their order and keeps only the flags.
 */
package com.velvovan.android.photocrop.imageFileGeneration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Pair;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.velvovan.android.photocrop.models.Image;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFileGenerationImpTest {

    /**
     * The rule gives each test a fresh folder and deletes it afterwards, so one test's outputs
     * never match another test's file patterns.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test object for each method, so every test gets its own generator and
     * application context.
     */
    private final ImageFileGenerationImp generation = new ImageFileGenerationImp();

    @Test
    public void writesEachFormatAndOnePdf_theImageThatFailsIsReportedAndSkipped() throws Exception {
        // The middle image points at a file that is never written, so it is the one item expected
        // to fail, at position 2; its size field is 0.
        List<Image> images = Arrays.asList(image("a.png", 40, 20),
                new Image(null, Uri.fromFile(new File(temp.getRoot(), "gone.png")), false, null, "gone.png", 0),
                image("b.png", 30, 30));
        // Each row pairs a format name, used both as the folder name and as the expected
        // extension, with the leading bytes its file must start with, compared as ISO-8859-1
        // characters read by head().
        String[][] formats = {{"png", "\u0089PNG"}, {"jpeg", "\u00ff\u00d8\u00ff"}, {"webp", "RIFF"}};
        for (String[] format : formats) {
            File dir = new File(temp.getRoot(), format[0]);
            List<Pair<Integer, Boolean>> results = generation.saveImages(context, images, dir.getPath(),
                    format[0], true, true, 50).toList().blockingGet();

            // The failed middle image is reported as false while the images on either side still
            // succeed, so one bad input does not stop the batch.
            assertEquals(Arrays.asList(true, false, true), successes(results));
            // Two files for three inputs: the failed image leaves nothing behind in the folder.
            assertEquals(2, dir.list().length);
            // The expected name is the base name, an underscore, one to three digits and the
            // format as the extension.
            File a = only(dir, "a_\\d{1,3}\\." + format[0]);
            assertSize(a, 40, 20);
            assertEquals(format[1], head(a, format[1].length()));
            assertSize(only(dir, "b_\\d{1,3}\\." + format[0]), 30, 30);
        }
        // Quality 50 keeps the standard JPEG tables, whose first luminance quantizer is 16 (1 at 100).
        assertEquals(16, firstQuantizer(only(new File(temp.getRoot(), "jpeg"), "a_.*")));

        File pdfDir = new File(temp.getRoot(), "pdf");
        List<Pair<Integer, Boolean>> results = generation.saveImagesToOnePDF(context, images, pdfDir.getPath())
                .toList().blockingGet();

        assertEquals(Arrays.asList(true, false, true), successes(results));
        // PDFBox on Android needs its resources loaded before PDDocument.load can parse the file.
        PDFBoxResourceLoader.init(context);
        try (PDDocument pdf = PDDocument.load(only(pdfDir, "image_file_[\\d_]+\\.pdf"))) {
            // The single PDF holds one page per image that succeeded, so 2 of the 3 inputs.
            assertEquals(2, pdf.getNumberOfPages());
        }

        // A folder that cannot be made (its parent is a file) fails the write, and the item says so.
        File blocked = new File(temp.newFile("blocked"), "out");
        // Only the success flag of the one item is checked here, so the quality argument has no
        // effect on the outcome.
        assertEquals(Arrays.asList(false), successes(generation.saveImages(context, Arrays.asList(images.get(0)),
                blocked.getPath(), "png", true, true, 0).toList().blockingGet()));
    }

    // ---- rules ----

    @Test
    public void scalesByPercentOrByMaximumSize_maximumSizeWins() throws Exception {
        // With both maximums at zero only the percent applies: 25 percent of 40x20 gives 10x5.
        assertSize(generation.scaleImage(bitmap(40, 20), 25, 0, 0), 10, 5);
        // Width is limited first, then height from what is left: 40x20 -> 30x15 -> 20x10.
        assertSize(generation.scaleImage(bitmap(40, 20), 25, 30, 10), 20, 10);
        Bitmap unchanged = bitmap(40, 20);
        // At 100 percent and no maximum the very same Bitmap object comes back, not a copy.
        assertSame(unchanged, generation.scaleImage(unchanged, 100, 0, 0));
        // A decoded (immutable) image already within the maximum size comes back alive, so it can be saved.
        Bitmap within = generation.scaleImage(BitmapFactory.decodeFile(image("d.png", 40, 20).getOriginalUri().getPath()), 100, 80, 80);
        assertFalse(within.isRecycled());
        // The 80x80 maximum is larger than 40x20 on both sides, so the size stays as decoded.
        assertSize(within, 40, 20);

        File dir = new File(temp.getRoot(), "scaled");
        // At 50 percent 40x20 becomes 20x10; blockingSubscribe waits for completion before the
        // folder is read.
        generation.multipleScaleImages(context, Arrays.asList(image("a.png", 40, 20)), 50, "png",
                dir.getPath(), 0, 0, true, true).blockingSubscribe();
        assertSize(only(dir, "a_\\d{1,3}\\.png"), 20, 10);

        File percent = generation.scaleAndSaveImage(context, 50, image("c.png", 40, 20).getOriginalUri(), true,
                dir.getPath(), "c.png", "jpeg", false).blockingFirst();
        assertTrue(percent.getName().matches("image_file_\\d{4}(_\\d+){6}\\.jpeg"));
        assertSize(percent, 20, 10);
    }

    @Test
    public void namesKeepTheBaseNameWithARandomNumber_andTheTypeOrTheOriginalExtension() {
        // A given type replaces the extension, a null name falls back to image_resized, and a
        // missing type or extension falls back to png.
        assertTrue(generation.generateFileName("photo.jpg", null).matches("photo_\\d{1,3}\\.jpg"));
        assertTrue(generation.generateFileName("photo.jpg", "webp").matches("photo_\\d{1,3}\\.webp"));
        assertTrue(generation.generateFileName(null, null).matches("image_resized_\\d{1,3}\\.png"));
        assertTrue(generation.generateFileName("photo", null).matches("photo_\\d{1,3}\\.png"));
        assertEquals("png", generation.getType("photo"));
        // For a file Uri the name is the last path segment; a null Uri gives DEFAULT_FILE_NAME.
        assertEquals("a.png", generation.getFileName(context, Uri.fromFile(new File(temp.getRoot(), "a.png"))));
        assertEquals(ImageFileGenerationImp.DEFAULT_FILE_NAME, generation.getFileName(context, null));
    }

    /**
     * Writes a width by height ARGB_8888 bitmap as a quality 100 PNG and wraps its file Uri in an
     * Image whose size field is the file length.
     */
    private Image image(String name, int width, int height) throws IOException {
        File file = new File(temp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap(width, height).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Image(null, Uri.fromFile(file), false, null, name, file.length());
    }

    private static Bitmap bitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Positions must run 1, 2, 3 in order, so a missing, repeated or reordered result fails here
     * before the flags are compared.
     */
    private static List<Boolean> successes(List<Pair<Integer, Boolean>> results) {
        List<Boolean> list = new ArrayList<>();
        for (int i = 0; i < results.size(); i++) {
            assertEquals(i + 1, (int) results.get(i).first);
            list.add(results.get(i).second);
        }
        return list;
    }

    /**
     * String.matches tests the whole name, and the assertion message lists the folder so a wrong
     * or duplicate output shows what was written.
     */
    private static File only(File dir, String regex) {
        List<File> found = new ArrayList<>();
        for (File file : dir.listFiles()) {
            if (file.getName().matches(regex)) {
                found.add(file);
            }
        }
        assertEquals(Arrays.toString(dir.list()), 1, found.size());
        return found.get(0);
    }

    /**
     * inJustDecodeBounds reads only the header, filling outWidth and outHeight without allocating
     * pixels; a file that cannot be decoded leaves them at -1.
     */
    static void assertSize(File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        assertArrayEquals(new int[]{width, height}, new int[]{options.outWidth, options.outHeight});
    }

    private static void assertSize(Bitmap bitmap, int width, int height) {
        assertArrayEquals(new int[]{width, height}, new int[]{bitmap.getWidth(), bitmap.getHeight()});
    }

    /** The first value of the JPEG's first quantization table (after the DQT marker FF DB). */
    private static int firstQuantizer(File jpeg) throws IOException {
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        int i = 0;
        // Scans byte by byte for the FF DB marker pair; a file without it runs past the array and
        // throws.
        while ((bytes[i] & 0xff) != 0xff || (bytes[i + 1] & 0xff) != 0xdb) {
            i++;
        }
        // After the marker come two length bytes and one precision and table id byte, so offset 5
        // is the table's first entry.
        return bytes[i + 5] & 0xff;
    }

    private static String head(File file, int length) throws IOException {
        byte[] bytes = new byte[length];
        try (FileInputStream in = new FileInputStream(file)) {
            in.read(bytes);
        }
        // ISO-8859-1 maps each byte to the character of the same value, so the result compares
        // directly with the escaped signatures in the formats table.
        return new String(bytes, "ISO-8859-1");
    }
}
