/*
 * Robolectric tests of GifView loading from bytes, a file path and a raw resource, and of
 * GifFrameSet's decoding against fixture gifs. Loading runs on GifLoaderThread, so each view test
 * calls finishLoading before it checks drawn pixels.
 */
package jp.jalterix.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.LayoutInflater;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.jalterix.sp.example.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.GifFrameSet;
import unnamed.GifLoaderThread;

/**
 * GifView as an app uses it, and the decoding rules its frames rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class GifViewTest {

    /**
     * These are opaque ARGB colours used by the fixture gifs. ANIMATION is the order in which
     * anim.gif cycles through its frames.
     */
    private static final int RED = 0xFFDC2828;
    private static final int GREEN = 0xFF28AA50;
    private static final int BLUE = 0xFF285AC8;
    private static final int YELLOW = 0xFFF0D228;
    private static final int WHITE = 0xFFFFFFFF;
    private static final List<Integer> ANIMATION = Arrays.asList(RED, GREEN, BLUE);

    private final Context context = RuntimeEnvironment.getApplication();

    /** waits for the loader threads, then runs what they handed to the UI thread */
    static void finishLoading() throws InterruptedException {
        // Joins every live GifLoaderThread, waiting up to 10 seconds for each, so decoding is
        // done. Idling the main looper then runs the finishLoading runnables they posted.
        // JalteRixTest calls this too.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof GifLoaderThread) {
                thread.join(10000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap draw(GifView view) {
        // A new ARGB bitmap starts all 0, so any pixel the view leaves untouched reads as 0.
        Bitmap bitmap = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * True only when every pixel is 0, that is, fully transparent.
     */
    private static boolean blank(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void bytesShowLoadingThenTheFramesInTurn() throws Exception {
        GifView view = new GifView(context);
        view.setGif(Files.readAllBytes(Paths.get("src/test/res/raw/anim.gif")));
        // Even before the loader finishes, the view draws something.
        assertTrue("Loading ...", !blank(draw(view)));

        finishLoading();
        List<Integer> shown = new ArrayList<Integer>();
        // Samples the top-left pixel every 5 ms, up to 500 times, recording only changes, until
        // five colours are seen.
        for (int i = 0; i < 500 && shown.size() < 5; i++) {
            int colour = draw(view).getPixel(0, 0);
            if (shown.isEmpty() || shown.get(shown.size() - 1) != colour) {
                shown.add(colour);
            }
            Thread.sleep(5);
        }
        // The animation may be caught at any frame, so the expected order starts from the first
        // colour seen. For example, if it is GREEN (index 1), the five must be GREEN, BLUE, RED,
        // GREEN, BLUE.
        int first = ANIMATION.indexOf(shown.get(0));
        for (int i = 0; i < 5; i++) {
            assertEquals(ANIMATION.get((first + i) % 3), shown.get(i));
        }
    }

    @Test
    public void pathShowsTheFile() throws Exception {
        GifView view = new GifView(context);
        view.setGif(Files.readAllBytes(Paths.get("src/test/res/raw/still.gif")));
        finishLoading();
        // Loading a second gif replaces the first; the width 4 is the new image's frame width.
        view.setGif("src/test/res/raw/anim.gif");
        finishLoading();
        assertTrue(ANIMATION.contains(draw(view).getPixel(3, 3)));
        assertEquals(4, GifView.getImageWidth(view));
    }

    @Test
    public void rawResourceInLayoutShowsTheGif() throws Exception {
        GifView view = (GifView) LayoutInflater.from(context).inflate(R.layout.gif, null);
        view.setGif("src/test/res/raw/still.gif");
        finishLoading();
        view.setGif(R.raw.anim);
        finishLoading();
        assertTrue(ANIMATION.contains(draw(view).getPixel(3, 3)));
    }

    @Test
    public void oneFrameShowsAsAStill() throws Exception {
        GifView view = new GifView(context);
        view.setGif(Files.readAllBytes(Paths.get("src/test/res/raw/still.gif")));
        finishLoading();
        assertEquals(YELLOW, draw(view).getPixel(3, 3));
        assertEquals(0, draw(view).getPixel(4, 4));
    }

    @Test
    public void noFileOrNoGifEndsLoadingWithNothingDrawn() throws Exception {
        GifView missing = new GifView(context);
        missing.setGif("src/test/res/raw/missing.gif");
        GifView notGif = new GifView(context);
        // These bytes fail the signature check: the loader thread catches the IOException and
        // still ends loading.
        notGif.setGif("GIF? no, plain text".getBytes());
        finishLoading();

        assertTrue(blank(draw(missing)));
        assertTrue(blank(draw(notGif)));
    }

    @Test
    public void framesFollowTheDecodingRules() throws Exception {
        GifFrameSet frames = new GifFrameSet(new FileInputStream("src/test/res/raw/rules.gif"));
        assertEquals(4, frames.frameCount);
        // Delays are stored in hundredths of a second and returned in milliseconds, so 7 becomes
        // 70 and 10 becomes 100.
        assertEquals(70, frames.getDelay(0));
        assertEquals(100, frames.getDelay(1));

        // interlaced rows land in place: row y has colour y % 4
        int[] rowColours = {RED, GREEN, BLUE, WHITE};
        for (int y = 0; y < 8; y++) {
            assertEquals(rowColours[y % 4], frames.getFrame(0).getPixel(0, y));
        }
        // a transparent pixel keeps what the frame before left; the local colour table wins over the global one
        Bitmap second = frames.getFrame(1);
        assertEquals(GREEN, second.getPixel(1, 1));
        assertEquals(YELLOW, second.getPixel(2, 1));
        assertEquals(YELLOW, second.getPixel(1, 2));
        assertEquals(BLUE, second.getPixel(2, 2));
        // restore to background clears the image's area
        Bitmap third = frames.getFrame(2);
        assertEquals(0, third.getPixel(1, 1));
        assertEquals(0, third.getPixel(2, 2));
        assertEquals(BLUE, third.getPixel(3, 7));
        assertEquals(RED, third.getPixel(0, 0));
        // restore to previous brings back what was there before the image
        Bitmap fourth = frames.getFrame(3);
        assertEquals(WHITE, fourth.getPixel(3, 7));
        assertEquals(WHITE, fourth.getPixel(0, 0));
        // The third frame keeps a non-white pixel after the fourth was built, so stored frames do
        // not change with later drawing on the shared screen.
        assertNotEquals(WHITE, third.getPixel(0, 0));
    }
}
