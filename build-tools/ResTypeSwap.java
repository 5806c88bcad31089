import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Swaps two type ids of the app package (0x7f) in an aapt-built resource apk and its R.java
 * files: in resources.arsc (type chunks, the type name pool, every reference in entries and
 * bags) and in every compiled XML file (resource maps, attribute and CDATA values).
 * Usage: java ResTypeSwap.java TYPE_A TYPE_B IN.apk OUT.apk R_SOURCE_DIR R_OUT_DIR
 */
public class ResTypeSwap {
    static int a;
    static int b;

    public static void main(String[] args) throws IOException {
        a = Integer.decode(args[0]);
        b = Integer.decode(args[1]);
        rewriteApk(Paths.get(args[2]), Paths.get(args[3]));
        rewriteR(Paths.get(args[4]), Paths.get(args[5]));
    }

    static int swapType(int type) {
        return type == a ? b : type == b ? a : type;
    }

    static int swapId(int id) {
        if ((id >>> 24) != 0x7f) {
            return id;
        }
        int type = (id >>> 16) & 0xff;
        return (id & 0xff00ffff) | (swapType(type) << 16);
    }

    static void rewriteApk(Path in, Path out) throws IOException {
        Files.createDirectories(out.toAbsolutePath().getParent());
        try (ZipFile zip = new ZipFile(in.toFile());
             ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(out))) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                byte[] data;
                try (InputStream is = zip.getInputStream(entry)) {
                    data = is.readAllBytes();
                }
                ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (entry.getName().equals("resources.arsc")) {
                    table(buf);
                } else if (entry.getName().endsWith(".xml") && data.length >= 8 && buf.getShort(0) == 0x0003) {
                    xml(buf);
                }
                ZipEntry copy = new ZipEntry(entry.getName());
                copy.setMethod(entry.getMethod());
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setSize(data.length);
                    copy.setCompressedSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                zos.putNextEntry(copy);
                zos.write(data);
                zos.closeEntry();
            }
        }
    }

    // Res_value: size(2) res0(1) dataType(1) data(4). Types 1, 2, 7, 8 hold resource ids.
    static void value(ByteBuffer buf, int at) {
        int dataType = buf.get(at + 3) & 0xff;
        if (dataType == 1 || dataType == 2 || dataType == 7 || dataType == 8) {
            buf.putInt(at + 4, swapId(buf.getInt(at + 4)));
        }
    }

    static void table(ByteBuffer buf) {
        int headerSize = buf.getShort(2) & 0xffff;
        int end = buf.getInt(4);
        for (int chunk = headerSize; chunk < end; chunk += buf.getInt(chunk + 4)) {
            if (buf.getShort(chunk) == 0x0200) {
                tablePackage(buf, chunk);
            }
        }
    }

    static void tablePackage(ByteBuffer buf, int pkg) {
        if (buf.getInt(pkg + 8) != 0x7f) {
            return;
        }
        int size = buf.getInt(pkg + 4);
        int typeStrings = pkg + buf.getInt(pkg + 8 + 4 + 256);
        // Type id N is string N-1: swapping two offsets swaps the two names.
        int count = buf.getInt(typeStrings + 8);
        int offsets = typeStrings + (buf.getShort(typeStrings + 2) & 0xffff);
        if (a > count || b > count) {
            throw new IllegalStateException("type id beyond the type string pool (" + count + " types)");
        }
        int ia = offsets + 4 * (a - 1);
        int ib = offsets + 4 * (b - 1);
        int oa = buf.getInt(ia);
        buf.putInt(ia, buf.getInt(ib));
        buf.putInt(ib, oa);
        buf.putInt(typeStrings + 16, buf.getInt(typeStrings + 16) & ~1);

        for (int chunk = pkg + (buf.getShort(pkg + 2) & 0xffff); chunk < pkg + size; chunk += buf.getInt(chunk + 4)) {
            int type = buf.getShort(chunk) & 0xffff;
            if (type == 0x0202) {
                buf.put(chunk + 8, (byte) swapType(buf.get(chunk + 8) & 0xff));
            } else if (type == 0x0201) {
                tableType(buf, chunk);
            }
        }
    }

    static void tableType(ByteBuffer buf, int chunk) {
        buf.put(chunk + 8, (byte) swapType(buf.get(chunk + 8) & 0xff));
        if ((buf.get(chunk + 9) & 0x01) != 0) {
            throw new IllegalStateException("sparse type chunks are not handled");
        }
        int entryCount = buf.getInt(chunk + 12);
        int entriesStart = chunk + buf.getInt(chunk + 16);
        int offsets = chunk + (buf.getShort(chunk + 2) & 0xffff);
        for (int i = 0; i < entryCount; i++) {
            int offset = buf.getInt(offsets + 4 * i);
            if (offset == -1) {
                continue;
            }
            int entry = entriesStart + offset;
            int entrySize = buf.getShort(entry) & 0xffff;
            int flags = buf.getShort(entry + 2) & 0xffff;
            if ((flags & 0x0001) == 0) {
                value(buf, entry + entrySize);
                continue;
            }
            // ResTable_map_entry: parent and count follow the key; then ResTable_map (name, value).
            buf.putInt(entry + 8, swapId(buf.getInt(entry + 8)));
            int mapCount = buf.getInt(entry + 12);
            for (int m = 0, map = entry + entrySize; m < mapCount; m++, map += 12) {
                buf.putInt(map, swapId(buf.getInt(map)));
                value(buf, map + 4);
            }
        }
    }

    static void xml(ByteBuffer buf) {
        int end = buf.getInt(4);
        for (int chunk = buf.getShort(2) & 0xffff; chunk < end; chunk += buf.getInt(chunk + 4)) {
            int type = buf.getShort(chunk) & 0xffff;
            int headerSize = buf.getShort(chunk + 2) & 0xffff;
            int size = buf.getInt(chunk + 4);
            if (type == 0x0180) {
                for (int at = chunk + headerSize; at < chunk + size; at += 4) {
                    buf.putInt(at, swapId(buf.getInt(at)));
                }
            } else if (type == 0x0102) {
                int ext = chunk + headerSize;
                int attrStart = buf.getShort(ext + 8) & 0xffff;
                int attrSize = buf.getShort(ext + 10) & 0xffff;
                int attrCount = buf.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < attrCount; i++) {
                    value(buf, ext + attrStart + i * attrSize + 12);
                }
            } else if (type == 0x0104) {
                value(buf, chunk + headerSize + 4);
            }
        }
    }

    static void rewriteR(Path from, Path to) throws IOException {
        Pattern id = Pattern.compile("0x7f([0-9a-f]{2})([0-9a-f]{4})");
        List<Path> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(from)) {
            walk.filter(p -> p.toString().endsWith(".java")).forEach(files::add);
        }
        for (Path file : files) {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            Matcher m = id.matcher(text);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                int type = swapType(Integer.parseInt(m.group(1), 16));
                m.appendReplacement(sb, String.format("0x7f%02x%s", type, m.group(2)));
            }
            m.appendTail(sb);
            Path target = to.resolve(from.relativize(file));
            Files.createDirectories(target.getParent());
            Files.writeString(target, sb.toString(), StandardCharsets.UTF_8);
        }
    }
}
