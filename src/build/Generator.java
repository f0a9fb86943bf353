/*
 * Turns text tables into the game's binary and image resources in one pass driven by main, with
 * two static maps shared between stages. The glyph map, filled from the font table, feeds the font
 * sheets and also the labels and captions drawn on atlas regions and splash pictures. The region
 * map collects definitions from the atlas table and from every layout table. writeAtlas then packs
 * the regions and stores each one's position, which encode copies into the layout files, so
 * packing must come after all layouts are read and before any is encoded. Malformed input ends the
 * run with an exception.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Build-time resource generator (runs on the build JVM, not on the phone).
 * Usage: java Generator.java DATA_DIR OUT_DIR
 * Reads the plain-text tables in DATA_DIR and writes the binary resources the game loads:
 *   font.txt + fonts.txt -> /0/font_0.png, /0/font_0.dat ... /5/...
 *   atlas.txt + the region lines of every layout table -> /img/a.png
 *   m.txt -> /m.n, a.txt .. f.txt -> /a.l .. /f.l   (format: readLayout and encode below)
 *   stage.txt -> stage.d   (int count + big-endian ints)
 *   images.txt -> the splash pictures; six silent sounds /s/0.wav .. /s/5.wav
 */
public class Generator {
    /**
     * Both come from the command line; every input is resolved against dataDir and every output
     * against outDir.
     */
    static File dataDir, outDir;
    /**
     * Glyph bitmaps keyed by character, in font.txt order; that order fixes where each glyph sits
     * in every font sheet and in its .dat entry list.
     */
    static Map<Character, boolean[][]> glyphs = new LinkedHashMap<>();
    /**
     * A single namespace for regions from atlas.txt and all layout tables, so a name may be
     * defined only once anywhere but can be used by any layout.
     */
    static Map<String, Region> regions = new LinkedHashMap<>();

    /**
     * One rectangle of the atlas; x and y stay 0 until writeAtlas packs it, and hasBorder tells a
     * missing border apart from a border colour of 0.
     */
    static class Region {
        String name, shape = "rect", label, sides = "tblr";
        int w, h, x, y, fill, border, borderWidth = 2;
        boolean hasBorder;
    }

    /**
     * One tile placed at an offset; frame stays 0 from readLayout until encode sets it to the
     * index of the region or box size in that layout's frame list.
     */
    static class Part {
        int tileSet, frame, dx, dy;
        String region;   // tileset 0 (ART): the atlas region
        int bw, bh;      // tileset 1 (BOX): the box size
    }

    /**
     * Records as readLayout builds them: groups and sprites hold {id, flag, value, x, y} and texts
     * the seven numbers of a text line; next stays 255 unless a next line sets it.
     */
    static class Scene {
        List<int[]> groups = new ArrayList<>(), sprites = new ArrayList<>(), texts = new ArrayList<>();
        int next = 255, delay = 0;
    }

    /**
     * Tree maps keep ids ascending, so encode can walk from 0 to the largest id and fill the gaps.
     */
    static class Layout {
        String name;
        TreeMap<Integer, List<List<Part>>> sprites = new TreeMap<>();
        TreeMap<Integer, List<Part>> groups = new TreeMap<>();
        TreeMap<Integer, Scene> scenes = new TreeMap<>();
        List<int[]> section5 = new ArrayList<>();
    }

    public static void main(String[] args) throws Exception {
        dataDir = new File(args[0]);
        outDir = new File(args[1]);
        // Covers outDir itself; write and the image writers create deeper folders as they need
        // them.
        outDir.mkdirs();
        // The font must be read before writeFonts, writeAtlas and writeImages, since labels and
        // captions are measured and drawn from the glyph map.
        readFont();
        writeFonts();
        for (String line : lines(new File(dataDir, "atlas.txt"))) {
            String[] t = line.split("\\s+");
            if (t[0].equals("region")) addRegion(t);
        }
        List<Layout> layouts = new ArrayList<>();
        // listFiles has no defined order; sorting by path makes layouts, and the regions they
        // define, register in a fixed name order.
        File[] files = dataDir.listFiles();
        java.util.Arrays.sort(files);
        for (File f : files) {
            // Only a single lowercase letter plus .txt counts as a layout table, so atlas.txt,
            // fonts.txt and stage.txt are skipped.
            if (f.getName().matches("[a-z]\\.txt")) layouts.add(readLayout(f));
        }
        // Packing waits until every layout has added its region lines, and encode below reads the
        // x and y it assigns.
        writeAtlas();
        for (Layout l : layouts) {
            byte[] b = encode(l);
            String out = l.name.equals("m") ? "m.n" : l.name + ".l";
            // The size is checked after encoding, so an oversized layout stops the run before its
            // own file is written.
            if (b.length > 12000) throw new IllegalStateException(out + " is " + b.length + " bytes (> 12000)");
            write(new File(outDir, out), b);
        }
        writeStage();
        writeImages();
        writeSounds();
    }

    // ---- text helpers ----

    /** The lines of a table without comments and blank lines. */
    static List<String> lines(File f) throws IOException {
        List<String> out = new ArrayList<>();
        for (String s : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            // Everything from the first # on is a comment, so a value cannot contain #.
            int c = s.indexOf('#');
            if (c >= 0) s = s.substring(0, c);
            s = s.trim();
            if (s.length() > 0) out.add(s);
        }
        return out;
    }

    /**
     * Every count, size, offset and id passes through here, so encoded u16 fields stay within
     * 0..65535 and negative values are rejected rather than wrapped.
     */
    static int num(String s) {
        int v = Integer.parseInt(s);
        if (v < 0 || v > 65535) throw new IllegalArgumentException("value out of range 0..65535: " + s);
        return v;
    }

    /**
     * Eight hex digits are read as ARGB and any other length is made opaque: FF8000 becomes
     * 0xFFFF8000, while 80FF8000 keeps alpha 0x80.
     */
    static int color(String s) {
        long v = Long.parseLong(s, 16);
        return s.length() == 8 ? (int) v : (int) (v | 0xFF000000L);
    }

    static void write(File f, byte[] b) throws IOException {
        // Creating missing folders lets callers name nested paths such as s/0.wav.
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(b);
        }
    }

    // ---- font ----

    static void readFont() throws IOException {
        // rows stays null until the first "= X" header, so any lines before it are ignored.
        List<String> rows = null;
        char c = 0;
        List<String> all = Files.readAllLines(new File(dataDir, "font.txt").toPath(), StandardCharsets.UTF_8);
        // A closing header with no character flushes the last glyph; being two characters long, it
        // leaves c unchanged.
        all.add("= ");
        for (String s : all) {
            if (s.startsWith("= ")) {
                if (rows != null) glyphs.put(c, trim(rows));
                if (s.length() > 2) c = s.charAt(2);
                rows = new ArrayList<>();
            } else if (rows != null && s.trim().length() > 0) {
                rows.add(s.trim());
            }
        }
    }

    /** 9 rows, with the blank columns at both sides removed. */
    static boolean[][] trim(List<String> rows) {
        int w = 0;
        for (String r : rows) w = Math.max(w, r.length());
        // left starts past every column and right before the first, so the first '#' sets both; a
        // glyph needs at least one '#' and at most nine rows, or the array creation or the row
        // loop throws.
        int left = w, right = -1;
        for (String r : rows)
            for (int x = 0; x < r.length(); x++)
                if (r.charAt(x) == '#') { left = Math.min(left, x); right = Math.max(right, x); }
        // Example: rows ".#." and "##." give left 0 and right 1, so the glyph is 2 columns wide;
        // rows not given stay blank.
        boolean[][] g = new boolean[9][right - left + 1];
        for (int y = 0; y < rows.size(); y++)
            for (int x = left; x <= right; x++)
                g[y][x - left] = x < rows.get(y).length() && rows.get(y).charAt(x) == '#';
        return g;
    }

    /** Draws one glyph at (x, y): scaled ink with a one-pixel outline around it. */
    static void drawGlyph(BufferedImage img, boolean[][] g, int x, int y, int scale, int ink, int outline) {
        int w = g[0].length * scale, h = 9 * scale;
        // The loops reach one pixel past each edge for the outline; pass 0 paints outline where a
        // neighbour is inked but the pixel is not, and pass 1 paints the ink.
        for (int pass = 0; pass < 2; pass++)
            for (int py = -1; py <= h; py++)
                for (int px = -1; px <= w; px++) {
                    boolean on = inked(g, px, py, scale);
                    boolean near = false;
                    for (int dy = -1; dy <= 1; dy++)
                        for (int dx = -1; dx <= 1; dx++) near |= inked(g, px + dx, py + dy, scale);
                    // The +1 puts the left and top outline pixels at x and y, so a glyph fills a
                    // cell of w + 2 by h + 2.
                    int ix = x + 1 + px, iy = y + 1 + py;
                    if (ix < 0 || iy < 0 || ix >= img.getWidth() || iy >= img.getHeight()) continue;
                    // An outline of 0 means none, as "-" in fonts.txt gives.
                    if (pass == 0 && near && !on && outline != 0) img.setRGB(ix, iy, outline);
                    if (pass == 1 && on) img.setRGB(ix, iy, ink);
                }
    }

    static boolean inked(boolean[][] g, int px, int py, int scale) {
        // Needed because integer division rounds -1 / scale to 0, which would map the margin pixel
        // onto the first glyph cell.
        if (px < 0 || py < 0) return false;
        // Each glyph cell becomes a scale-by-scale block; at scale 2, pixel 5 falls in cell 2.
        int gx = px / scale, gy = py / scale;
        return gy < 9 && gx < g[0].length && g[gy][gx];
    }

    static int textWidth(String s, int scale) {
        int w = 0;
        // Known glyphs advance by their scaled width plus scale pixels of spacing and unknown
        // characters by 3 * scale, the same advances drawString uses.
        for (char ch : s.toCharArray()) w += glyphs.containsKey(ch) ? glyphs.get(ch)[0].length * scale + scale : 3 * scale;
        // The last spacing is dropped and 2 added for the outline: glyph widths 5 and 4 at scale 2
        // give 12 + 10 - 2 + 2 = 22.
        return w - scale + 2;
    }

    static void drawString(BufferedImage img, String s, int x, int y, int scale, int ink, int outline) {
        for (char ch : s.toCharArray()) {
            if (glyphs.containsKey(ch)) {
                drawGlyph(img, glyphs.get(ch), x, y, scale, ink, outline);
                x += glyphs.get(ch)[0].length * scale + scale;
            } else {
                x += 3 * scale;
            }
        }
    }

    /** fonts.txt: "FONT SCALE INK OUTLINE SPACING SPACE_WIDTH BASELINE" per line. */
    static void writeFonts() throws IOException {
        for (String line : lines(new File(dataDir, "fonts.txt"))) {
            String[] t = line.split("\\s+");
            // After the folder name come the scale, the ink colour, the outline colour or "-", and
            // then three numbers copied into the .dat header.
            int scale = num(t[1]), ink = color(t[2]), outline = t[3].equals("-") ? 0 : color(t[3]);
            int width = 0;
            // Each glyph gets a cell of its scaled width plus two outline pixels, and the cells
            // sit side by side with no gap.
            for (boolean[][] g : glyphs.values()) width += g[0].length * scale + 2;
            BufferedImage img = new BufferedImage(width, 9 * scale + 2, BufferedImage.TYPE_INT_ARGB);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dat = new DataOutputStream(bytes);
            // The header holds the glyph count, spacing, space width and baseline, one byte each;
            // writeByte keeps only the low eight bits.
            dat.writeByte(glyphs.size());
            dat.writeByte(Integer.parseInt(t[4]));
            dat.writeByte(num(t[5]));
            dat.writeByte(Integer.parseInt(t[6]));
            int x = 0;
            for (Map.Entry<Character, boolean[][]> e : glyphs.entrySet()) {
                // A reader finds a glyph's x by adding the widths before it, as x does here.
                int w = e.getValue()[0].length * scale + 2;
                drawGlyph(img, e.getValue(), x, 0, scale, ink, outline);
                // writeUTF writes a two-byte length and then the character's modified UTF-8 bytes;
                // the cell width follows as one byte.
                dat.writeUTF(String.valueOf(e.getKey()));
                dat.writeByte(w);
                x += w;
            }
            // Each line gets its own folder, named by its first field, holding font_0.png and
            // font_0.dat.
            File dir = new File(outDir, t[0]);
            dir.mkdirs();
            ImageIO.write(img, "png", new File(dir, "font_0.png"));
            write(new File(dir, "font_0.dat"), bytes.toByteArray());
        }
    }

    // ---- atlas ----

    /** region NAME W H FILL [border=RRGGBB] [bw=N] [sides=tblr] [shape=S] [label=TEXT] */
    static void addRegion(String[] t) {
        Region r = new Region();
        r.name = t[1];
        r.w = num(t[2]);
        r.h = num(t[3]);
        r.fill = color(t[4]);
        for (int i = 5; i < t.length; i++) {
            // Each option must be KEY=VALUE, since a token with no = makes substring throw; values
            // cannot hold spaces, because the line is split on whitespace.
            String k = t[i].substring(0, t[i].indexOf('=')), v = t[i].substring(t[i].indexOf('=') + 1);
            if (k.equals("border")) { r.border = color(v); r.hasBorder = true; }
            else if (k.equals("bw")) r.borderWidth = num(v);
            else if (k.equals("sides")) r.sides = v;
            else if (k.equals("shape")) r.shape = v;
            else if (k.equals("label")) r.label = v;
            else throw new IllegalArgumentException("unknown region option " + t[i]);
        }
        // Regions from atlas.txt and from layouts share this check, so a name repeated in any two
        // tables is rejected.
        if (regions.containsKey(r.name)) throw new IllegalArgumentException("region defined twice: " + r.name);
        regions.put(r.name, r);
    }

    /** Packs the regions in rows (tallest first) into one 1024-wide image and draws them. */
    static void writeAtlas() throws IOException {
        List<Region> list = new ArrayList<>(regions.values());
        // Tallest first; the sort is stable, so regions of equal height keep their definition
        // order.
        list.sort((a, b) -> b.h - a.h);
        int x = 0, y = 0, rowH = 0, width = 1024;
        for (Region r : list) {
            // Shelf packing leaves one blank pixel between regions and between rows: heights 40
            // and 30, both 600 wide, go to (0,0) and then, since 601 + 600 > 1024, to (0,41),
            // making the image 71 high.
            if (x + r.w > width) { x = 0; y += rowH + 1; rowH = 0; }
            r.x = x;
            r.y = y;
            x += r.w + 1;
            rowH = Math.max(rowH, r.h);
        }
        BufferedImage img = new BufferedImage(width, y + rowH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (Region r : list) drawRegion(img, g, r);
        g.dispose();
        new File(outDir, "img").mkdirs();
        ImageIO.write(img, "png", new File(outDir, "img/a.png"));
    }

    static void drawRegion(BufferedImage img, Graphics2D g, Region r) {
        // The clip keeps each shape inside its own rectangle, so nothing spills into the gap or
        // onto a neighbour.
        g.setClip(r.x, r.y, r.w, r.h);
        int x = r.x, y = r.y, w = r.w, h = r.h, b = r.borderWidth;
        Polygon p = null;
        // Triangles point toward the side they are named after, and diamond and pointer use the
        // box midpoints; p stays null for round, rect and unknown shapes.
        if (r.shape.equals("left")) p = new Polygon(new int[]{x + w, x + w, x}, new int[]{y, y + h, y + h / 2}, 3);
        if (r.shape.equals("right")) p = new Polygon(new int[]{x, x, x + w}, new int[]{y, y + h, y + h / 2}, 3);
        if (r.shape.equals("up")) p = new Polygon(new int[]{x, x + w, x + w / 2}, new int[]{y + h, y + h, y}, 3);
        if (r.shape.equals("down")) p = new Polygon(new int[]{x, x + w, x + w / 2}, new int[]{y, y, y + h}, 3);
        if (r.shape.equals("diamond")) p = new Polygon(new int[]{x + w / 2, x + w, x + w / 2, x}, new int[]{y, y + h / 2, y + h, y + h / 2}, 4);
        if (r.shape.equals("pointer")) p = new Polygon(new int[]{x, x + w, x + w / 2, x + w / 3, x}, new int[]{y, y + h / 2, y + h / 2, y + h, y + h}, 5);
        if (p != null) {
            // A bordered polygon is filled in the border colour and then covered by a shrunken
            // copy in the fill colour, which leaves the border as a rim.
            if (r.hasBorder) { g.setColor(new Color(r.border, true)); g.fillPolygon(p); }
            if (r.hasBorder) p = shrink(p, b);
            g.setColor(new Color(r.fill, true));
            g.fillPolygon(p);
        } else if (r.shape.equals("round")) {
            if (r.hasBorder) { g.setColor(new Color(r.border, true)); g.fillOval(x, y, w, h); }
            // With a border, the fill oval is inset by the border width on every side; without
            // one, it covers the whole box.
            int i = r.hasBorder ? b : 0;
            g.setColor(new Color(r.fill, true));
            g.fillOval(x + i, y + i, w - 2 * i, h - 2 * i);
        } else if (r.shape.equals("rect")) {
            g.setColor(new Color(r.fill, true));
            g.fillRect(x, y, w, h);
            if (r.hasBorder) {
                g.setColor(new Color(r.border, true));
                // Strips b pixels thick are painted over the fill only on the listed sides;
                // corners shared by two strips are simply painted twice.
                if (r.sides.contains("t")) g.fillRect(x, y, w, b);
                if (r.sides.contains("b")) g.fillRect(x, y + h - b, w, b);
                if (r.sides.contains("l")) g.fillRect(x, y, b, h);
                if (r.sides.contains("r")) g.fillRect(x + w - b, y, b, h);
            }
        } else if (p == null) {
            throw new IllegalArgumentException("unknown shape " + r.shape);
        }
        // drawString sets pixels with setRGB, which a Graphics2D clip does not limit, so the label
        // is not bound by this clip anyway.
        g.setClip(null);
        if (r.label != null) {
            // Underscores stand for spaces, because region lines are split on whitespace.
            String s = r.label.replace('_', ' ');
            // Scale 2 is used only when the label fits the width at that scale and the region is
            // at least 20 high.
            int scale = textWidth(s, 2) <= w && 20 <= h ? 2 : 1;
            // Centred: for w 100 and h 30, a label 22 wide at scale 2 starts 39 in and (30 - 16) /
            // 2 = 7 down, in white ink with a black outline.
            drawString(img, s, x + (w - textWidth(s, scale)) / 2, y + (h - 7 * scale - 2) / 2, scale, 0xFFFFFFFF, 0xFF000000);
        }
    }

    static Polygon shrink(Polygon p, int b) {
        // The centre is the mean of the vertices, not the centre of the area.
        double cx = 0, cy = 0;
        for (int i = 0; i < p.npoints; i++) { cx += p.xpoints[i]; cy += p.ypoints[i]; }
        cx /= p.npoints;
        cy /= p.npoints;
        Polygon q = new Polygon();
        for (int i = 0; i < p.npoints; i++) {
            // d is kept at 1 or more so that a vertex at the centre does not divide by zero.
            double dx = p.xpoints[i] - cx, dy = p.ypoints[i] - cy, d = Math.max(1, Math.hypot(dx, dy));
            // Each vertex moves 2b pixels toward the centre: for a 30 by 30 down triangle at the
            // origin with b 2, the centre is (15,10), and vertex (0,0), 18.03 away, moves to
            // (3,2).
            q.addPoint((int) Math.round(p.xpoints[i] - dx / d * b * 2), (int) Math.round(p.ypoints[i] - dy / d * b * 2));
        }
        return q;
    }

    // ---- layout tables ----

    static void expand(File f, List<String> out) throws IOException {
        // An include line is replaced, in place and recursively, by the lines of the named file,
        // whose path is taken relative to dataDir.
        for (String s : lines(f)) {
            if (s.startsWith("include ")) expand(new File(dataDir, s.substring(8).trim()), out);
            else out.add(s);
        }
    }

    static Layout readLayout(File f) throws IOException {
        Layout l = new Layout();
        // The name is the file's first letter, which chooses the output name in main.
        l.name = f.getName().substring(0, 1);
        List<String> all = new ArrayList<>();
        expand(f, all);
        // Parser state: parts takes art and box lines, frames takes frame lines, and scene takes
        // place, sprite, text and next lines; a line whose block is not open throws a null
        // pointer, which is reported below.
        List<Part> parts = null;
        List<List<Part>> frames = null;
        Scene scene = null;
        for (String s : all) {
            String[] t = s.split("\\s+");
            String k = t[0];
            try {
                if (k.equals("region")) {
                    addRegion(t);
                } else if (k.equals("sprite") && t.length == 2) {
                    frames = new ArrayList<>();
                    // Clearing parts means art and box lines need a frame line before them.
                    scene = null;
                    parts = null;
                    // put returns the previous value, so a non-null result means the id was
                    // already used.
                    if (l.sprites.put(num(t[1]), frames) != null) throw new IllegalArgumentException("sprite defined twice");
                } else if (k.equals("frame")) {
                    parts = new ArrayList<>();
                    frames.add(parts);
                } else if (k.equals("group")) {
                    parts = new ArrayList<>();
                    scene = null;
                    if (l.groups.put(num(t[1]), parts) != null) throw new IllegalArgumentException("group defined twice");
                } else if (k.equals("art") || k.equals("box")) {
                    Part p = new Part();
                    if (k.equals("art")) {
                        p.region = t[1];
                        p.dx = num(t[2]);
                        p.dy = num(t[3]);
                    } else {
                        p.tileSet = 1;
                        p.bw = num(t[1]);
                        p.bh = num(t[2]);
                        p.dx = num(t[3]);
                        p.dy = num(t[4]);
                    }
                    parts.add(p);
                } else if (k.equals("scene")) {
                    scene = new Scene();
                    if (l.scenes.put(num(t[1]), scene) != null) throw new IllegalArgumentException("scene defined twice");
                } else if (k.equals("place")) {
                    // A group placement fills the same five fields as a sprite placement, with the
                    // flag and value left at 0.
                    scene.groups.add(new int[]{num(t[1]), 0, 0, num(t[2]), num(t[3])});
                } else if (k.equals("sprite")) {
                    // "sprite ID X Y bottom N" sets the flag to 1 and the value to N; "bottom"
                    // without N is not recognised and gives 0 and 0.
                    boolean bottom = t.length > 5 && t[4].equals("bottom");
                    scene.sprites.add(new int[]{num(t[1]), bottom ? 1 : 0, bottom ? num(t[5]) : 0, num(t[2]), num(t[3])});
                } else if (k.equals("text")) {
                    int[] r = new int[7];
                    for (int i = 0; i < 7; i++) r[i] = num(t[i + 1]);
                    // Only the first field (at most 5), the second (at most 255) and the last
                    // (nonzero) are checked here; fields 5 and 6 must also fit a byte, which
                    // encode checks.
                    if (r[0] > 5 || r[1] > 255 || r[6] == 0) throw new IllegalArgumentException("bad text record");
                    scene.texts.add(r);
                } else if (k.equals("next")) {
                    scene.next = num(t[1]);
                    scene.delay = num(t[2]);
                } else if (k.equals("section5")) {
                    l.section5.add(new int[]{num(t[1]), num(t[2])});
                } else {
                    throw new IllegalArgumentException("unknown statement");
                }
            } catch (RuntimeException e) {
                // Any failure, including a missing field or a statement outside its block, is
                // rethrown with the file name and the line; lines from an included file carry the
                // including file's name.
                throw new IllegalArgumentException(f.getName() + ": " + s + ": " + e.getMessage(), e);
            }
        }
        return l;
    }

    static void u8(ByteArrayOutputStream o, int v) {
        // Out-of-range values are rejected, not truncated, so any id or count over 255 stops the
        // run.
        if (v < 0 || v > 255) throw new IllegalArgumentException("byte out of range: " + v);
        o.write(v);
    }

    static void u16(ByteArrayOutputStream o, int v) {
        // Writes big-endian, high byte first; write(int) keeps only the low eight bits of each
        // call.
        o.write(v >> 8);
        o.write(v);
    }

    /**
     * Each part takes 7 bytes: tile set, frame index, x offset and y offset.
     */
    static void writeParts(ByteArrayOutputStream o, List<Part> parts) {
        for (Part p : parts) {
            u8(o, p.tileSet);
            u16(o, p.frame);
            u16(o, p.dx);
            u16(o, p.dy);
        }
    }

    static byte[] encode(Layout l) {
        // Tile frames: ART = the regions this file uses, BOX = one frame per box size.
        List<String> art = new ArrayList<>();
        List<String> box = new ArrayList<>();
        List<List<Part>> all = new ArrayList<>(l.groups.values());
        for (List<List<Part>> frames : l.sprites.values()) all.addAll(frames);
        // Frame indexes follow first use, groups by id and then sprite frames by id, so within one
        // layout a region or box size always gets the same index.
        for (List<Part> parts : all)
            for (Part p : parts) {
                List<String> list = p.tileSet == 0 ? art : box;
                String key = p.tileSet == 0 ? p.region : p.bw + "x" + p.bh;
                // The region may be defined in any table, since the region map is shared.
                if (p.tileSet == 0 && !regions.containsKey(key)) throw new IllegalArgumentException(l.name + ".txt: no region " + key);
                if (!list.contains(key)) list.add(key);
                p.frame = list.indexOf(key);
            }
        // Sections 3, 6 and 7 stay empty here but still get a count byte in the header.
        List<List<byte[]>> sections = new ArrayList<>();
        for (int i = 0; i < 8; i++) sections.add(new ArrayList<byte[]>());
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (String name : art) {
            Region r = regions.get(name);
            // An art frame is a 0 byte followed by the region's atlas x, y, w and h; box frames
            // below write x and y as 0 followed by the box size.
            u8(o, 0); u16(o, r.x); u16(o, r.y); u16(o, r.w); u16(o, r.h);
        }
        sections.get(0).add(o.toByteArray());
        o = new ByteArrayOutputStream();
        for (String size : box) {
            String[] wh = size.split("x");
            u8(o, 0); u16(o, 0); u16(o, 0); u16(o, num(wh[0])); u16(o, num(wh[1]));
        }
        sections.get(0).add(o.toByteArray());
        // Ids run from 0 to the largest defined, so a missing id becomes an empty group with count
        // 0 and later ids keep their positions.
        for (int id = 0; !l.groups.isEmpty() && id <= l.groups.lastKey(); id++) {
            List<Part> parts = l.groups.containsKey(id) ? l.groups.get(id) : new ArrayList<Part>();
            o = new ByteArrayOutputStream();
            u8(o, parts.size());
            writeParts(o, parts);
            sections.get(1).add(o.toByteArray());
        }
        for (int id = 0; !l.sprites.isEmpty() && id <= l.sprites.lastKey(); id++) {
            List<List<Part>> frames = l.sprites.get(id);
            // A missing sprite id, or a sprite with no frame lines, is written as one frame with
            // no parts.
            if (frames == null || frames.isEmpty()) {
                frames = new ArrayList<>();
                frames.add(new ArrayList<Part>());
            }
            o = new ByteArrayOutputStream();
            u8(o, frames.size());
            u8(o, 0);
            // first is the index of a frame's first part among all the sprite's parts: frames of 2
            // and 3 parts give (0, 2) and (2, 3), followed by the five parts.
            int first = 0;
            for (List<Part> f : frames) {
                u16(o, first);
                if (f.size() > 127) throw new IllegalArgumentException("more than 127 parts in a frame of sprite " + id);
                u8(o, f.size());
                first += f.size();
            }
            for (List<Part> f : frames) writeParts(o, f);
            sections.get(2).add(o.toByteArray());
        }
        for (int id = 0; !l.scenes.isEmpty() && id <= l.scenes.lastKey(); id++) {
            // A scene id left out is written with the defaults: no records, next 255 and delay 0.
            Scene s = l.scenes.containsKey(id) ? l.scenes.get(id) : new Scene();
            for (int[] r : s.sprites)
                if (!l.sprites.containsKey(r[0])) throw new IllegalArgumentException(l.name + ".txt: scene " + id + ": no sprite " + r[0]);
            for (int[] r : s.groups)
                if (!l.groups.containsKey(r[0])) throw new IllegalArgumentException(l.name + ".txt: scene " + id + ": no group " + r[0]);
            // Limits are at most 16 sprite placements and 255 text records per scene.
            if (s.sprites.size() > 16 || s.texts.size() > 255) throw new IllegalArgumentException(l.name + ".txt: scene " + id + ": more than 16 sprite records");
            o = new ByteArrayOutputStream();
            // Groups and then sprites are each written as a count byte followed by 8-byte records,
            // so ids and flags must fit a byte.
            for (List<int[]> recs : List.of(s.groups, s.sprites)) {
                u8(o, recs.size());
                for (int[] r : recs) { u8(o, r[0]); u8(o, r[1]); u16(o, r[2]); u16(o, r[3]); u16(o, r[4]); }
            }
            u8(o, s.texts.size());
            for (int[] r : s.texts) {
                // A text record takes 11 bytes: the seven fields as byte, byte, u16, u16, byte,
                // byte, u16, then a zero byte.
                u8(o, r[0]); u8(o, r[1]); u16(o, r[2]); u16(o, r[3]); u8(o, r[4]); u8(o, r[5]); u16(o, r[6]); u8(o, 0);
            }
            // Eight zero bytes come before next and delay, each of which must fit a byte.
            for (int i = 0; i < 8; i++) u8(o, 0);
            u8(o, s.next);
            u8(o, s.delay);
            sections.get(4).add(o.toByteArray());
        }
        for (int[] e : l.section5) {
            o = new ByteArrayOutputStream();
            u16(o, e[0]);
            u16(o, e[1]);
            sections.get(5).add(o.toByteArray());
        }
        // header: 0, N = 2 tileset images {0 = /img/a.png, 255 = none}, then 8 offset tables
        int pos = 4;
        for (List<byte[]> s : sections) pos += 1 + 2 * s.size();
        o = new ByteArrayOutputStream();
        u8(o, 0); u8(o, 2); u8(o, 0); u8(o, 255);
        for (List<byte[]> s : sections) {
            u8(o, s.size());
            // Offsets are assigned in the same section and entry order in which the data is
            // appended below; as u16 values they rely on main's 12000-byte cap.
            for (byte[] b : s) { u16(o, pos); pos += b.length; }
        }
        for (List<byte[]> s : sections)
            for (byte[] b : s) o.write(b, 0, b.length);
        return o.toByteArray();
    }

    // ---- stage.d, images, sounds ----

    /** stage.txt: "INDEX VALUE" lines; indexes left out are 0. */
    static void writeStage() throws IOException {
        // A tree map puts the largest index last; the table needs at least one line, or lastKey
        // throws.
        TreeMap<Integer, Integer> v = new TreeMap<>();
        for (String line : lines(new File(dataDir, "stage.txt"))) {
            String[] t = line.split("\\s+");
            // A repeated index stops the run instead of overwriting the earlier value.
            if (v.put(Integer.parseInt(t[0]), Integer.parseInt(t[1])) != null) throw new IllegalArgumentException("stage.txt: index twice: " + t[0]);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // Lines "0 5" and "3 7" give count 4 and values 5, 0, 0, 7, each written as a big-endian
        // int.
        int count = v.lastKey() + 1;
        o.writeInt(count);
        for (int i = 0; i < count; i++) o.writeInt(v.containsKey(i) ? v.get(i) : 0);
        write(new File(outDir, "stage.d"), bytes.toByteArray());
    }

    /** images.txt: "PATH W H FILL [text ...]": a flat picture with an optional centred caption. */
    static void writeImages() throws IOException {
        for (String line : lines(new File(dataDir, "images.txt"))) {
            // A limit of 5 keeps the whole caption, spaces included, in the last field.
            String[] t = line.split("\\s+", 5);
            BufferedImage img = new BufferedImage(num(t[1]), num(t[2]), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(color(t[3]), true));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.dispose();
            if (t.length > 4) {
                // "|" separates caption lines, each centred across the width at scale 2 and 24
                // pixels apart; the block is centred vertically, so two lines on a 120-high
                // picture start at 36 and 60.
                String[] text = t[4].split("\\|");
                for (int i = 0; i < text.length; i++) {
                    int y = (img.getHeight() - text.length * 24) / 2 + i * 24;
                    drawString(img, text[i], (img.getWidth() - textWidth(text[i], 2)) / 2, y, 2, 0xFFFFFFFF, 0xFF000000);
                }
            }
            File f = new File(outDir, t[0]);
            f.getParentFile().mkdirs();
            ImageIO.write(img, "png", f);
        }
    }

    /** Six short silent sounds: 8 kHz, 8-bit, mono PCM WAV, 0.1 s. */
    static void writeSounds() throws IOException {
        // 800 samples is 0.1 s at 8000 samples per second, one byte each.
        int n = 800;
        for (int i = 0; i < 6; i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bytes);
            o.writeBytes("RIFF");
            // WAV fields are little-endian while DataOutputStream writes big-endian, hence
            // reverseBytes; the RIFF size is the data plus the 44-byte header minus the 8 bytes of
            // the RIFF id and size.
            o.writeInt(Integer.reverseBytes(36 + n));
            o.writeBytes("WAVEfmt ");
            // The fmt chunk holds size 16, format 1 (PCM), one channel, 8000 Hz, byte rate 8000
            // (rate x 1 channel x 1 byte), block align 1 and 8 bits.
            o.writeInt(Integer.reverseBytes(16));
            o.writeShort(Short.reverseBytes((short) 1));
            o.writeShort(Short.reverseBytes((short) 1));
            o.writeInt(Integer.reverseBytes(8000));
            o.writeInt(Integer.reverseBytes(8000));
            o.writeShort(Short.reverseBytes((short) 1));
            o.writeShort(Short.reverseBytes((short) 8));
            o.writeBytes("data");
            o.writeInt(Integer.reverseBytes(n));
            // 8-bit PCM samples are unsigned, so 128 is the silent midpoint.
            for (int k = 0; k < n; k++) o.writeByte(128);
            write(new File(outDir, "s/" + i + ".wav"), bytes.toByteArray());
        }
    }
}
