import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Builds the game's resource pack from readable sources: java tools/Pack.java SOURCE_DIR OUT_DIR.
 * Each source file becomes one entry, OUT_DIR/N in index order, every byte stored 8 higher, and
 * OUT_DIR/resource0.pak is the index (base, count, then name, offset and length per entry).
 * A source is turned into the entry's format by its ending, which is then dropped:
 * NAME.txt (and NAME.pnc.txt) - text lines: a FE FF header, UTF-16BE, CR LF between lines;
 * NAME.script                - a script, stored as a 16-bit length and UTF-16BE;
 * NAME.num                   - binary numbers: "b", "s", "i" switch to 1, 2 or 4 byte values, "#" comments;
 * anything else (PNG)        - stored as it is.
 */
public class Pack {
    public static void main(String[] args) throws Exception {
        File[] sources = new File(args[0]).listFiles();
        // listFiles gives no order. Sorting fixes the numbering, so entry N is the Nth source by
        // name.
        Arrays.sort(sources);
        File out = new File(args[1]);
        out.mkdirs();
        ByteArrayOutputStream indexBytes = new ByteArrayOutputStream();
        DataOutputStream index = new DataOutputStream(indexBytes);
        // The base is always 0. The count is a short.
        index.writeShort(0);
        index.writeShort(sources.length);
        long offset = 0;
        for (int i = 0; i < sources.length; i++) {
            String name = sources[i].getName();
            byte[] data = Files.readAllBytes(sources[i].toPath());
            // NAME.pnc.txt also ends in .txt, and only .txt is cut, so the entry is named
            // NAME.pnc.
            if (name.endsWith(".txt")) {
                name = name.substring(0, name.length() - 4);
                data = lines(new String(data, StandardCharsets.UTF_8));
            } else if (name.endsWith(".script")) {
                name = name.substring(0, name.length() - 7);
                data = script(new String(data, StandardCharsets.UTF_8));
            } else if (name.endsWith(".num")) {
                name = name.substring(0, name.length() - 4);
                data = numbers(new String(data, StandardCharsets.UTF_8));
            }
            // writeUTF stores a 2-byte length and then modified UTF-8. The offset takes 8 bytes
            // and the length 4.
            index.writeUTF(name);
            index.writeLong(offset);
            index.writeInt(data.length);
            // Offsets run on across entries: entries of 10 and 20 bytes get offsets 0 and 10, and
            // the next gets 30.
            offset += data.length;
            for (int b = 0; b < data.length; b++) {
                // The shift comes after the length is recorded. Byte addition wraps, so 0xFA is
                // stored as 0x02.
                data[b] += 8;
            }
            // Entry files are named by index, not by name.
            Files.write(new File(out, String.valueOf(i)).toPath(), data);
        }
        Files.write(new File(out, "resource0.pak").toPath(), indexBytes.toByteArray());
    }

    private static byte[] lines(String text) {
        StringBuilder joined = new StringBuilder();
        // Limit -1 keeps trailing empty pieces, so every newline gives one CR LF.
        for (String line : text.split("\n", -1)) {
            joined.append(line).append("\r\n");
        }
        // "a\nb\n" becomes "a\r\nb\r\n\r\n", and cutting 4 leaves "a\r\nb"; "a\nb" cuts 2 to the
        // same result. Empty text gives an empty body.
        joined.setLength(joined.length() - (text.endsWith("\n") ? 4 : 2));
        byte[] body = joined.toString().getBytes(StandardCharsets.UTF_16BE);
        byte[] data = new byte[body.length + 2];
        data[0] = (byte) 0xfe;
        data[1] = (byte) 0xff;
        System.arraycopy(body, 0, data, 2, body.length);
        return data;
    }

    private static byte[] script(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // The length counts chars, and writeChars writes two bytes for each: "ab" becomes 00 02 00
        // 61 00 62.
        data.writeShort(text.length());
        data.writeChars(text);
        return bytes.toByteArray();
    }

    private static byte[] numbers(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        int width = 1;
        // A CR left by a CR LF line end is removed by trim.
        for (String line : text.split("\n")) {
            // Comments are cut first. An empty line splits to one empty token, which is skipped
            // below.
            for (String token : line.replaceAll("#.*", "").trim().split("\\s+")) {
                if (token.equals("b") || token.equals("s") || token.equals("i")) {
                    // The width starts at one byte and holds across lines until the next switch.
                    width = token.equals("b") ? 1 : token.equals("s") ? 2 : 4;
                } else if (!token.isEmpty()) {
                    // Decimal only; any other token throws NumberFormatException.
                    int value = Integer.parseInt(token);
                    if (width == 1) {
                        // Only the low bytes are kept: writeByte(300) stores 44, and
                        // writeShort(-1) stores FF FF.
                        data.writeByte(value);
                    } else if (width == 2) {
                        data.writeShort(value);
                    } else {
                        data.writeInt(value);
                    }
                }
            }
        }
        return bytes.toByteArray();
    }
}
