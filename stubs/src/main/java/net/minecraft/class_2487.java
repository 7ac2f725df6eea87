// Stand-in for Minecraft 1.20.1 NbtCompound (intermediary class_2487).
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * An NBT compound read and written in the real NBT binary format (gzip for files). Values are kept as Java
 * objects: Byte, Short, Integer, Long, Float, Double, String, byte[], int[], long[], class_2487, and
 * {@link HostTagList} for lists.
 */
public class class_2487 {
    static final byte END = 0;
    static final byte BYTE = 1;
    static final byte SHORT = 2;
    static final byte INT = 3;
    static final byte LONG = 4;
    static final byte FLOAT = 5;
    static final byte DOUBLE = 6;
    static final byte BYTE_ARRAY = 7;
    static final byte STRING = 8;
    static final byte LIST = 9;
    static final byte COMPOUND = 10;
    static final byte INT_ARRAY = 11;
    static final byte LONG_ARRAY = 12;

    private final Map<String, Object> entries = new LinkedHashMap<>();

    public class_2487() {
    }

    // ---- the mod's members ----

    public boolean method_10545(String key) {
        return entries.containsKey(key);
    }

    public void method_10556(String key, boolean value) {
        entries.put(key, (byte) (value ? 1 : 0));
    }

    public void method_10567(String key, byte value) {
        entries.put(key, value);
    }

    public void method_10569(String key, int value) {
        entries.put(key, value);
    }

    public void method_10549(String key, double value) {
        entries.put(key, value);
    }

    public boolean method_10577(String key) {
        return method_10571(key) != 0;
    }

    public byte method_10571(String key) {
        return entries.get(key) instanceof Number n ? n.byteValue() : 0;
    }

    public int method_10550(String key) {
        return entries.get(key) instanceof Number n ? n.intValue() : 0;
    }

    public double method_10574(String key) {
        return entries.get(key) instanceof Number n ? n.doubleValue() : 0.0;
    }

    // ---- host members ----

    public Set<String> hostKeys() {
        return entries.keySet();
    }

    public void hostPutCompound(String key, class_2487 value) {
        entries.put(key, value);
    }

    public String hostGetString(String key) {
        return entries.get(key) instanceof String s ? s : "";
    }

    /** The compound under that key, or an empty one. */
    public class_2487 hostGetCompound(String key) {
        return entries.get(key) instanceof class_2487 c ? c : new class_2487();
    }

    /** The elements of the list under that key (empty when missing): values as in the class comment. */
    public List<Object> hostGetList(String key) {
        return entries.get(key) instanceof HostTagList l ? l.elements : new ArrayList<>();
    }

    // ---- binary format ----

    /** Reads a gzip-compressed NBT file whose root is a compound. */
    public static class_2487 hostReadCompressed(InputStream in) throws IOException {
        // Unlike Minecraft's readCompressed, this leaves the caller's stream open, so the caller
        // must close it.
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        return hostRead(data);
    }

    /** Writes a compound as a gzip-compressed NBT file (root name ""). */
    public static void hostWriteCompressed(class_2487 nbt, OutputStream out) throws IOException {
        // Unlike Minecraft's writeCompressed, this finishes the gzip data but does not close the
        // caller's stream, so the caller must close it.
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(gzip));
        hostWrite(nbt, data);
        data.flush();
        gzip.finish();
        gzip.flush();
    }

    /** Reads an uncompressed named root compound. */
    public static class_2487 hostRead(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != COMPOUND) {
            throw new IOException("Root tag must be a named compound tag, found type " + type);
        }
        in.readUTF();
        return readCompound(in, 0);
    }

    /** Writes an uncompressed named root compound (name ""). */
    public static void hostWrite(class_2487 nbt, DataOutput out) throws IOException {
        out.writeByte(COMPOUND);
        out.writeUTF("");
        writeCompoundBody(nbt, out);
    }

    private static class_2487 readCompound(DataInput in, int depth) throws IOException {
        if (depth > 512) {
            throw new IOException("NBT tree too deep");
        }
        class_2487 c = new class_2487();
        while (true) {
            byte type = in.readByte();
            if (type == END) {
                return c;
            }
            String name = in.readUTF();
            c.entries.put(name, readPayload(type, in, depth + 1));
        }
    }

    private static Object readPayload(byte type, DataInput in, int depth) throws IOException {
        switch (type) {
            case BYTE:
                return in.readByte();
            case SHORT:
                return in.readShort();
            case INT:
                return in.readInt();
            case LONG:
                return in.readLong();
            case FLOAT:
                return in.readFloat();
            case DOUBLE:
                return in.readDouble();
            case BYTE_ARRAY: {
                byte[] a = new byte[checkLength(in.readInt())];
                in.readFully(a);
                return a;
            }
            case STRING:
                return in.readUTF();
            case LIST: {
                byte elementType = in.readByte();
                int n = in.readInt();
                HostTagList list = new HostTagList(elementType);
                for (int i = 0; i < n; i++) {
                    list.elements.add(readPayload(elementType, in, depth + 1));
                }
                return list;
            }
            case COMPOUND:
                return readCompound(in, depth);
            case INT_ARRAY: {
                int[] a = new int[checkLength(in.readInt())];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readInt();
                }
                return a;
            }
            case LONG_ARRAY: {
                long[] a = new long[checkLength(in.readInt())];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readLong();
                }
                return a;
            }
            default:
                throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private static int checkLength(int n) throws IOException {
        // This stub rejects arrays of more than 64 × 1024 × 1024 elements, while Minecraft's file
        // reader uses an unlimited size tracker and sets no such cap.
        if (n < 0 || n > 64 * 1024 * 1024) {
            throw new IOException("Bad NBT array length " + n);
        }
        return n;
    }

    private static void writeCompoundBody(class_2487 c, DataOutput out) throws IOException {
        for (Map.Entry<String, Object> e : c.entries.entrySet()) {
            byte type = typeOf(e.getValue());
            out.writeByte(type);
            out.writeUTF(e.getKey());
            writePayload(e.getValue(), out);
        }
        out.writeByte(END);
    }

    static byte typeOf(Object v) {
        if (v instanceof Byte) {
            return BYTE;
        } else if (v instanceof Short) {
            return SHORT;
        } else if (v instanceof Integer) {
            return INT;
        } else if (v instanceof Long) {
            return LONG;
        } else if (v instanceof Float) {
            return FLOAT;
        } else if (v instanceof Double) {
            return DOUBLE;
        } else if (v instanceof byte[]) {
            return BYTE_ARRAY;
        } else if (v instanceof String) {
            return STRING;
        } else if (v instanceof HostTagList) {
            return LIST;
        } else if (v instanceof class_2487) {
            return COMPOUND;
        } else if (v instanceof int[]) {
            return INT_ARRAY;
        } else if (v instanceof long[]) {
            return LONG_ARRAY;
        }
        throw new IllegalArgumentException("Not an NBT value: " + v);
    }

    private static void writePayload(Object v, DataOutput out) throws IOException {
        switch (typeOf(v)) {
            case BYTE -> out.writeByte((Byte) v);
            case SHORT -> out.writeShort((Short) v);
            case INT -> out.writeInt((Integer) v);
            case LONG -> out.writeLong((Long) v);
            case FLOAT -> out.writeFloat((Float) v);
            case DOUBLE -> out.writeDouble((Double) v);
            case BYTE_ARRAY -> {
                byte[] a = (byte[]) v;
                out.writeInt(a.length);
                out.write(a);
            }
            case STRING -> out.writeUTF((String) v);
            case LIST -> {
                HostTagList l = (HostTagList) v;
                // For an empty list this stub writes the element type the list was created with,
                // and writes END only when that type is 0, while Minecraft writes END for every
                // empty list.
                byte elementType = l.elements.isEmpty() ? l.elementType : typeOf(l.elements.get(0));
                out.writeByte(l.elements.isEmpty() && elementType == 0 ? END : elementType);
                out.writeInt(l.elements.size());
                for (Object o : l.elements) {
                    // Minecraft's NbtList rejects an element of another type when it is added, but
                    // this stub accepts any element and only throws here, while writing.
                    if (typeOf(o) != elementType) {
                        throw new IOException("Mixed NBT list element types");
                    }
                    writePayload(o, out);
                }
            }
            case COMPOUND -> writeCompoundBody((class_2487) v, out);
            case INT_ARRAY -> {
                int[] a = (int[]) v;
                out.writeInt(a.length);
                for (int x : a) {
                    out.writeInt(x);
                }
            }
            case LONG_ARRAY -> {
                long[] a = (long[]) v;
                out.writeInt(a.length);
                for (long x : a) {
                    out.writeLong(x);
                }
            }
            default -> throw new IOException("Unknown NBT value");
        }
    }

    /** An NBT list: an element type and its elements (values as in the class comment). */
    public static final class HostTagList {
        final byte elementType;
        final List<Object> elements = new ArrayList<>();

        /** A list of the given NBT type id (0 = not yet typed). */
        public HostTagList(int elementType) {
            this.elementType = (byte) elementType;
        }

        public List<Object> hostElements() {
            return elements;
        }
    }
}
