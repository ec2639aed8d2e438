/*
 * Parses a key=value settings resource once, in the constructor, into a global table plus one
 * table per bracket line. loadSection picks the table that get consults before the global one, so
 * every getter lets section values override global ones. The static helpers read text resources
 * and wrap text to a pixel width.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The game's settings, read from a UTF-8 text resource of "key=value" lines. Keys before the
 * first "[n]" line are global; the lines after "[n]" form section n, and the getters read the
 * loaded section first, then the global keys. Also holds the static text helpers.
 */
public final class Config {
    /**
     * Kept static, so it outlives any Config until releaseText clears it.
     */
    private static String text;
    private final Hashtable global = new Hashtable();
    private final Hashtable sections = new Hashtable();
    /**
     * get never reads it; only loadSection copies it into loaded.
     */
    private Hashtable selected;
    /**
     * The global table until loadSection runs.
     */
    private Hashtable loaded;

    public Config(String path, String device) {
        Hashtable section = global;
        String source = read(path);
        int start = 0;
        while (source != null && start < source.length()) {
            int end = source.indexOf('\n', start);
            if (end < 0) {
                end = source.length();
            }
            String line = source.substring(start, end).trim();
            start = end + 1;
            if (line.startsWith("[") && line.endsWith("]")) {
                section = new Hashtable();
                // The name is trimmed, so [ 3 ] is found by index 3, but [03] is not, since
                // lookups use String.valueOf.
                sections.put(line.substring(1, line.length() - 1).trim(), section);
            } else if (line.indexOf('=') > 0 && !line.startsWith("#")) {
                // Splits at the first equals sign, so a value may itself hold one: title = A=B
                // stores A=B under title.
                int split = line.indexOf('=');
                section.put(line.substring(0, split).trim(), line.substring(split + 1).trim());
            }
        }
        loaded = global;
    }

    public void selectSection(int index) {
        Object section = sections.get(String.valueOf(index));
        // An index with no section falls back to the global table.
        selected = section != null ? (Hashtable) section : global;
    }

    public void loadSection(int index) {
        selectSection(index);
        loaded = selected;
    }

    private String get(String key) {
        Object value = loaded.get(key);
        return (String) (value != null ? value : global.get(key));
    }

    /**
     * A missing key reads as 0; a value that is not a whole number makes parseInt throw
     * NumberFormatException.
     */
    private int getInt(String key) {
        String value = get(key);
        return value == null ? 0 : Integer.parseInt(value);
    }

    public String getCode() {
        return get("code");
    }

    public boolean hasSound() {
        // Only the value 1 turns it on; 0, 2 or a missing key read as off.
        return getInt("sound") == 1;
    }

    public boolean hasVibration() {
        return getInt("vibration") == 1;
    }

    public boolean isFullVersion() {
        return getInt("full") == 1;
    }

    public int getLogoCount() {
        return getInt("logos");
    }

    public String getTitle() {
        return get("title");
    }

    public String getSubtitle() {
        return get("subtitle");
    }

    public int getSmsPrice() {
        return getInt("sms");
    }

    public int getActivationPrice() {
        return getInt("activation");
    }

    public String getParam(int index) {
        return get("param" + index);
    }

    public int getTipSource() {
        return getInt("tip");
    }

    public String getText(int index) {
        return get("text" + index);
    }

    /** Reads a UTF-8 text resource and keeps it until releaseText; null if it is missing. */
    public static String readTextFile(String path) {
        // A relative path gets a leading slash: data/a.txt is read as /data/a.txt.
        text = read(path.startsWith("/") ? path : "/" + path);
        return text;
    }

    public static void releaseText() {
        text = null;
    }

    private static String read(String path) {
        try {
            // A missing resource yields null here, and the read that follows fails into the catch,
            // returning null.
            InputStream in = Config.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                out.write(b);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Splits text into lines no wider than width in font, breaking also at each newLine char,
     * which is not kept. Null text gives no lines.
     */
    public static String[] wrapText(String text, int width, Font font, char newLine) {
        Vector lines = new Vector();
        if (text != null) {
            int start = 0;
            // Measures the line so far plus char i; once that is too wide and the line already
            // holds a char, i begins the next line. Words can therefore split anywhere, and an
            // over-wide char still gets a line of its own.
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == newLine) {
                    lines.addElement(text.substring(start, i));
                    start = i + 1;
                } else if (font.stringWidth(text.substring(start, i + 1)) > width && i > start) {
                    lines.addElement(text.substring(start, i));
                    start = i;
                }
            }
            // Adds the unfinished remainder; text ending in newLine adds no empty last line.
            if (start < text.length()) {
                lines.addElement(text.substring(start));
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
