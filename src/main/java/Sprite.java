import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A sprite: palettes, modules (pictures) and frames (lists of module pieces), built by
 * src/data/DataBuilder.java from src/data/*.spr. Data, little-endian:
 *   u8 P palettes, u8 C colours per palette, P*C u32 ARGB colours (colour 0 is transparent)
 *   u16 M modules, each: u16 w, u16 h, u8 c; c < 255: a solid w*h block of colour c (0: invisible);
 *                  c = 255: w*h u8 colour indices follow, row by row (0: transparent)
 *   u16 F frames, each: u8 N pieces, N * (s16 module, s16 dx, s16 dy); module -1 = anchor point, not drawn
 * A frame draws each piece's module with its top-left corner at (x + dx, y + dy) in the current
 * palette. Solid blocks are filled; pixel modules become one Image per palette, built on first use
 * or by prepareFrames. Layout sprites keep positions in anchor frames, read with getFrameX/Y.
 * The font sprite has module k = glyph of char 32 + k, all of one height; setWidths gives the advances.
 */
public class Sprite {
    /**
     * Shared scratch buffer, reused for every module Image whose pixel count fits.
     */
    static int[] frameBuf;
    /**
     * Pixel width of the last setText string.
     */
    static int scrollLimit;
    /**
     * Target of drawFrame and drawText; must be set before they are called.
     */
    static Graphics g;

    int groupCount;
    short[][] frames;
    int[][] palettes;
    int[] modW, modH, modColor;
    byte[][] modPixels;
    Image[][] images;
    Image[] frameImages;
    int palette;
    short[] widths;
    int[] anim = { 0, 1 };
    int[] animTime = new int[2];
    byte[] data;
    int pos;

    void load(byte[] d, int offset) {
        data = d;
        pos = offset;
        groupCount = u8();
        // The inner length is the colours-per-palette byte, read right after the palette count.
        palettes = new int[groupCount][u8()];
        for (int p = 0; p < groupCount; p++) {
            for (int c = 0; c < palettes[p].length; c++) {
                // A u32 read as two u16, low half first.
                palettes[p][c] = u16() | u16() << 16;
            }
        }
        int count = u16();
        modW = new int[count];
        modH = new int[count];
        modColor = new int[count];
        modPixels = new byte[count][];
        images = new Image[groupCount][count];
        for (int m = 0; m < count; m++) {
            modW[m] = u16();
            modH[m] = u16();
            // Stores the colour byte and tests it for 255, the pixel-data marker, in one step.
            if ((modColor[m] = u8()) == 255) {
                // Pixels are copied out, so the source bytes can be dropped at the end of load.
                System.arraycopy(d, pos, modPixels[m] = new byte[modW[m] * modH[m]], 0, modW[m] * modH[m]);
                pos += modW[m] * modH[m];
            }
        }
        frames = new short[u16()][];
        frameImages = new Image[frames.length];
        for (int f = 0; f < frames.length; f++) {
            // Three shorts per piece: module, dx, dy.
            frames[f] = new short[u8() * 3];
            for (int i = 0; i < frames[f].length; i++) {
                // The short cast restores the s16 sign: 0xFFFF becomes -1, an anchor.
                frames[f][i] = (short) u16();
            }
        }
        data = null;
    }

    private int u8() {
        return data[pos++] & 255;
    }

    private int u16() {
        return u8() | u8() << 8;
    }

    // Builds the Images of the pixel modules first..last (-1: to the last) in palette p.
    void prepareFrames(int p, int first, int last, int flags) {
        if (p < 0 || p >= groupCount) {
            return;
        }
        // last < 0 runs to the last module. Solid modules are skipped: they are filled, not
        // imaged.
        for (int m = first; m <= (last < 0 ? modW.length - 1 : last); m++) {
            if (modPixels[m] != null) {
                image(p, m);
            }
        }
    }

    void cacheFrame(int p, int first, int last, int flags) {
        prepareFrames(p, first, last, flags);
    }

    // Nothing is left to finish: Images are built on demand.
    void init() {
    }

    void finishCache() {
    }

    /**
     * Built once per palette and module, then cached.
     */
    private Image image(int p, int m) {
        if (images[p][m] == null) {
            int n = modW[m] * modH[m];
            int[] buf = frameBuf != null && frameBuf.length >= n ? frameBuf : new int[n];
            for (int i = 0; i < n; i++) {
                // The index is masked to 0 to 255. Index 0 takes palette colour 0, the transparent
                // one.
                buf[i] = palettes[p][modPixels[m][i] & 255];
            }
            images[p][m] = Image.createRGBImage(buf, modW[m], modH[m], true);
        }
        return images[p][m];
    }

    // {left, top, right, bottom} of the drawn pieces of a frame.
    private int[] box(int f) {
        // Starts inverted so the first drawn piece sets every side. An anchor-only frame keeps
        // left > right.
        int[] b = { 32767, 32767, -32768, -32768 };
        short[] fr = frames[f];
        for (int i = 0; i < fr.length; i += 3) {
            if (fr[i] >= 0) {
                b[0] = Math.min(b[0], fr[i + 1]);
                b[1] = Math.min(b[1], fr[i + 2]);
                b[2] = Math.max(b[2], fr[i + 1] + modW[fr[i]]);
                b[3] = Math.max(b[3], fr[i + 2] + modH[fr[i]]);
            }
        }
        return b;
    }

    // Renders a whole frame in the current palette into one Image, drawn from then on in its place.
    void cacheFrame(int f) {
        // Needs at least one drawn piece for a positive size.
        int[] b = box(f);
        int w = b[2] - b[0];
        // A new int array is all 0, fully transparent. Index-0 pixels are never written, so they
        // stay clear. Later pieces overwrite earlier ones.
        int[] buf = new int[w * (b[3] - b[1])];
        short[] fr = frames[f];
        for (int i = 0; i < fr.length; i += 3) {
            int m = fr[i];
            for (int y = 0; m >= 0 && y < modH[m]; y++) {
                for (int x = 0; x < modW[m]; x++) {
                    int c = modPixels[m] != null ? modPixels[m][y * modW[m] + x] & 255 : modColor[m];
                    if (c != 0) {
                        // Shifted by the box origin: a piece at dx = -4 with left = -4 lands in
                        // column 0.
                        buf[(fr[i + 2] - b[1] + y) * w + fr[i + 1] - b[0] + x] = palettes[palette][c];
                    }
                }
            }
        }
        // Baked in the palette current now; a later setPalette does not change this Image.
        frameImages[f] = Image.createRGBImage(buf, w, b[3] - b[1], true);
    }

    void drawFrame(int f, int x, int y, int flags) {
        draw(g, f, x, y);
    }

    private void draw(Graphics gr, int f, int x, int y) {
        short[] fr = frames[f];
        if (frameImages[f] != null) {
            int[] b = box(f);
            // Drawn at the box corner, so the Image lines up where its pieces would be.
            gr.drawImage(frameImages[f], x + b[0], y + b[1], Graphics.TOP | Graphics.LEFT);
            return;
        }
        for (int i = 0; i < fr.length; i += 3) {
            if (fr[i] >= 0) {
                drawModule(gr, fr[i], x + fr[i + 1], y + fr[i + 2]);
            }
        }
    }

    private void drawModule(Graphics gr, int m, int x, int y) {
        if (modPixels[m] != null) {
            gr.drawImage(image(palette, m), x, y, Graphics.TOP | Graphics.LEFT);
        } else if (modColor[m] != 0) {
            int old = gr.getColor();
            // setColor ignores the alpha byte of the ARGB palette colour.
            gr.setColor(palettes[palette][modColor[m]]);
            gr.fillRect(x, y, modW[m], modH[m]);
            gr.setColor(old);
        }
    }

    // Animation slot s shows frame anim[s] and blinks as it ticks.
    void paintFrame(Graphics gr, int s, int x, int y, int flags) {
        // Draws for 12 ticks out of every 16 and hides for 4: ticks 12 to 15 are blank.
        if ((animTime[s] & 15) < 12) {
            draw(gr, anim[s], x, y);
        }
    }

    /**
     * Restarts the timer, so a newly set frame starts visible.
     */
    void setFlag(int s, int a, boolean loop) {
        anim[s] = a;
        animTime[s] = 0;
    }

    void tick(int s) {
        animTime[s]++;
    }

    void setPalette(int p) {
        if (p >= 0 && p < groupCount) {
            palette = p;
        }
    }

    void selectGroup(int p) {
        setPalette(p);
    }

    int getFrameX(int f, int i) {
        return frames[f][i * 3 + 1];
    }

    int getFrameY(int f, int i) {
        return frames[f][i * 3 + 2];
    }

    int anchorX(int f, int i) {
        return getFrameX(f, i);
    }

    int anchorY(int f, int i) {
        return getFrameY(f, i);
    }

    void setPose(int[] out, int f, int i, int a, int b, int c) {
        out[0] = getFrameX(f, i);
        out[1] = getFrameY(f, i);
    }

    int frameWidth(int f) {
        int[] b = box(f);
        return Math.max(0, b[2] - b[0]);
    }

    int frameHeight(int f, int i) {
        // Height of piece i's module; 0 for an anchor.
        int m = frames[f][i * 3];
        return m < 0 ? 0 : modH[m];
    }

    // ---- font

    void setWidths(short[] w) {
        widths = w;
    }

    private int advance(char c) {
        // Glyph k is char 32 + k. Chars outside the font advance 0.
        int k = c - 32;
        if (k < 0 || k >= modW.length) {
            return 0;
        }
        // A widths entry overrides the module width for that glyph.
        return widths != null && k < widths.length ? widths[k] : modW[k];
    }

    private int width(String s, int from, int to) {
        int w = 0;
        for (; from < to; from++) {
            w += advance(s.charAt(from));
        }
        return w;
    }

    void setText(String s) {
        scrollLimit = width(s, 0, s.length());
    }

    // {line count, end of line 0, end of line 1, ...}. A line ends before a '\n' or a breaking
    // space, and the next one starts after it; a word wider than the line is cut.
    short[] wrapText(String s, int max) {
        int n = s.length();
        // At most one break per char plus the closing one, plus the count slot. Ends are shorts,
        // so strings must stay under 32768 chars.
        short[] lines = new short[n + 2];
        int count = 0;
        int start = 0;
        int space = -1;
        int w = 0;
        for (int i = 0; i <= n; i++) {
            // The end of the string acts as '\n', so the last line is always closed.
            char c = i < n ? s.charAt(i) : '\n';
            if (c == '\n') {
                // A line end is exclusive and points at the separator itself.
                lines[++count] = (short) i;
                start = i + 1;
                space = -1;
                w = 0;
                continue;
            }
            if (c == ' ') {
                space = i;
            }
            w += advance(c);
            // i > start keeps at least one char per line, so a glyph wider than max cannot loop.
            if (w > max && i > start) {
                // Breaks at the last space in this line if there is one, otherwise just before
                // char i.
                lines[++count] = (short) (space > start ? space : i);
                start = space > start ? space + 1 : i;
                space = -1;
                // Width restarts from the new line's start through char i, which now belongs to
                // it.
                w = width(s, start, i + 1);
            }
        }
        lines[0] = (short) count;
        return lines;
    }

    void drawText(String s, short[] lines, int x, int y, int first, int max, int anchor) {
        // Line height is the height of glyph 0 plus a 1-pixel gap.
        int h = modH[0] + 1;
        int last = Math.min(lines[0], first + max);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= (last - first) * h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= (last - first) * h;
        }
        for (int k = first; k < last; k++, y += h) {
            int i = k == 0 ? 0 : lines[k];
            int end = lines[k + 1];
            // Skips the separating space or newline; a cut line starts on a real char.
            if (k > 0 && (s.charAt(i) == ' ' || s.charAt(i) == '\n')) {
                i++;
            }
            int w = width(s, i, end);
            int cx = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
            for (; i < end; i++) {
                char c = s.charAt(i);
                // Chars outside the font are skipped without advancing.
                if (c >= 32 && c - 32 < modW.length) {
                    drawModule(g, c - 32, cx, y);
                    cx += advance(c);
                }
            }
        }
    }

    void drawWrapped(String s, short[] lines, int x, int y, int first, int max, int anchor) {
        drawText(s, lines, x, y, first, max, anchor);
    }
}
