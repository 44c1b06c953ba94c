/*
 * Stand-in for Google Play services com.google.android.gms.wearable.DataMap: written from the
 * app's callers.
 */
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Typed key/value map of a data item, serialized to bytes ({@link #toByteArray}) so its size grows
 * with its content.
 */
public class DataMap {

    /**
     * Only these six value types are stored and encoded, unlike Play services' DataMap, which also
     * holds floats, doubles, byte arrays, nested DataMaps and more.
     */
    private static final int TYPE_INT = 1;
    private static final int TYPE_LONG = 2;
    private static final int TYPE_BOOLEAN = 3;
    private static final int TYPE_STRING = 4;
    private static final int TYPE_STRING_LIST = 5;
    private static final int TYPE_ASSET = 6;

    private final Map<String, Object> mMap = new LinkedHashMap<>();

    public void putInt(String key, int value) {
        mMap.put(key, value);
    }

    public void putLong(String key, long value) {
        mMap.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        mMap.put(key, value);
    }

    public void putString(String key, String value) {
        mMap.put(key, value);
    }

    public void putStringArrayList(String key, ArrayList<String> value) {
        mMap.put(key, value);
    }

    public void putAsset(String key, Asset value) {
        mMap.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) mMap.get(key);
    }

    /**
     * The byte layout is this stub's own, not Play services' protocol-buffer encoding: a count,
     * then for each entry a length-prefixed UTF-8 key, a type byte and the value, so {"a": 5}
     * gives 4+4+1+1+4 = 14 bytes.
     */
    @SuppressWarnings("unchecked")
    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(mMap.size());
            for (Map.Entry<String, Object> entry : mMap.entrySet()) {
                writeString(out, entry.getKey());
                Object value = entry.getValue();
                if (value instanceof Integer) {
                    out.writeByte(TYPE_INT);
                    out.writeInt((Integer) value);
                } else if (value instanceof Long) {
                    out.writeByte(TYPE_LONG);
                    out.writeLong((Long) value);
                } else if (value instanceof Boolean) {
                    out.writeByte(TYPE_BOOLEAN);
                    out.writeBoolean((Boolean) value);
                } else if (value instanceof String || value == null) {
                    out.writeByte(TYPE_STRING);
                    writeString(out, (String) value);
                } else if (value instanceof ArrayList) {
                    out.writeByte(TYPE_STRING_LIST);
                    ArrayList<String> list = (ArrayList<String>) value;
                    out.writeInt(list.size());
                    for (String s : list) {
                        writeString(out, s);
                    }
                } else {
                    byte[] data = ((Asset) value).getData();
                    out.writeByte(TYPE_ASSET);
                    out.writeInt(data.length);
                    out.write(data);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static DataMap fromByteArray(byte[] bytes) {
        DataMap map = new DataMap();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = readString(in);
                switch (in.readByte()) {
                    case TYPE_INT:
                        map.mMap.put(key, in.readInt());
                        break;
                    case TYPE_LONG:
                        map.mMap.put(key, in.readLong());
                        break;
                    case TYPE_BOOLEAN:
                        map.mMap.put(key, in.readBoolean());
                        break;
                    case TYPE_STRING:
                        map.mMap.put(key, readString(in));
                        break;
                    case TYPE_STRING_LIST:
                        int size = in.readInt();
                        ArrayList<String> list = new ArrayList<>(size);
                        for (int j = 0; j < size; j++) {
                            list.add(readString(in));
                        }
                        map.mMap.put(key, list);
                        break;
                    default:
                        byte[] data = new byte[in.readInt()];
                        in.readFully(data);
                        map.mMap.put(key, Asset.createFromBytes(data));
                        break;
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a DataMap", e);
        }
        return map;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        if (s == null) {
            out.writeInt(-1);
            return;
        }
        byte[] data = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(data.length);
        out.write(data);
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return mMap.toString();
    }
}
