package app.model;

import app.attr.TypedAttributes;
import app.resources.ResourceTable;

import java.util.Locale;

/**
 * A typed value (Res_value) of binary XML or resources.arsc, resolved to text on demand.
 */
public abstract class Property {
    private static final String[] DIMENSION_UNITS = {"px", "dip", "sp", "pt", "in", "mm"};

    /**
     * @param table resolves references; may be null, then a reference gives its id as text
     */
    public abstract String resolve(ResourceTable table, Locale locale);

    // The value of a complex (dimension or fraction) word: a 24-bit signed mantissa scaled by
    // one of four radixes.
    static float complexToFloat(int data) {
        int radixShift = new int[]{8, 15, 23, 31}[(data >> 4) & 3];
        return (data & 0xffffff00) / (float) (1L << radixShift);
    }

    public static final class NullValue extends Property {
        public static final NullValue INSTANCE = new NullValue();

        @Override
        public String resolve(ResourceTable table, Locale locale) {
            return "";
        }
    }

    /**
     * A resource reference; it resolves to the value of the matching entry with the highest
     * screen density, the first one among equals (the default configuration).
     */
    public static class Reference extends Property {
        public final int id;

        public Reference(int id) {
            this.id = id;
        }

        @Override
        public String resolve(ResourceTable table, Locale locale) {
            if (table != null) {
                ResourceTable.ResourceMatch best = null;
                for (ResourceTable.ResourceMatch match : table.findEntries(id & 0xffffffffL)) {
                    if (best == null || match.type.entryCount > best.type.entryCount) {
                        best = match;
                    }
                }
                if (best != null) {
                    return best.entry.resolveValue(table, locale);
                }
            }
            return "resourceId:0x" + Integer.toHexString(id);
        }
    }

    public static final class ReferenceValue extends Reference {
        public ReferenceValue(int id) {
            super(id);
        }
    }

    /** A string of a string pool. */
    public static final class StringValue extends Property {
        public final int index;
        public final TypedAttributes pool;

        public StringValue(int index, TypedAttributes pool) {
            this.index = index;
            this.pool = pool;
        }

        @Override
        public String resolve(ResourceTable table, Locale locale) {
            return pool.getArrayItem(index);
        }
    }

    /** A dimension, e.g. "24.0dip". */
    public static final class DimensionValue extends Property {
        public final int value;

        public DimensionValue(int value) {
            this.value = value;
        }

        @Override
        public String resolve(ResourceTable table, Locale locale) {
            int unit = value & 0xf;
            return complexToFloat(value) + (unit < DIMENSION_UNITS.length ? DIMENSION_UNITS[unit] : "");
        }
    }

    /** A fraction, e.g. "50.0%" or "50.0%p". */
    public static final class FractionValue extends Property {
        public final int value;

        public FractionValue(int value) {
            this.value = value;
        }

        @Override
        public String resolve(ResourceTable table, Locale locale) {
            return complexToFloat(value) * 100 + ((value & 0xf) == 1 ? "%p" : "%");
        }
    }

    public static final class IntValue extends Property {
        public final int value;

        public IntValue(int value) {
            this.value = value;
        }

        @Override
        public String resolve(ResourceTable table, Locale locale) {
            return Integer.toString(value);
        }
    }

    public static final class UIntValue extends Property {
        public final int value;

        public UIntValue(int value) {
            this.value = value;
        }

        @Override
        public String resolve(ResourceTable table, Locale locale) {
            return "0x" + Integer.toHexString(value);
        }
    }

    /** A boolean. */
    public static final class LongValue extends Property {
        public final int value;

        public LongValue(int value) {
            this.value = value;
        }

        @Override
        public String resolve(ResourceTable table, Locale locale) {
            return value != 0 ? "true" : "false";
        }
    }

    /** A colour as hex digits without "#": 8 with alpha, 6 without. */
    public static final class FixedValue extends Property {
        public final int value;
        public final int digits;

        public FixedValue(int value, int digits) {
            this.value = value;
            this.digits = digits;
        }

        @Override
        public String resolve(ResourceTable table, Locale locale) {
            return String.format(Locale.US, "%0" + digits + "x", digits == 8 ? value : value & 0xffffff);
        }
    }

    /** Any other type: a float (type 4) as a number, an attribute (type 2) as "?0x..". */
    public static final class RawValue extends Property {
        public final int value;
        public final short type;

        public RawValue(int value, short type) {
            this.value = value;
            this.type = type;
        }

        @Override
        public String resolve(ResourceTable table, Locale locale) {
            if (type == 4) {
                return Float.toString(Float.intBitsToFloat(value));
            }
            return (type == 2 ? "?0x" : "0x") + Integer.toHexString(value);
        }
    }
}
