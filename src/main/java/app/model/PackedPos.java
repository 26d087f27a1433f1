/*
 * Immutable value holding two 16-bit numbers and an int hash derived from a long.
 */
package app.model;

import app.task.BitFlags;

public class PackedPos {
    public final short major, minor;
    public final int hash;

    /**
     * Casting to short keeps only the low 16 bits, so 70000 is stored as 4464.
     */
    public PackedPos(int major, int minor, long hash) {
        //noinspection NumericCastThatLosesPrecision
        this.major = (short) major;
        //noinspection NumericCastThatLosesPrecision
        this.minor = (short) minor;
        this.hash = BitFlags.toInt(hash);
    }
}
