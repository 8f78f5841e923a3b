// In-memory store of the replacement server (seed data, users, posts, files); not the original backend.
package stubserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Store {
    static final Charset UTF8 = Charset.forName("UTF-8");

    static final class User {
        int id;
        String phone, password, name = "", address = "", logo = "";
    }

    /** One post of any kind; cat = category (market, convenience), house_type, job_type or loan_type. */
    static final class Post {
        int id, type, userId, areaId, cat;
        String images = "", head = "", addTime;
        final Map<String, String> f = new HashMap<String, String>();

        String get(String k) {
            String v = f.get(k);
            return v == null ? "" : v;
        }

        /** Picture of the list rows: head portrait (job, loan) or first of images. */
        String image() {
            String s = (type == 2 || type == 5) ? head : images;
            int i = s.indexOf(',');
            return i < 0 ? s : s.substring(0, i);
        }
    }

    static final class Lawyer {
        int id;
        String name, phone, description, image;
        final List<String[]> reviews = new ArrayList<String[]>();
    }

    static final class Discount {
        int id, group;
        String title, price;
    }

    // seed
    final Map<Integer, String> areas = new LinkedHashMap<Integer, String>();
    final Map<Integer, List<String>> categories = new HashMap<Integer, List<String>>();
    final List<String[]> ads = new ArrayList<String[]>();
    final Map<Integer, Lawyer> lawyers = new LinkedHashMap<Integer, Lawyer>();
    final Map<Integer, Discount> discounts = new LinkedHashMap<Integer, Discount>();
    int version = 1;
    String download = "/download/shangcaigang.apk";

    // live data
    final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    final TreeMap<Integer, Post> posts = new TreeMap<Integer, Post>();
    /** user id -> "type:id" in collection order. */
    final Map<Integer, List<String>> collections = new HashMap<Integer, List<String>>();
    final Map<String, Integer> visits = new HashMap<String, Integer>();
    final List<String[]> orders = new ArrayList<String[]>();
    final List<String> crashes = new ArrayList<String>();
    /** lower-case path -> bytes and content type. */
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    final Map<String, String> fileTypes = new HashMap<String, String>();
    /** request fingerprint -> {time, reply} for resent creates. */
    final Map<String, Object[]> recent = new HashMap<String, Object[]>();
    int nextUser = 1, nextPost = 1, nextFile = 1, nextOrder = 1;

    static Store load(InputStream in) throws IOException {
        Store s = new Store();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, UTF8));
        String line;
        int n = 0;
        while ((line = r.readLine()) != null) {
            n++;
            line = line.trim();
            if (line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            try {
                s.seedLine(f);
            } catch (RuntimeException e) {
                throw new IOException("seed line " + n + ": " + line + " (" + e + ")");
            }
        }
        for (String[] ad : s.ads) {
            s.putFile(ad[0], png(640, 240, ad[0].hashCode()), "image/png");
        }
        for (Lawyer l : s.lawyers.values()) {
            s.putFile(l.image, png(120, 120, l.image.hashCode()), "image/png");
        }
        s.putFile(s.download, apk(), "application/vnd.android.package-archive");
        return s;
    }

    private void seedLine(String[] f) {
        String k = f[0];
        if (k.equals("area")) {
            areas.put(Integer.parseInt(f[1]), f[2]);
        } else if (k.equals("category")) {
            int gid = Integer.parseInt(f[1]);
            List<String> l = categories.get(gid);
            if (l == null) {
                categories.put(gid, l = new ArrayList<String>());
            }
            if (Integer.parseInt(f[2]) != l.size() + 1) {
                throw new IllegalArgumentException("category ids must be 1..n in order");
            }
            l.add(f[3]);
        } else if (k.equals("ad")) {
            ads.add(new String[]{f[1], f[2]});
        } else if (k.equals("lawyer")) {
            Lawyer l = new Lawyer();
            l.id = Integer.parseInt(f[1]);
            l.name = f[2];
            l.phone = f[3];
            l.description = f[4];
            l.image = f[5];
            lawyers.put(l.id, l);
        } else if (k.equals("discount")) {
            Discount d = new Discount();
            d.group = Integer.parseInt(f[1]);
            d.id = Integer.parseInt(f[2]);
            d.title = f[3];
            d.price = f[4];
            discounts.put(d.id, d);
        } else if (k.equals("version")) {
            version = Integer.parseInt(f[1]);
        } else if (k.equals("download")) {
            download = f[1];
        } else {
            throw new IllegalArgumentException("unknown kind " + k);
        }
    }

    void putFile(String path, byte[] b, String type) {
        files.put(path.toLowerCase(), b);
        fileTypes.put(path.toLowerCase(), type);
    }

    /** Stores an uploaded picture and answers its server-relative path. */
    String putImage(byte[] b) {
        String ext = "png", type = "image/png";
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
            ext = "jpg";
            type = "image/jpeg";
        } else if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            ext = "gif";
            type = "image/gif";
        }
        String path = "/upload/" + (nextFile++) + "." + ext;
        putFile(path, b, type);
        return path;
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int w, int h, int seed) {
        int rgb = (seed & 0x7f7f7f) | 0x404040;
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(raw);
            byte[] row = new byte[1 + w * 3];
            for (int x = 0; x < w; x++) {
                row[1 + x * 3] = (byte) (rgb >> 16);
                row[2 + x * 3] = (byte) (rgb >> 8);
                row[3 + x * 3] = (byte) rgb;
            }
            for (int y = 0; y < h; y++) {
                z.write(row);
            }
            z.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            int32(ihdr, w);
            int32(ihdr, h);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void int32(ByteArrayOutputStream o, int v) {
        o.write(v >>> 24);
        o.write(v >>> 16);
        o.write(v >>> 8);
        o.write(v);
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int32(out, data.length);
        byte[] t = type.getBytes(UTF8);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int32(out, (int) crc.getValue());
    }

    /** The served download: a small zip standing in for the package. */
    private static byte[] apk() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ZipOutputStream z = new ZipOutputStream(b);
            z.putNextEntry(new ZipEntry("README.txt"));
            z.write("Stand-in package served by the replacement server.\n".getBytes(UTF8));
            z.closeEntry();
            z.close();
            return b.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
