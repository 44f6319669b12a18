// Stand-in for pl.droidsonroids.gif.GifInfoHandle (android-gif-drawable decodes in native code for
// Android ABIs only); not the library's code. A plain Java GIF decoder: the file is read into memory,
// frames are indexed at open and decoded with LZW on demand, compositing them with their disposal modes.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GifInfoHandle {

    private static final class FrameInfo {
        int x, y, w, h;
        boolean interlaced;
        int[] colorTable;
        int transparentIndex = -1;
        int disposal;
        int delay;
        int dataStart;
    }

    private final byte[] mData;
    private int mWidth;
    private int mHeight;
    private int[] mGlobalTable;
    private final List<FrameInfo> mFrames = new ArrayList<>();

    // Composited canvas after mCurrentFrame, and the state to restore for "restore to previous".
    private int[] mCanvas;
    private int[] mPrevious;
    private int mCurrentFrame = -1;

    private GifInfoHandle(byte[] data) throws IOException {
        mData = data;
        parse();
    }

    /**
     * Opens a GIF file and indexes its frames.
     *
     * @param justDecodeMetaData kept for the caller's signature; frames are decoded only on seek.
     */
    public static GifInfoHandle openFile(String filePath, boolean justDecodeMetaData) throws IOException {
        // Bad input gives a plain IOException here ("Not a GIF file", "GIF has no frames",
        // "Truncated GIF"), where the library throws its GifIOException subclass carrying a
        // GifError code, so callers catching only GifIOException miss these.
        InputStream in = new FileInputStream(filePath);
        try {
            byte[] buf = new byte[8192];
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new GifInfoHandle(out.toByteArray());
        } finally {
            in.close();
        }
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getImageCount() {
        return mFrames.size();
    }

    /** Sum of the frame delays in milliseconds. */
    public int getDuration() {
        int sum = 0;
        for (FrameInfo f : mFrames) {
            sum += f.delay;
        }
        return sum;
    }

    /** Draws frame index, composited over the frames before it, into buffer (width x height). */
    public void seekToFrame(int index, Bitmap buffer) {
        if (mFrames.isEmpty()) {
            return;
        }
        index = Math.max(0, Math.min(index, mFrames.size() - 1));
        if (mCanvas == null || index <= mCurrentFrame) {
            mCanvas = new int[mWidth * mHeight];
            mCurrentFrame = -1;
        }
        while (mCurrentFrame < index) {
            // The disposal of the frame shown so far applies before the next is drawn.
            if (mCurrentFrame >= 0) {
                FrameInfo last = mFrames.get(mCurrentFrame);
                if (last.disposal == 2) {
                    fillRect(last, 0);
                } else if (last.disposal == 3 && mPrevious != null) {
                    System.arraycopy(mPrevious, 0, mCanvas, 0, mCanvas.length);
                }
            }
            mCurrentFrame++;
            FrameInfo frame = mFrames.get(mCurrentFrame);
            mPrevious = frame.disposal == 3 ? mCanvas.clone() : null;
            drawFrame(frame);
        }
        buffer.setPixels(mCanvas, 0, mWidth, 0, 0,
                Math.min(mWidth, buffer.getWidth()), Math.min(mHeight, buffer.getHeight()));
    }

    public void recycle() {
        mCanvas = null;
        mPrevious = null;
        mFrames.clear();
    }

    // ---- parsing ----

    private int u8(int pos) throws IOException {
        if (pos >= mData.length) {
            throw new IOException("Truncated GIF");
        }
        return mData[pos] & 0xff;
    }

    private int u16(int pos) throws IOException {
        return u8(pos) | (u8(pos + 1) << 8);
    }

    private int[] readTable(int pos, int size) throws IOException {
        int[] table = new int[256];
        for (int i = 0; i < size; i++) {
            int p = pos + i * 3;
            table[i] = 0xff000000 | (u8(p) << 16) | (u8(p + 1) << 8) | u8(p + 2);
        }
        return table;
    }

    private int skipSubBlocks(int pos) throws IOException {
        int len;
        while ((len = u8(pos)) != 0) {
            pos += len + 1;
        }
        return pos + 1;
    }

    private void parse() throws IOException {
        if (mData.length < 13 || mData[0] != 'G' || mData[1] != 'I' || mData[2] != 'F') {
            throw new IOException("Not a GIF file");
        }
        mWidth = u16(6);
        mHeight = u16(8);
        int flags = u8(10);
        int pos = 13;
        if ((flags & 0x80) != 0) {
            int size = 2 << (flags & 7);
            mGlobalTable = readTable(pos, size);
            pos += size * 3;
        }
        int transparent = -1, disposal = 0, delay = 0;
        while (pos < mData.length) {
            int block = u8(pos);
            if (block == 0x3B) {
                break;
            } else if (block == 0x21) {
                int label = u8(pos + 1);
                if (label == 0xF9 && u8(pos + 2) >= 4) {
                    int packed = u8(pos + 3);
                    disposal = (packed >> 2) & 7;
                    delay = u16(pos + 4);
                    transparent = (packed & 1) != 0 ? u8(pos + 6) : -1;
                }
                pos = skipSubBlocks(pos + 2);
            } else if (block == 0x2C) {
                FrameInfo f = new FrameInfo();
                f.x = u16(pos + 1);
                f.y = u16(pos + 3);
                f.w = u16(pos + 5);
                f.h = u16(pos + 7);
                int packed = u8(pos + 9);
                f.interlaced = (packed & 0x40) != 0;
                pos += 10;
                if ((packed & 0x80) != 0) {
                    int size = 2 << (packed & 7);
                    f.colorTable = readTable(pos, size);
                    pos += size * 3;
                } else {
                    f.colorTable = mGlobalTable;
                }
                f.transparentIndex = transparent;
                f.disposal = disposal;
                // Delays under 20 ms are shown as 100 ms, as browsers do.
                f.delay = delay < 2 ? 100 : delay * 10;
                f.dataStart = pos;
                pos = skipSubBlocks(pos + 1);
                if (f.colorTable != null) {
                    mFrames.add(f);
                }
                transparent = -1;
                disposal = 0;
                delay = 0;
            } else {
                // Unknown block: stop with the frames found so far.
                break;
            }
        }
        if (mFrames.isEmpty()) {
            throw new IOException("GIF has no frames");
        }
    }

    // ---- decoding ----

    private void fillRect(FrameInfo f, int color) {
        for (int row = f.y; row < Math.min(f.y + f.h, mHeight); row++) {
            int start = row * mWidth + f.x;
            int end = row * mWidth + Math.min(f.x + f.w, mWidth);
            if (start < end) {
                Arrays.fill(mCanvas, start, end, color);
            }
        }
    }

    private void drawFrame(FrameInfo f) {
        byte[] indices = decodeLzw(f);
        int[] table = f.colorTable;
        int pass = 0, step = f.interlaced ? 8 : 1, row = 0;
        for (int i = 0; i < f.h; i++) {
            int line = i;
            if (f.interlaced) {
                while (row >= f.h && pass < 3) {
                    pass++;
                    switch (pass) {
                        case 1: row = 4; step = 8; break;
                        case 2: row = 2; step = 4; break;
                        default: row = 1; step = 2; break;
                    }
                }
                line = row;
                row += step;
            }
            int y = f.y + line;
            if (y >= mHeight) {
                continue;
            }
            int src = i * f.w;
            for (int x = 0; x < f.w; x++) {
                int px = f.x + x;
                if (px >= mWidth) {
                    break;
                }
                int index = indices[src + x] & 0xff;
                if (index != f.transparentIndex) {
                    mCanvas[y * mWidth + px] = table[index];
                }
            }
        }
    }

    /** Decodes the frame's LZW data into w*h colour indices; missing pixels stay 0. */
    private byte[] decodeLzw(FrameInfo f) {
        int npix = f.w * f.h;
        byte[] out = new byte[npix];
        int pos = f.dataStart;
        int minCodeSize = mData[pos++] & 0xff;
        if (minCodeSize < 1 || minCodeSize > 11) {
            return out;
        }
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        int available = clear + 2;
        int codeSize = minCodeSize + 1;
        int codeMask = (1 << codeSize) - 1;
        int oldCode = -1;
        int first = 0;
        for (int c = 0; c < clear; c++) {
            suffix[c] = (byte) c;
        }
        int bits = 0, datum = 0, blockLeft = 0, written = 0;
        while (written < npix) {
            // Refill the bit buffer from the data sub-blocks.
            while (bits < codeSize) {
                if (blockLeft == 0) {
                    if (pos >= mData.length) {
                        return out;
                    }
                    blockLeft = mData[pos++] & 0xff;
                    if (blockLeft == 0) {
                        return out;
                    }
                }
                if (pos >= mData.length) {
                    return out;
                }
                datum |= (mData[pos++] & 0xff) << bits;
                bits += 8;
                blockLeft--;
            }
            int code = datum & codeMask;
            datum >>>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                codeMask = (1 << codeSize) - 1;
                available = clear + 2;
                oldCode = -1;
                continue;
            }
            if (code == end) {
                break;
            }
            if (oldCode == -1) {
                if (code >= clear) {
                    break;
                }
                out[written++] = suffix[code];
                oldCode = code;
                first = code;
                continue;
            }
            int inCode = code;
            int top = 0;
            if (code >= available) {
                if (code > available) {
                    break;
                }
                stack[top++] = (byte) first;
                code = oldCode;
            }
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[top++] = (byte) first;
            if (available < 4096) {
                prefix[available] = (short) oldCode;
                suffix[available] = (byte) first;
                available++;
                if ((available & codeMask) == 0 && available < 4096) {
                    codeSize++;
                    codeMask = (1 << codeSize) - 1;
                }
            }
            oldCode = inCode;
            while (top > 0 && written < npix) {
                out[written++] = stack[--top];
            }
        }
        return out;
    }
}
