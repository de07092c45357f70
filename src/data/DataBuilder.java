import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/*
 * Builds the game's data files from the readable sources in this folder (run by the pom at
 * generate-resources: java DataBuilder.java <this folder> <output folder>).
 *
 * Every NAME.pack here becomes the data file NAME: u16le count (= chunks + 1), count u32le offsets
 * (0, end of chunk 0, ..., total length), then the chunks. A .pack lists its chunks in order, one
 * directive a line ('#' starts a comment; file names are relative to this folder):
 *   empty                    a zero-length chunk (only for chunks the game never reads)
 *   png W H RRGGBB           a PNG picture of one flat colour
 *   sprite FILE.spr          a Sprite (format in src/main/java/Sprite.java; notation below)
 *   bin FILE | bin VALUES    typed little-endian values, from a file or inline: a type word
 *                            u8 s8 u16 s16 u32 s32 i32 applies to the numbers after it; a number is
 *                            decimal or 0x hex, V*N writes V N times. Example: u8 3 u16 1024 s16 -5 i32 -1*4
 *   wav MS HZ HZ ...         an 8 kHz 8-bit mono WAV: one square-wave note of MS ms per HZ (0 = rest)
 *   text FILE                two chunks: the strings (line k = text id k, '\n' written as \n), each
 *                            followed by a 0 byte; then u16 N and the N-1 u16 starts of strings 1..N-1
 *   font NAME-STYLE-SIZE RRGGBB ...   two chunks: a 1-bit font Sprite of chars 32..127 drawn with
 *                            that JDK font, one palette per ink colour; then the width table
 *                            (u8 0, u8 count, u8 widths)
 *
 * Sprite notation (.spr), one statement a line, '#' comments:
 *   palette RRGGBB ...       the next palette; its k-th colour is colour index k (index 0 is transparent);
 *                            AARRGGBB gives an alpha. All palettes of a sprite use the same indices.
 *   module NAME W H C        the next module: a W*H block of colour index C
 *   module NAME W H          the next module with pixels: H lines of W characters follow,
 *                            '.' = 0 (transparent), 1-9 and a-z = colour index
 *   frame N                  pieces below go to frame N (frames not named stay empty)
 *   NAME DX DY               a piece: module NAME (or its number) with its top-left at (DX, DY)
 *   - DX DY                  an anchor piece: a position only, never drawn
 */
public class DataBuilder {
    static Path dir;

    public static void main(String[] args) throws Exception {
        // Kept static because sprite, text and bin file names are resolved against it.
        dir = Paths.get(args[0]);
        Path out = Files.createDirectories(Paths.get(args[1]));
        try (DirectoryStream<Path> packs = Files.newDirectoryStream(dir, "*.pack")) {
            for (Path pack : packs) {
                List<byte[]> chunks = new ArrayList<>();
                List<String> lines = Files.readAllLines(pack);
                for (int n = 0; n < lines.size(); n++) {
                    String[] t = words(lines.get(n));
                    try {
                        if (t.length > 0) {
                            add(t, chunks);
                        }
                    } catch (Exception e) {
                        // An error stops the whole build. It is reported as pack:line, and inside
                        // a .spr also as file:line.
                        throw new IllegalArgumentException(pack + ":" + (n + 1) + ": " + e, e);
                    }
                }
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                // Offsets count from the first chunk byte, not from the file start. Example:
                // chunks of 3 and 5 bytes give count 3 and offsets 0, 3, 8, and the data starts
                // after the 14-byte header.
                put(o, chunks.size() + 1, 2);
                put(o, 0, 4);
                int end = 0;
                for (byte[] c : chunks) {
                    put(o, end += c.length, 4);
                }
                for (byte[] c : chunks) {
                    o.write(c);
                }
                // The output name is the .pack name with ".pack" removed.
                Files.write(out.resolve(pack.getFileName().toString().replace(".pack", "")), o.toByteArray());
            }
        }
    }

    static void add(String[] t, List<byte[]> chunks) throws IOException {
        switch (t[0]) {
        case "empty":
            chunks.add(new byte[0]);
            break;
        case "png":
            chunks.add(png(num(t[1]), num(t[2]), rgb(t[3])));
            break;
        case "sprite":
            chunks.add(sprite(t[1]));
            break;
        case "bin":
            // Exactly one word after bin is taken as a file name, so an inline list needs two or
            // more words (bin u8 7, not bin 7).
            chunks.add(bin(t.length == 2 ? words(String.join("\n", Files.readAllLines(dir.resolve(t[1])))) : Arrays.copyOfRange(t, 1, t.length)));
            break;
        case "wav":
            chunks.add(wav(t));
            break;
        case "text":
            text(t[1], chunks);
            break;
        case "font":
            font(t, chunks);
            break;
        default:
            throw new IllegalArgumentException("unknown directive " + t[0]);
        }
    }

    // The words of a text, without '#' comments.
    static String[] words(String text) {
        StringBuilder b = new StringBuilder();
        for (String line : text.split("\n")) {
            // Comments are cut per line before the lines are joined, so a '#' reaches only to the
            // end of its own line.
            b.append(line.replaceAll("#.*", "")).append(' ');
        }
        String s = b.toString().trim();
        return s.isEmpty() ? new String[0] : s.split("\\s+");
    }

    static int num(String s) {
        // Long.decode reads a leading 0 as octal (010 is 8) and accepts a sign. The cast keeps the
        // low 32 bits.
        return (int) Long.decode(s).longValue();
    }

    static int rgb(String s) {
        // Up to 6 digits get an opaque alpha, and 8 digits keep their own. Example: ff0000 gives
        // 0xffff0000, and 80ff0000 gives 0x80ff0000.
        return (int) Long.parseLong(s, 16) | (s.length() <= 6 ? 0xff000000 : 0);
    }

    /**
     * Low byte first. A negative value comes out in two's complement, so -1 in 2 bytes is ff ff.
     */
    static void put(ByteArrayOutputStream o, long v, int size) {
        for (int i = 0; i < size; i++) {
            o.write((int) (v >> 8 * i));
        }
    }

    static byte[] png(int w, int h, int color) throws IOException {
        // TYPE_INT_RGB has no alpha, so the colour's alpha byte is dropped.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < w * h; i++) {
            image.setRGB(i % w, i / w, color);
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(image, "png", o);
        return o.toByteArray();
    }

    static byte[] bin(String[] t) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int size = 1;
        for (String w : t) {
            int type = Arrays.asList("u8", "s8", "u16", "s16", "u32", "s32", "i32").indexOf(w);
            if (type >= 0) {
                // Type words 0-1 give one byte, 2-3 two and 4-6 four. The size holds up to the
                // next type word, and u8 applies before the first.
                size = type < 2 ? 1 : type < 4 ? 2 : 4;
                continue;
            }
            int star = w.indexOf('*');
            long v = Long.decode(star < 0 ? w : w.substring(0, star));
            // The range ignores signedness: size 1 takes -128..255, so u8 -1 writes ff and s8 200
            // writes c8.
            if (v < -(1L << 8 * size - 1) || v >= 1L << 8 * size) {
                throw new IllegalArgumentException(w + " does not fit in " + size + " bytes");
            }
            // An N of 0 writes nothing, though V is still range-checked.
            for (int n = star < 0 ? 1 : num(w.substring(star + 1)); n > 0; n--) {
                put(o, v, size);
            }
        }
        return o.toByteArray();
    }

    static byte[] wav(String[] t) {
        // 8000 samples a second make 8 per ms, so a 250 ms note is 2000 samples.
        int len = num(t[1]) * 8;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (int k = 2; k < t.length; k++) {
            int hz = num(t[k]);
            for (int i = 0; i < len; i++) {
                // Volume fades over each note from 48 to just over 8, so samples stay within
                // 80..176 around the unsigned silence level 128.
                int amp = hz == 0 ? 0 : 8 + 40 * (len - i) / len;
                // The sign flips every 8000 / (2 * HZ) samples, giving HZ full periods a second.
                pcm.write(128 + ((i * hz * 2 / 8000 & 1) == 0 ? amp : -amp));
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes("RIFF".getBytes());
        // The RIFF size is 4 bytes of "WAVE" + 24 of the fmt chunk + 8 of the data header = 36,
        // plus the samples.
        put(o, 36 + pcm.size(), 4);
        o.writeBytes("WAVEfmt ".getBytes());
        put(o, 16, 4);
        put(o, 1, 2); // PCM
        put(o, 1, 2); // mono
        put(o, 8000, 4);
        // The byte rate is 8000 because there is one channel of one byte per sample. Then come
        // block align 1 and 8 bits.
        put(o, 8000, 4);
        put(o, 1, 2);
        put(o, 8, 2);
        o.writeBytes("data".getBytes());
        put(o, pcm.size(), 4);
        o.writeBytes(pcm.toByteArray());
        return o.toByteArray();
    }

    static void text(String file, List<byte[]> chunks) throws IOException {
        // Reading as US-ASCII makes any other byte fail the build instead of shifting the offsets.
        List<String> lines = Files.readAllLines(dir.resolve(file), StandardCharsets.US_ASCII);
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        // Starts are stored only for strings after the first, because string 0 starts at 0. An
        // empty file gives an empty strings chunk and a table of just 0.
        put(table, lines.size(), 2);
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                put(table, strings.size(), 2);
            }
            strings.writeBytes(lines.get(i).replace("\\n", "\n").getBytes(StandardCharsets.US_ASCII));
            strings.write(0);
        }
        // Starts are u16, so all strings together must fit in 65535 bytes.
        if (strings.size() > 65535) {
            throw new IllegalArgumentException(file + " is over 65535 bytes");
        }
        chunks.add(strings.toByteArray());
        chunks.add(table.toByteArray());
    }

    // A parsed sprite, written in the format Sprite.load reads.
    static List<int[]> palettes, modules;
    static List<byte[]> pixels;
    static List<List<Integer>> frames;

    static void newSprite() {
        palettes = new ArrayList<>();
        modules = new ArrayList<>();
        pixels = new ArrayList<>();
        frames = new ArrayList<>();
    }

    /**
     * Layout: u8 palettes, u8 colours each, u32 ARGB per colour; u16 modules, each u16 W, u16 H,
     * then a u8 flat colour or 255 followed by W*H index bytes; u16 frames, each a u8 piece count
     * and u16 module, DX, DY per piece (an anchor's -1 comes out as ffff).
     */
    static byte[] spriteBytes() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int colors = 0;
        for (int[] p : palettes) {
            // Every palette is written at the longest one's length, with shorter ones padded with
            // 0. Without a palette no module passes the colour check.
            colors = Math.max(colors, p.length);
        }
        put(o, palettes.size(), 1);
        put(o, colors, 1);
        for (int[] p : palettes) {
            for (int c = 0; c < colors; c++) {
                put(o, c < p.length ? p[c] : 0, 4);
            }
        }
        put(o, modules.size(), 2);
        for (int m = 0; m < modules.size(); m++) {
            int[] mod = modules.get(m);
            for (int c : pixels.get(m) == null ? new byte[] { (byte) mod[2] } : pixels.get(m)) {
                if (c >= colors) {
                    throw new IllegalArgumentException("module " + m + " uses colour " + c + " of " + colors);
                }
            }
            put(o, mod[0], 2);
            put(o, mod[1], 2);
            // 255 means pixel rows follow, so it cannot serve as a flat colour.
            put(o, pixels.get(m) == null ? mod[2] : 255, 1);
            if (pixels.get(m) != null) {
                o.writeBytes(pixels.get(m));
            }
        }
        put(o, frames.size(), 2);
        for (List<Integer> f : frames) {
            // There are three values per piece, and the count is one byte, so a frame holds at
            // most 255 pieces.
            put(o, f.size() / 3, 1);
            for (int v : f) {
                put(o, v, 2);
            }
        }
        return o.toByteArray();
    }

    static byte[] sprite(String file) throws IOException {
        // The sprite state is static and shared with font, so only one sprite is built at a time.
        newSprite();
        Map<String, Integer> names = new HashMap<>();
        List<Integer> frame = null;
        List<String> lines = Files.readAllLines(dir.resolve(file));
        for (int n = 0; n < lines.size(); n++) {
            String[] t = words(lines.get(n));
            try {
                if (t.length == 0) {
                    continue;
                }
                if (t[0].equals("palette")) {
                    // Sized to the word count so that slot 0 stays 0 (transparent) and word k sets
                    // index k.
                    int[] p = new int[t.length];
                    for (int k = 1; k < t.length; k++) {
                        p[k] = rgb(t[k]);
                    }
                    palettes.add(p);
                } else if (t[0].equals("module")) {
                    int w = num(t[2]);
                    int h = num(t[3]);
                    byte[] px = null;
                    if (t.length == 4) {
                        px = new byte[w * h];
                        for (int i = 0; i < w * h; i++) {
                            // Rows are trimmed but not stripped of '#'. '.', '0' and any
                            // non-base-36 character give 0. A row shorter than W fails.
                            px[i] = (byte) Math.max(0, Character.digit(lines.get(n + 1 + i / w).trim().charAt(i % w), 36));
                        }
                        // Skips the pixel rows so they are not read as statements.
                        n += h;
                    }
                    // A name defined again points at the later module.
                    names.put(t[1], modules.size());
                    modules.add(new int[] { w, h, px == null ? num(t[4]) : 255 });
                    pixels.add(px);
                } else if (t[0].equals("frame")) {
                    while (frames.size() <= num(t[1])) {
                        frames.add(new ArrayList<>());
                    }
                    frame = frames.get(num(t[1]));
                } else {
                    // A piece before any frame line fails on the null frame. A name is looked up
                    // before a number, so a module named 3 hides module number 3.
                    frame.add(t[0].equals("-") ? -1 : names.containsKey(t[0]) ? names.get(t[0]) : num(t[0]));
                    frame.add(num(t[1]));
                    frame.add(num(t[2]));
                }
            } catch (Exception e) {
                throw new IllegalArgumentException(file + ":" + (n + 1) + ": " + e, e);
            }
        }
        return spriteBytes();
    }

    // Glyphs of chars 32..127, cut to the rows that any glyph inks, and their advance widths.
    static void font(String[] t, List<byte[]> chunks) {
        Font font = Font.decode(t[1]);
        // Each glyph is drawn at x 0 on a baseline at y 32. A glyph wider than 64 pixels fails at
        // getRGB.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = image.createGraphics();
        g.setFont(font);
        g.setColor(Color.WHITE);
        g.setBackground(Color.BLACK);
        int base = 32;
        int[] adv = new int[96];
        boolean[][][] ink = new boolean[96][][];
        // If no glyph inks at all, top stays 64 and bottom 0, h comes out negative and the build
        // fails.
        int top = 64;
        int bottom = 0;
        for (int k = 0; k < 96; k++) {
            // Index 95 is char 127: its width is 0 and it is never inked.
            adv[k] = k == 95 ? 0 : g.getFontMetrics().charWidth((char) (32 + k));
            g.clearRect(0, 0, 64, 64);
            g.drawString(String.valueOf((char) (32 + k)), 0, base);
            ink[k] = new boolean[64][adv[k]];
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < adv[k]; x++) {
                    if (k < 95 && (image.getRGB(x, y) & 0xffffff) != 0) {
                        ink[k][y][x] = true;
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
        }
        newSprite();
        for (int k = 2; k < t.length; k++) {
            // Index 0 is transparent and index 1 is the ink. With no colour given, every module
            // fails the colour check.
            palettes.add(new int[] { 0, rgb(t[k]) });
        }
        ByteArrayOutputStream widths = new ByteArrayOutputStream();
        widths.write(0);
        widths.write(96);
        int h = bottom - top + 1;
        for (int k = 0; k < 96; k++) {
            byte[] px = new byte[adv[k] * h];
            boolean inked = false;
            for (int i = 0; i < px.length; i++) {
                if (ink[k][top + i / adv[k]][i % adv[k]]) {
                    px[i] = 1;
                    inked = true;
                }
            }
            // An uninked glyph, such as the space or a zero-width one, becomes a flat module of
            // transparent colour 0.
            modules.add(new int[] { adv[k], h, 0 });
            pixels.add(inked ? px : null);
            widths.write(adv[k]);
        }
        chunks.add(spriteBytes());
        chunks.add(widths.toByteArray());
    }
}
