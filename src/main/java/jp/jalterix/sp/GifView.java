/*
 * Shows a GIF in a custom view, either as one static bitmap or as a sequence of timed frames. A
 * setGif overload stores one source (bytes, file path or raw resource id) and starts a
 * GifLoaderThread on this view. The static accessors let other code set frames or a static image,
 * read the size, open the source stream, reach the handler and clear the loading flag. Until the
 * flag is cleared, onDraw shows a loading text. After that it draws the static image or the
 * current frame, and keeps redrawing.
 */
package jp.jalterix.sp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import unnamed.GifFrameSet;
import unnamed.GifLoaderThread;

public class GifView extends View {

    /**
     * While true, onDraw only draws the loading text and ignores any frames or static image
     * already set.
     */
    private boolean loading = false;

    private GifFrameSet frames;
    private Bitmap staticImage;
    private int imageWidth;
    private int imageHeight;
    private int frameIndex;
    private long lastFrameTime;

    private byte[] gifData;
    private String filePath;
    private int rawResId;

    private Handler handler = new Handler();

    /**
     * These static accessors give code outside this view write access to its image state and read
     * access to its size, handler and source stream.
     */
    public static void setFrames(GifView view, GifFrameSet frames) {
        view.frames = frames;
    }

    public static void setStaticImage(GifView view, Bitmap staticImage) {
        view.staticImage = staticImage;
    }

    public static void setImageWidth(GifView view, int imageWidth) {
        view.imageWidth = imageWidth;
    }

    public static int getImageWidth(GifView view) {
        return view.imageWidth;
    }

    public static void setImageHeight(GifView view, int imageHeight) {
        view.imageHeight = imageHeight;
    }

    public static int getImageHeight(GifView view) {
        return view.imageHeight;
    }

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public static void finishLoading(GifView view) {
        view.loading = false;
    }

    public static Handler getHandler(GifView view) {
        return view.handler;
    }

    public static InputStream openStream(GifView view) {
        return view.openGifStream();
    }

    /**
     * open the gif source that was set last: byte array, file path or raw resource
     *
     * @return input stream of the gif, or null if no source is available
     */
    private InputStream openGifStream() {
        // The sources are checked in a fixed order: bytes first, then the file path, then a raw id
        // above zero. setGif(String) clears the bytes so that the path wins, and setGif(int)
        // clears both.
        if (gifData != null) {
            return new ByteArrayInputStream(gifData);
        }
        if (filePath != null) {
            try {
                return new FileInputStream(filePath);
            } catch (FileNotFoundException e) {
                // missing file yields no stream
            }
        } else if (rawResId > 0) {
            return getContext().getResources().openRawResource(rawResId);
        }
        return null;
    }

    /**
     * load gif image from a byte array
     *
     * @param gifData gif data as byte array
     */
    public void setGif(byte[] gifData) {
        this.gifData = gifData;
        startLoading();
    }

    /**
     * load gif image from specified path
     *
     * @param filePath file path including name
     */
    public void setGif(String filePath) {
        this.gifData = null;
        this.filePath = filePath;
        startLoading();
    }

    /**
     * load a gif image from resources
     *
     * @param rawResId resource id
     */
    public void setGif(int rawResId) {
        this.gifData = null;
        this.filePath = null;
        this.rawResId = rawResId;
        startLoading();
    }

    /**
     * start loading gif
     */
    private void startLoading() {
        // The old image is dropped before the loader starts, so the frames or bitmap of a previous
        // GIF are never drawn during the new load.
        frames = null;
        staticImage = null;
        loading = true;
        lastFrameTime = System.currentTimeMillis();
        frameIndex = 0;

        new GifLoaderThread(this).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Calling invalidate from onDraw makes the view redraw again and again until finishLoading
        // clears the flag.
        if (loading) {
            Paint p = new Paint();
            p.setColor(Color.rgb(180, 150, 150));
            canvas.drawText("Loading ...", 20, 30, p);
            invalidate();

        } else if (staticImage != null) {
            canvas.drawBitmap(staticImage, 0, 0, null);

        } else if (frames != null) {
            long now = System.currentTimeMillis();
            // lastFrameTime moves forward by the delay rather than to now, so timing keeps its
            // pace. For example, with a start of 1000, a delay of 100 and now at 1150, the frame
            // advances and the start becomes 1100. Each draw advances at most one frame, and the
            // index wraps to 0 at frameCount.
            if (lastFrameTime + frames.getDelay(frameIndex) < now) {
                lastFrameTime += frames.getDelay(frameIndex);
                frameIndex++;
                if (frameIndex >= frames.frameCount) frameIndex = 0;
            }

            Bitmap bitmap = frames.getFrame(frameIndex);
            // A frame that getFrame returns as null is skipped for this draw, but invalidate still
            // schedules the next one.
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, 0, 0, null);
            }
            invalidate();
        }
    }
}
