package unnamed;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

import jp.jalterix.sp.GifView;

/**
 * Loads the gif of a GifView off the UI thread, hands the frames to the view
 * and ends its loading on the UI thread.
 */
public class GifLoaderThread extends Thread {

    private final GifView view;

    public GifLoaderThread(GifView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // A null stream skips decoding, but loading is still finished below.
        InputStream in = GifView.openStream(view);
        if (in != null) {
            try {
                GifFrameSet frames = new GifFrameSet(in);
                if (frames.frameCount > 0) {
                    Bitmap first = frames.getFrame(0);
                    // One frame is handed over as a still; more frames go over as the whole set.
                    if (frames.frameCount == 1) {
                        GifView.setStaticImage(view, first);
                    } else {
                        GifView.setFrames(view, frames);
                    }
                    // Every frame has the logical screen's size, so the first one gives it.
                    GifView.setImageWidth(view, first.getWidth());
                    GifView.setImageHeight(view, first.getHeight());
                }
            } catch (IOException e) {
                // no gif: nothing is drawn
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        // Posted to the view's handler so it runs on the UI thread, also when nothing was decoded.
        GifView.getHandler(view).post(new Runnable() {
            @Override
            public void run() {
                GifView.finishLoading(view);
                view.invalidate();
            }
        });
    }
}
