/*
 * Holds a packed sprite sheet read whole from a stream and turns single frames into Images on
 * demand by building a PNG byte array for each. The first byte is the frame count, followed by one
 * 12-byte entry per frame, a two-byte length and a data block shared by every frame. createFrame
 * combines these parts, and the bounds and draw methods read each frame's size and offset from its
 * entry. With preload zero, loadFrame and releaseFrame manage a per-frame Image cache that drawing
 * uses when filled; otherwise every draw builds the frame again.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    private static final byte[] pngHeader =
            new byte[] {-119, 80, 78, 71, 13, 10, 26, 10,
            0, 0, 0, 13, 73, 72, 68, 82,
            0, 0, 0, 0, // width
            0, 0, 0, 0, // height
            8, 3, 0, 0, 0};
    private static final byte[] pngTrailer =
            new byte[] {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    private byte[] data;
    private int dataLength;
    private Image[] images;
    private int clipWidth;
    private int clipHeight;
    /**
     * Zero enables the images cache; any other value makes every draw rebuild its frame.
     */
    private int preload;

    public static SpriteSheet instance;
    
    public SpriteSheet(int preload, InputStream in, int clipWidth, int clipHeight) throws IOException {
        this.preload = preload;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
        data = readAll(in);
        if (data[0] > 0) {
            // Big-endian length of the shared block, stored in the two bytes after the frame
            // table; e.g. with 3 frames it is read from bytes 37 and 38 and the block starts at
            // 39. With zero frames it stays 0 and images stays null.
            dataLength = (data[12 * data[0] + 1] << 8) | (data[12 * data[0] + 2] & 0xff);
            if (preload == 0) {
                images = new Image[data[0]];
            }
        }
        instance = this;
    }
    
    public int getFrameCount() {
        return data[0];
    }

    public void releaseFrame(int index) {
        if (preload == 0) {
            images[index] = null;
        }
    }
    
    public void loadFrame(int index) {
        if (preload == 0) {
            images[index] = createFrame(index);
        }
    }

    // Assembles a PNG from the fixed header, the frame's 12-byte table entry,
    // the data block shared by all frames and the frame's own data.
    public Image createFrame(int index) {
        // Entry layout at d = 12*index: d+1 width, d+2 height, d+3..4 start of the frame's own
        // data, d+5..6 its length, d+7 and d+8 signed x and y offsets, d+9..12 four bytes placed
        // straight after the header.
        int idatLength = (data[12 * index + 5] << 8) | (data[12 * index + 6] & 0xff);        
        int outIndex = 0;
        byte[] out = new byte[pngHeader.length + 4 + dataLength + idatLength + pngTrailer.length];
        System.arraycopy(pngHeader, 0, out, outIndex, pngHeader.length);
        outIndex += pngHeader.length;
        System.arraycopy(data, 12 * index + 9, out, outIndex, 4);
        outIndex += 4;
        System.arraycopy(data, 12 * data[0] + 3, out, outIndex, dataLength);
        outIndex += dataLength;
        System.arraycopy(data, (data[12 * index + 3] << 8) | (data[12 * index + 4] & 0xff), out, outIndex, idatLength);
        outIndex += idatLength;
        System.arraycopy(pngTrailer, 0, out, outIndex, pngTrailer.length);
        // Only the low bytes of the header's width and height fields are set, so each frame
        // dimension comes from one unsigned byte, 0 to 255.
        out[19] = data[12 * index + 1];
        out[23] = data[12 * index + 2];
        return Image.createImage(out, 0, out.length);
    }
    
    public boolean isFrameVisible(int index, int x, int y, int clipLeft, int clipTop, int clipRight, int clipBottom) {
        // Indexes past the frame count are reported as not visible, so drawFrame simply skips
        // them.
        if (index >= data[0]) {
            return false;
        }
        int d = 12 * index;
        int left = x + data[d + 7];
        int top = y + data[d + 8];
        int right = left + (data[d + 1] & 0xff);
        int bottom = top + (data[d + 2] & 0xff);
        // Overlap test against the clip rectangle; e.g. x = -10 with offset 0 and width 8 gives
        // right = -2, which is not greater than clipLeft 0, so the frame is skipped.
        return left <= clipRight && top <= clipBottom && right > clipLeft && bottom > clipTop;
    }
    
    public boolean isFrameInside(int index, int x, int y, int left, int top, int right, int bottom) {
        int d = 12 * index;
        int sheetLeft = x + data[d + 7];
        int sheetTop = y + data[d + 8];
        int sheetRight = sheetLeft + (data[d + 1] & 0xff);
        int sheetBottom = sheetTop + (data[d + 2] & 0xff);
        // Left and top must lie strictly inside, while right and bottom may touch the edges.
        return sheetLeft > left && sheetTop > top && sheetRight <= right && sheetBottom <= bottom;
    }

    public void drawFrameClipped(Graphics g, int index, int x, int y, int anchor, boolean clip) {
        if (clip && !isFrameVisible(index, x, y, 0, 0, clipWidth, clipHeight)) {
            return;
        }
        Image image;
        // An uncached frame is built for this draw only and not stored, so it is rebuilt on every
        // draw until loadFrame fills its slot.
        if (preload != 0 || images[index] == null) {
            image = createFrame(index);
        } else {
            image = images[index];
        }
        if (clip) {
            int d = 12 * index;
            g.drawImage(image, x + data[d + 7], y + data[d + 8], anchor);
        } else {
            g.drawImage(image, x, y, anchor);
        }
    }

    public void drawFrame(Graphics g, int index, int x, int y) {
        drawFrameClipped(g, index, x, y, Graphics.LEFT | Graphics.TOP, true);
    }
    
    private static byte[] readAll(InputStream in) throws IOException {
        // One spare byte beyond available() lets a full buffer be detected; each time it fills it
        // grows by 4 KB, and the result is trimmed to the bytes actually read.
        byte[] data = new byte[in.available() + 1];
        int len = 0;
        int read;
        while ((read = in.read(data, len, data.length - len)) != -1) {
            len += read;
            if (len == data.length) {
                byte[] d = new byte[len + 4 * 1024];
                System.arraycopy(data, 0, d, 0, len);
                data = d;
            }
        }
        byte[] d = new byte[len];
        System.arraycopy(data, 0, d, 0, len);
        return d;
    }

}
