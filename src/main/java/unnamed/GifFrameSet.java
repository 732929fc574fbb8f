/*
 * Decodes a whole GIF stream in the constructor into full-screen ARGB bitmaps and their delays,
 * which callers then read by index. The constructor checks the signature and reads the logical
 * screen and global colour table. It then walks the blocks: a graphic control extension sets
 * delay, transparency and disposal for the next image only. Each image is LZW-decoded, placed row
 * by row (de-interlaced through rowOrder) onto one shared screen buffer, stored as a frame, and
 * then disposed. All reading goes through read(), whose EOFException inside the block loop ends
 * decoding and keeps the finished frames.
 */
package unnamed;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The frames of a gif (GIF87a or GIF89a) as a viewer sees them: each frame is a
 * bitmap of the logical screen's size, drawn over what the frames before it left.
 */
public class GifFrameSet {

    /**
     * Set once, after decoding, to the number of stored frames; it is zero when the stream held no
     * complete image.
     */
    public int frameCount;

    /**
     * These lists run in parallel: the delay at an index belongs to the frame at the same index,
     * because both are added together for each image.
     */
    private final List<Bitmap> frames = new ArrayList<Bitmap>();
    private final List<Integer> delays = new ArrayList<Integer>();

    private final InputStream in;

    /**
     * decode a gif stream
     *
     * @param stream gif data
     * @throws IOException if the data is no gif
     */
    public GifFrameSet(InputStream stream) throws IOException {
        in = new BufferedInputStream(stream);

        // The six-byte header must be exactly GIF87a or GIF89a. A shorter stream throws an
        // EOFException, which is an IOException, before this check runs.
        byte[] signature = new byte[6];
        for (int i = 0; i < signature.length; i++) {
            signature[i] = (byte) read();
        }
        String version = new String(signature, "US-ASCII");
        if (!version.equals("GIF87a") && !version.equals("GIF89a")) {
            throw new IOException("not a gif");
        }

        // logical screen descriptor
        int width = readShort();
        int height = readShort();
        int flags = read();
        read(); // background colour index: restored areas become transparent
        read(); // pixel aspect ratio
        // Bit 7 of the flags says a global table follows, and the low three bits give its size.
        // Without that table every index maps to 0, a fully transparent pixel.
        int[] globalColors = (flags & 0x80) != 0 ? readColors(flags & 7) : new int[256];

        // One ARGB buffer covers the whole logical screen and is carried across images, so each
        // frame shows what earlier ones left. It starts all transparent.
        int[] screen = new int[width * height];
        // These are graphic control values waiting for the next image. A transparent value of -1
        // matches no index, since indices run from 0 to 255.
        int delay = 0;
        int transparent = -1;
        int disposal = 0;

        try {
            // 0x3B is the trailer, 0x21 an extension and 0x2C an image descriptor; any other byte
            // stops decoding at the break below.
            for (int block = read(); block != 0x3B; block = read()) {
                if (block == 0x21) {
                    if (read() == 0xF9) {
                        // graphic control extension
                        read(); // block size
                        int control = read();
                        // Disposal is bits 2 to 4 of the packed byte. The delay is stored in
                        // hundredths of a second, so a stored 7 becomes 70 ms.
                        disposal = (control >> 2) & 7;
                        delay = readShort() * 10;
                        transparent = read();
                        // Bit 0 says whether the transparent index is valid; when the bit is
                        // clear, the index just read is discarded.
                        if ((control & 1) == 0) {
                            transparent = -1;
                        }
                    }
                    // Reads every remaining sub-block up to the terminator, so any extension,
                    // known or not, is skipped whole.
                    readBlocks(); // the rest of the extension is not used

                } else if (block == 0x2C) {
                    int left = readShort();
                    int top = readShort();
                    int w = readShort();
                    int h = readShort();
                    int imageFlags = read();
                    // A local colour table replaces the global one for this image only.
                    int[] colors = (imageFlags & 0x80) != 0 ? readColors(imageFlags & 7) : globalColors;

                    int minCodeSize = read();
                    // Decodes exactly w * h indices; if the data runs short, the rest stay index
                    // 0.
                    byte[] pixels = decodeLzw(minCodeSize, readBlocks(), w * h);

                    // For restore-to-previous, the screen is copied before this image draws, so
                    // the copy can replace the screen once the frame is stored.
                    int[] previous = disposal == 3 ? screen.clone() : null;

                    // Bit 6 marks interlace. rows[row] is the image row that the row-th decoded
                    // row belongs to.
                    int[] rows = rowOrder(h, (imageFlags & 0x40) != 0);
                    for (int row = 0; row < h; row++) {
                        int y = top + rows[row];
                        // Pixels past the right or bottom edge of the logical screen are dropped.
                        // The source index still steps by the image's own width w.
                        for (int x = left; x < left + w && y < height && x < width; x++) {
                            int index = pixels[row * w + x - left] & 0xFF;
                            if (index != transparent) {
                                screen[y * width + x] = colors[index];
                            }
                        }
                    }

                    // The frame is taken after drawing and before disposal, so disposal shows only
                    // in later frames.
                    frames.add(Bitmap.createBitmap(screen, width, height, Bitmap.Config.ARGB_8888));
                    delays.add(delay);

                    // Restore-to-background sets the image's rectangle, clipped to the screen, to
                    // 0.
                    if (disposal == 2) {
                        for (int y = top; y < top + h && y < height; y++) {
                            for (int x = left; x < left + w && x < width; x++) {
                                screen[y * width + x] = 0;
                            }
                        }
                    } else if (previous != null) {
                        screen = previous;
                    }
                    // Control values apply to a single image, so they are reset for the next one.
                    delay = 0;
                    transparent = -1;
                    disposal = 0;

                } else {
                    break;
                }
            }
        } catch (EOFException e) {
            // a cut off gif keeps the frames read so far
        }

        frameCount = frames.size();
    }

    /**
     * @param index frame index
     * @return delay of the frame in milliseconds
     */
    public int getDelay(int index) {
        return delays.get(index);
    }

    public Bitmap getFrame(int index) {
        return frames.get(index);
    }

    /**
     * The end of the stream surfaces here as an EOFException. The header and the screen descriptor
     * let it propagate; the block loop catches it.
     */
    private int read() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    private int readShort() throws IOException {
        // Reads little-endian: Java evaluates the left read first, so the bytes 0x20 0x01 give
        // 0x20 | 0x100 = 288.
        return read() | (read() << 8);
    }

    private int[] readColors(int sizeBits) throws IOException {
        int[] colors = new int[256];
        // A size field of n means 2 << n entries, so 7 gives 256. The array is always 256 long, so
        // any byte index is in range and unset entries stay 0. Left-to-right evaluation reads red,
        // then green, then blue.
        for (int i = 0; i < 2 << sizeBits; i++) {
            colors[i] = 0xFF000000 | (read() << 16) | (read() << 8) | read();
        }
        return colors;
    }

    /**
     * @return the data of the sub-blocks up to the block terminator
     */
    private byte[] readBlocks() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int size = read(); size > 0; size = read()) {
            for (int i = 0; i < size; i++) {
                data.write(read());
            }
        }
        return data.toByteArray();
    }

    /**
     * @return the screen row of each stored row
     */
    private static int[] rowOrder(int height, boolean interlaced) {
        int[] rows = new int[height];
        int row = 0;
        if (interlaced) {
            // Passes start at rows 0, 4, 2 and 1 with steps 8, 8, 4 and 2. For height 8 this gives
            // 0, 4, 2, 6, 1, 3, 5, 7.
            int[] starts = {0, 4, 2, 1};
            int[] steps = {8, 8, 4, 2};
            for (int pass = 0; pass < 4; pass++) {
                for (int y = starts[pass]; y < height; y += steps[pass]) {
                    rows[row++] = y;
                }
            }
        } else {
            for (; row < height; row++) {
                rows[row] = row;
            }
        }
        return rows;
    }

    /**
     * decode LZW image data into colour indices
     */
    private static byte[] decodeLzw(int minCodeSize, byte[] data, int pixelCount) {
        byte[] pixels = new byte[pixelCount];
        // Codes below clear are literal indices, clear resets the table, clear + 1 ends the data,
        // and new strings start at clear + 2. For example, minCodeSize 2 gives clear 4, end 5 and
        // first entry 6.
        int clear = 1 << minCodeSize;
        // The table holds at most 4096 entries, each an earlier code plus one last byte. The stack
        // holds one string reversed, with room for the longest chain plus one extra first byte.
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }

        int codeSize = minCodeSize + 1;
        int next = clear + 2;
        int old = -1;
        byte first = 0;
        int bits = 0;
        int datum = 0;
        int pos = 0;
        int count = 0;

        while (count < pixelCount) {
            // Codes are packed least-significant bit first. Bytes are added above the bits already
            // held until a whole code is available. If the data runs out, what was decoded so far
            // is returned and the rest stays 0.
            while (bits < codeSize) {
                if (pos >= data.length) {
                    return pixels;
                }
                datum |= (data[pos++] & 0xFF) << bits;
                bits += 8;
            }
            int code = datum & ((1 << codeSize) - 1);
            datum >>>= codeSize;
            bits -= codeSize;

            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == clear + 1) {
                break;
            }
            // The first code after a clear is a literal: it is output as is and no table entry is
            // added.
            if (old == -1) {
                first = suffix[code];
                pixels[count++] = first;
                old = code;
                continue;
            }

            int current = code;
            int top = 0;
            // A code not yet in the table stands for the previous string plus that string's own
            // first byte. So that byte is pushed first and the walk starts from old.
            if (code >= next) {
                stack[top++] = first;
                code = old;
            }
            // Walks the chain back to a literal, pushing last bytes along the way; the literal's
            // byte is the string's first byte.
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code];
            stack[top++] = first;

            // The new entry is the previous string plus this string's first byte, and nothing is
            // added once the table is full. The code width grows when next reaches 1 << codeSize,
            // up to 12 bits.
            if (next < 4096) {
                prefix[next] = (short) old;
                suffix[next] = first;
                next++;
                if (next == 1 << codeSize && codeSize < 12) {
                    codeSize++;
                }
            }
            old = current;

            // Pops the string in order and stops at pixelCount, so overlong data cannot run past
            // the array.
            while (top > 0 && count < pixelCount) {
                pixels[count++] = stack[--top];
            }
        }
        return pixels;
    }
}
