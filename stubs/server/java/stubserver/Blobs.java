// Stand-in for the messaging API server / sign-in page / upload host (tests and the start command): byte helpers.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Blobs {
    private Blobs() {
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                // Each PNG scanline is a filter byte of 0 followed by w RGB triples; write keeps
                // only the low byte of each shifted value.
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) {
                        z.write(rgb >> 16);
                        z.write(rgb >> 8);
                        z.write(rgb);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream i = new DataOutputStream(ihdr);
            i.writeInt(w);
            i.writeInt(h);
            i.write(new byte[]{8, 2, 0, 0, 0});
            chunk(d, "IHDR", ihdr.toByteArray());
            chunk(d, "IDAT", raw.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** {width, height} of a PNG or JPEG, {0, 0} if unknown. */
    static int[] size(byte[] b) {
        if (b.length > 24 && (b[0] & 255) == 0x89 && b[1] == 'P') {
            // Uses the low two bytes of the four-byte IHDR width and height, so it covers sizes up
            // to 65535.
            return new int[]{u16(b, 18), u16(b, 22)};
        }
        int i = 2;
        while (i + 9 < b.length && (b[i] & 255) == 0xFF) {
            int m = b[i + 1] & 255;
            // A JPEG start-of-frame segment stores height then width; any other segment is skipped
            // using its two-byte length.
            if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
                return new int[]{u16(b, i + 7), u16(b, i + 5)};
            }
            i += 2 + u16(b, i + 2);
        }
        return new int[]{0, 0};
    }

    private static int u16(byte[] b, int i) {
        return ((b[i] & 255) << 8) | (b[i + 1] & 255);
    }

    /** The first part of a multipart body that carries a filename (else the first part), or null. */
    static byte[] firstFile(byte[] body, String contentType) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = "--" + contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
        String s = new String(body, StandardCharsets.ISO_8859_1);
        byte[] first = null;
        int p = s.indexOf(boundary);
        while (p >= 0) {
            int head = p + boundary.length() + 2;
            int end = s.indexOf("\r\n\r\n", head);
            int next = s.indexOf("\r\n" + boundary, head);
            if (end < 0 || next < 0 || end > next) {
                break;
            }
            byte[] data = s.substring(end + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            if (s.substring(head, end).toLowerCase().contains("filename=")) {
                return data;
            }
            if (first == null) {
                first = data;
            }
            p = next + 2;
        }
        return first;
    }
}
