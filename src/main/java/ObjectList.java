import java.util.Vector;

/**
 * The game's growable list: sprites, wrapped text lines, script lines and their tokens. A script
 * line is a list of String tokens, opcode first, read with getInt, getString and getBoolean.
 */
public final class ObjectList {
    private final Vector items;

    public ObjectList() {
        items = new Vector();
    }

    public ObjectList(int capacity) {
        items = new Vector(capacity);
    }

    public int size() {
        return items.size();
    }

    public Object elementAt(int index) {
        return items.elementAt(index);
    }

    public void add(Object item) {
        items.addElement(item);
    }

    /**
     * index may equal size(), which appends; past that it throws.
     */
    public void insertAt(Object item, int index) {
        items.insertElementAt(item, index);
    }

    public void removeAt(int index) {
        items.removeElementAt(index);
    }

    public void clear() {
        items.removeAllElements();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /** A new list holding the same elements. */
    public ObjectList copy() {
        // Only the list is new; the elements are shared with this one.
        ObjectList list = new ObjectList(items.size());
        for (int i = 0; i < items.size(); i++) {
            list.add(items.elementAt(i));
        }
        return list;
    }

    /**
     * array must hold at least size() elements.
     */
    public void copyTo(Object[] array) {
        items.copyInto(array);
    }

    /** Token index as a String; a token past the end of the line is "", so optional ones can be left out. */
    public String getString(int index) {
        if (index >= items.size()) {
            return "";
        }
        // A token that is not a String is read through toString.
        return items.elementAt(index).toString();
    }

    /** Token index as a whole number; a missing token is 0. */
    public int getInt(int index) {
        String token = getString(index).trim();
        // A blank token also reads 0; " 12 " reads 12, and anything not a whole number throws
        // NumberFormatException.
        return token.length() == 0 ? 0 : Integer.parseInt(token);
    }

    /** Token index as a flag: "1" or "true" are true, anything else false. */
    public boolean getBoolean(int index) {
        String token = getString(index).trim();
        // So "TRUE" is true, while "yes" and "2" are false.
        return token.equals("1") || token.equalsIgnoreCase("true");
    }
}
