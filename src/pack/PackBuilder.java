import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the resource pack that ICUT reads through ResourceImages: "r", the entries back to back,
 * and "r.o", their big-endian 4-byte end offsets. Run by the build as
 * java PackBuilder.java SOURCE_DIR OUTPUT_DIR, headless. SOURCE_DIR holds the plain inputs
 * strings.txt and help.txt; the images are blank placeholders, and the fonts are rasterised from
 * the fonts the JDK renders.
 */
public class PackBuilder {
    /** Vector font units per raster pixel; 16 px of ascent make a height of 128 units. */
    private static final int UNIT = 8;

    public static void main(String[] args) throws IOException {
        Path src = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        List<byte[]> entries = new ArrayList<>();
        entries.add(flatPng(128, 128, 0x3060c0, 255));                  // 0 splash
        entries.add(flatPng(240, 320, 0x102040, 255));                  // 1 title
        Font small = new Font("SansSerif", Font.BOLD, 11);
        byte[][] atlas = smallFont(small);
        entries.add(atlas[0]);                                          // 2 glyph atlas
        entries.add(atlas[1]);                                          // 3 its metrics
        entries.add(flatPng(112, 112, 0, 0));                           // 4 screen frame
        entries.add(flatPng(16, 16, 0, 0));                             // 5 right soft key corner
        entries.add(flatPng(16, 16, 0, 0));                             // 6 left soft key corner
        entries.add(Files.readAllBytes(src.resolve("strings.txt")));    // 7 string table
        entries.add(Files.readAllBytes(src.resolve("help.txt")));       // 8 help text
        entries.add(waveTable(360));                                    // 9 wave table
        entries.add(vectorFont(new Font("SansSerif", Font.PLAIN, 17)));  // 10 plain
        entries.add(vectorFont(new Font("SansSerif", Font.BOLD, 17)));   // 11 bold
        entries.add(vectorFont(new Font("Serif", Font.PLAIN, 17)));      // 12 serif
        entries.add(vectorFont(new Font("Monospaced", Font.PLAIN, 17))); // 13 monospaced

        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream offsets = new DataOutputStream(index);
        for (byte[] entry : entries) {
            pack.write(entry);
            offsets.writeInt(pack.size());
        }
        Files.createDirectories(out);
        Files.write(out.resolve("r"), pack.toByteArray());
        Files.write(out.resolve("r.o"), index.toByteArray());
    }

    /** One period of a sine, scaled to +-127. */
    static byte[] waveTable(int period) {
        byte[] table = new byte[period];
        for (int i = 0; i < period; i++) {
            table[i] = (byte) Math.round(127 * Math.sin(2 * Math.PI * i / period));
        }
        return table;
    }

    /** A palette PNG of one colour, which keeps a PLTE chunk; alpha 0 makes it blank. */
    static byte[] flatPng(int width, int height, int rgb, int alpha) throws IOException {
        return png(width, height, new byte[width * height], new int[]{rgb}, alpha == 255 ? null : new int[]{alpha});
    }

    /** An 8-bit palette PNG: IHDR, PLTE, tRNS when alpha is given, IDAT and IEND. */
    static byte[] png(int width, int height, byte[] pixels, int[] palette, int[] alpha) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 3, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        byte[] plte = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            plte[i * 3] = (byte) (palette[i] >> 16);
            plte[i * 3 + 1] = (byte) (palette[i] >> 8);
            plte[i * 3 + 2] = (byte) palette[i];
        }
        chunk(out, "PLTE", plte);
        if (alpha != null) {
            byte[] trns = new byte[alpha.length];
            for (int i = 0; i < alpha.length; i++) {
                trns[i] = (byte) alpha[i];
            }
            chunk(out, "tRNS", trns);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(data)) {
            for (int y = 0; y < height; y++) {
                z.write(0);
                z.write(pixels, y * width, width);
            }
        }
        chunk(out, "IDAT", data.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        d.writeInt(data.length);
        d.write(name);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** Renders c antialiased: one coverage value (0 to 255) a pixel, the baseline at ascent. */
    private static int[] render(Font font, char c, int width, int height, int ascent) {
        BufferedImage image = new BufferedImage(Math.max(width, 1), height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        g.drawString(String.valueOf(c), 0, ascent);
        g.dispose();
        return image.getRaster().getPixels(0, 0, Math.max(width, 1), height, (int[]) null);
    }

    private static FontMetrics metrics(Font font) {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY).createGraphics();
        FontMetrics m = g.getFontMetrics(font);
        g.dispose();
        return m;
    }

    /**
     * The small font for ImageFont.loadImage: an atlas of one cell per character 33 to 126, as
     * wide as its advance and as tall as the line, and its metrics. The atlas has 16 grey palette
     * entries, black ink to white, with the lighter ones more transparent (tRNS), since ICUT
     * recolours the entries by rising red value.
     */
    static byte[][] smallFont(Font font) throws IOException {
        FontMetrics m = metrics(font);
        int lineHeight = m.getAscent() + m.getDescent();
        int atlasWidth = 240;
        int count = 126 - 33 + 1;
        int[] cellX = new int[count], cellY = new int[count];
        int x = 0, y = 0;
        for (int i = 0; i < count; i++) {
            int w = m.charWidth((char) (33 + i));
            if (x + w > atlasWidth) {
                x = 0;
                y += lineHeight;
            }
            cellX[i] = x;
            cellY[i] = y;
            x += w;
        }
        int atlasHeight = y + lineHeight;
        byte[] pixels = new byte[atlasWidth * atlasHeight];
        java.util.Arrays.fill(pixels, (byte) 15);
        ByteArrayOutputStream dta = new ByteArrayOutputStream();
        // header: count, line top, unused, unused, spacing after each glyph, line bottom
        dta.write(new byte[]{(byte) count, 0, 0, 0, 0, (byte) (lineHeight - 1)});
        for (int i = 0; i < count; i++) {
            int w = m.charWidth((char) (33 + i));
            int[] cover = render(font, (char) (33 + i), w, lineHeight, m.getAscent());
            for (int py = 0; py < lineHeight; py++) {
                for (int px = 0; px < w; px++) {
                    int level = (cover[py * w + px] * 15 + 127) / 255;
                    pixels[(cellY[i] + py) * atlasWidth + cellX[i] + px] = (byte) (15 - level);
                }
            }
            // cell x, cell y, width, height, left, right, y within the line
            dta.write(new byte[]{(byte) cellX[i], (byte) cellY[i], (byte) w, (byte) lineHeight, 0, 0, 0});
        }
        for (int i = 0; i < count; i++) {
            dta.write(33 + i);
        }
        int[] palette = new int[16], alpha = new int[16];
        for (int i = 0; i < 16; i++) {
            palette[i] = i * 17 * 0x010101;
            alpha[i] = 255 - i * 17;
        }
        return new byte[][]{png(atlasWidth, atlasHeight, pixels, palette, alpha), dta.toByteArray()};
    }

    /**
     * A large font for VectorFont.load: each glyph, space and 33 to 126, rasterised and covered by
     * rectangles of its ink pixels, two triangles each. y = 0 is the baseline, negative above it.
     */
    static byte[] vectorFont(Font font) throws IOException {
        FontMetrics m = metrics(font);
        int ascent = m.getAscent(), height = ascent + m.getDescent();
        List<Integer> points = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();
        ByteArrayOutputStream glyphs = new ByteArrayOutputStream();
        ByteArrayOutputStream codes = new ByteArrayOutputStream();
        int count = 0;
        for (char c = 32; c <= 126; c++) {
            int w = m.charWidth(c);
            int[] cover = render(font, c, w, height, ascent);
            boolean[] ink = new boolean[w * height];
            for (int i = 0; i < ink.length; i++) {
                ink[i] = cover[i] >= 128;
            }
            int first = indices.size();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < w; x++) {
                    if (!ink[y * w + x]) {
                        continue;
                    }
                    // the longest run from here, grown down while the rows below hold the same run
                    int x2 = x;
                    while (x2 < w && ink[y * w + x2]) {
                        x2++;
                    }
                    int y2 = y + 1;
                    while (y2 < height && run(ink, w, y2, x, x2)) {
                        y2++;
                    }
                    for (int ry = y; ry < y2; ry++) {
                        for (int rx = x; rx < x2; rx++) {
                            ink[ry * w + rx] = false;
                        }
                    }
                    int v = points.size() / 2;
                    int[] corners = {x, y, x2, y, x2, y2, x, y2};
                    for (int i = 0; i < 8; i += 2) {
                        points.add(corners[i] * UNIT);
                        points.add((corners[i + 1] - ascent) * UNIT);
                    }
                    int[] tris = {v, v + 1, v + 2, v, v + 2, v + 3};
                    for (int t : tris) {
                        indices.add(t);
                    }
                }
            }
            int n = indices.size() - first;
            glyphs.write(new byte[]{0, (byte) (w * UNIT), (byte) (n >> 8), (byte) n});
            codes.write(c);
            count++;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeByte(count);
        d.writeShort(ascent * UNIT);                    // height
        d.writeByte((height - ascent) * UNIT);          // baseline: the depth below it
        d.writeByte(0);                                 // fixed spacing
        d.writeByte(m.charWidth(' ') * UNIT);           // space
        d.writeShort(0);
        d.write(glyphs.toByteArray());
        d.writeShort(points.size());
        d.writeShort(0);
        for (int p : points) {
            d.writeShort(p);
        }
        for (int i : indices) {
            d.writeShort(i);
        }
        d.write(codes.toByteArray());
        return out.toByteArray();
    }

    /** Whether row y is ink from x1 to x2 and not beyond either end. */
    private static boolean run(boolean[] ink, int w, int y, int x1, int x2) {
        if ((x1 > 0 && ink[y * w + x1 - 1]) || (x2 < w && ink[y * w + x2])) {
            return false;
        }
        for (int x = x1; x < x2; x++) {
            if (!ink[y * w + x]) {
                return false;
            }
        }
        return true;
    }
}
