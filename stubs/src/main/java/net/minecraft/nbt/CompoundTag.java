// Stand-in for Minecraft's CompoundTag: named values kept in insertion order, with the typed
// getters answering 0, false, "" or an empty tag for a missing or mistyped key, as the host does.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((k, v) -> copy.values.put(k, Tag.copyOf(v)));
        return copy;
    }

    public Set<String> getAllKeys() {
        return values.keySet();
    }

    public int size() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public boolean contains(String key, int type) {
        byte id = Tag.idOf(values.get(key));
        if (id == type) return true;
        return type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    public void remove(String key) {
        values.remove(key);
    }

    public Tag put(String key, Tag tag) {
        values.put(key, Objects.requireNonNull(tag));
        return tag;
    }

    public Tag get(String key) {
        Object value = values.get(key);
        // A value stored by putInt, putString or another typed setter gives null here, where
        // Minecraft returns the matching tag.
        return value instanceof Tag tag ? tag : null;
    }

    public void putInt(String key, int value) { values.put(key, value); }
    public void putLong(String key, long value) { values.put(key, value); }
    public void putString(String key, String value) { values.put(key, Objects.requireNonNull(value)); }
    public void putBoolean(String key, boolean value) { values.put(key, (byte) (value ? 1 : 0)); }
    public void putDouble(String key, double value) { values.put(key, value); }
    public void putUUID(String key, UUID id) {
        values.put(key, new int[] {(int) (id.getMostSignificantBits() >> 32), (int) id.getMostSignificantBits(),
            (int) (id.getLeastSignificantBits() >> 32), (int) id.getLeastSignificantBits()});
    }

    private Number number(String key) {
        return values.get(key) instanceof Number n ? n : 0;
    }

    /**
     * A stored double is cut toward zero here (-1.5 gives -1), while Minecraft's DoubleTag floors
     * it (-2).
     */
    public int getInt(String key) { return number(key).intValue(); }
    public long getLong(String key) { return number(key).longValue(); }
    public byte getByte(String key) { return number(key).byteValue(); }
    public double getDouble(String key) { return number(key).doubleValue(); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }

    public String getString(String key) {
        return values.get(key) instanceof String s ? s : "";
    }

    public boolean hasUUID(String key) {
        return values.get(key) instanceof int[] a && a.length == 4;
    }

    public UUID getUUID(String key) {
        int[] a = (int[]) values.get(key);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(String key, int elementType) {
        if (values.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType))
            return list;
        return new ListTag();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && deepEquals(values, other.values);
    }

    private static boolean deepEquals(Map<String, Object> a, Map<String, Object> b) {
        if (!a.keySet().equals(b.keySet())) return false;
        for (String key : a.keySet())
            if (!Objects.deepEquals(a.get(key), b.get(key))) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Only key names feed the hash, where Minecraft hashes keys with their values.
        return values.keySet().hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
