/*
 * Maps String keys to byte values in three parallel arrays of a fixed capacity set at
 * construction. put appends at index size without checking for an existing key. find scans entries
 * in insertion order, comparing cached hash codes first and then the characters. Lookups cost
 * linear time, which suits small tables filled once and then only read.
 */
package app.util;

public final class StringByteMap {
    public final int[] hashes;
    public final String[] keys;
    public int size;
    public final byte[] values;

    public StringByteMap(int capacity) {
        // Zero or negative capacity is rejected because the arrays could not hold even one entry.
        if (capacity <= 0) {
            throw new IllegalArgumentException("Capacity: " + capacity);
        }
        this.size = 0;
        this.hashes = new int[capacity];
        this.keys = new String[capacity];
        this.values = new byte[capacity];
    }

    /**
     * Returns the value of the earliest entry whose key matches, so a key that was put twice keeps
     * its first value; an unknown key returns 0, which cannot be told apart from a stored 0.
     */
    public final byte find(String key) {
        boolean matches;
        int hashCode = key.hashCode();
        for (int i = 0; i < this.size; i++) {
            if (this.hashes[i] == hashCode) {
                // Хэш совпал — сравниваем строки посимвольно
                String stored = this.keys[i];
                int length = stored.length();
                if (length == key.length()) {
                    int index = 0;
                    while (true) {
                        // length counts the characters still to check, so reaching 0 means every
                        // character matched; two empty keys match at once.
                        int remaining = length - 1;
                        if (length == 0) {
                            matches = true;
                            break;
                        } else if (stored.charAt(index) != key.charAt(index)) {
                            matches = false;
                            break;
                        } else {
                            length = remaining;
                            index++;
                        }
                    }
                } else {
                    matches = false;
                }
                if (matches) {
                    return this.values[i];
                }
            }
        }
        return (byte) 0;
    }

    public final void put(String key, byte value) {
        // Once size equals the capacity, every further put throws; the table never grows.
        if (this.size >= this.hashes.length) {
            throw new IllegalArgumentException("Capacity: " + this.hashes.length);
        }
        this.hashes[this.size] = key.hashCode();
        this.keys[this.size] = key;
        this.values[this.size] = value;
        this.size++;
    }
}
