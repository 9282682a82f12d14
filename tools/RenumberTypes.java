/*
 * Build step (JDK only): aapt v1 always gives the attr type the id 1, while the committed R.java
 * numbers drawable 0x7f01, mipmap 0x7f02 and xml 0x7f03. This moves attr to the last type id and
 * every other type down by one, in resources.arsc and in the package's compiled XML files.
 * Usage: java tools/RenumberTypes.java in.ap_ out.ap_
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class RenumberTypes {
    static int typeCount;

    public static void main(String[] args) throws Exception {
        try (ZipFile in = new ZipFile(args[0]);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            byte[] arsc = in.getInputStream(in.getEntry("resources.arsc")).readAllBytes();
            ByteBuffer table = ByteBuffer.wrap(arsc).order(ByteOrder.LITTLE_ENDIAN);
            for (ZipEntry e : Collections.list(in.entries())) {
                byte[] data = e.getName().equals("resources.arsc") ? arsc : in.getInputStream(e).readAllBytes();
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (data == arsc) fixTable(table);
                else if (e.getName().endsWith(".xml") && data.length > 8 && b.getShort(0) == 0x0003) fixXml(b);
                ZipEntry o = new ZipEntry(e.getName());
                o.setMethod(e.getMethod());
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    o.setSize(data.length);
                    o.setCrc(crc.getValue());
                }
                out.putNextEntry(o);
                out.write(data);
                out.closeEntry();
            }
        }
    }

    /** Type ids: attr (1) goes last, the others one down. */
    static int type(int id) { return id == 1 ? typeCount : id - 1; }

    static int resId(int id) {
        int t = (id >>> 16) & 0xFF;
        return (id >>> 24) == 0x7F && t != 0 ? (id & 0xFF00FFFF) | (type(t) << 16) : id;
    }

    /** A Res_value at off: references and attribute references carry ids. */
    static void fixValue(ByteBuffer b, int off) {
        int dataType = b.get(off + 3) & 0xFF;
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08)
            b.putInt(off + 4, resId(b.getInt(off + 4)));
    }

    static void fixTable(ByteBuffer b) {
        for (int c = b.getShort(2); c < b.limit(); c += b.getInt(c + 4)) {
            if (b.getShort(c) != 0x0200) continue;
            int typeStrings = c + b.getInt(c + 268);
            typeCount = b.getInt(typeStrings + 8);
            // The type string pool's offsets follow its header: reorder them as the ids move.
            int offsets = typeStrings + b.getShort(typeStrings + 2);
            int[] old = new int[typeCount];
            for (int i = 0; i < typeCount; i++) old[i] = b.getInt(offsets + 4 * i);
            for (int i = 0; i < typeCount; i++) b.putInt(offsets + 4 * (type(i + 1) - 1), old[i]);
            int end = c + b.getInt(c + 4);
            for (int s = c + b.getShort(c + 2); s < end; s += b.getInt(s + 4)) {
                int kind = b.getShort(s);
                if (kind == 0x0202 || kind == 0x0201) b.put(s + 8, (byte) type(b.get(s + 8) & 0xFF));
                if (kind == 0x0201) fixEntries(b, s);
            }
        }
    }

    static void fixEntries(ByteBuffer b, int s) {
        int count = b.getInt(s + 12), entries = s + b.getInt(s + 16), offsets = s + b.getShort(s + 2);
        for (int i = 0; i < count; i++) {
            int off = b.getInt(offsets + 4 * i);
            if (off == -1) continue;
            int e = entries + off, size = b.getShort(e);
            if ((b.getShort(e + 2) & 0x0001) == 0) { fixValue(b, e + size); continue; }
            // A map entry: parent reference, then (name, value) pairs.
            b.putInt(e + 8, resId(b.getInt(e + 8)));
            for (int m = 0, p = e + size; m < b.getInt(e + 12); m++, p += 12) {
                b.putInt(p, resId(b.getInt(p)));
                fixValue(b, p + 4);
            }
        }
    }

    static void fixXml(ByteBuffer b) {
        for (int c = b.getShort(2); c < b.limit(); c += b.getInt(c + 4)) {
            int kind = b.getShort(c), header = b.getShort(c + 2), end = c + b.getInt(c + 4);
            if (kind == 0x0180) {
                for (int p = c + header; p < end; p += 4) b.putInt(p, resId(b.getInt(p)));
            } else if (kind == 0x0102) {
                int ext = c + header, start = b.getShort(ext + 8), size = b.getShort(ext + 10);
                for (int a = 0; a < b.getShort(ext + 12); a++) fixValue(b, ext + start + a * size + 12);
            }
        }
    }
}
