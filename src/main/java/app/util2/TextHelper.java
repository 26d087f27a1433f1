/*
 * String helpers for size formatting, delimiter splitting, ASCII lowercasing, and turning a name
 * query into regular-expression patterns. formatSize picks a binary unit, scales the count by 100,
 * and lets appendScaled print it with two decimals. The unit names are static fields that start as
 * English literals, and loadUnitStrings overwrites them with localized resources, so any output
 * produced before that call uses the defaults.
 */
package app.util2;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import xx.helldevs.hellarchiver.R;

public final class TextHelper {

    public static String unitGb, unitMb, unitKb, unitB, speedMb, speedKb;

    static {
        unitGb = "GB";
        unitMb = "MB";
        unitKb = "KB";
        unitB = "B";
        speedMb = "MB/s";
        speedKb = "KB/s";
    }

    /**
     * value is a quantity times 100 and prints as the whole part, a dot, and two digits: 1205
     * gives "12.05". When decimal is set and value is at least 10000, the last digit is zeroed, so
     * 12345 gives "123.40".
     */
    public static void appendScaled(final StringBuilder sb, final long value, final boolean decimal) {
        long frac = decimal && value >= 10_000 ? (value % 100) / 10 * 10 : value % 100;
        sb.append(value / 100);
        sb.append(frac < 10 ? ".0" : ".");
        sb.append(frac);
    }

    public static String formatSize(final long byteCount, int type, final String prefix) {
        final StringBuilder sb = new StringBuilder();

        if(prefix != null) {
            sb.append(prefix);
            sb.append(' ');
        }

        long scale;
        // The thresholds are strict, so exactly 1024 bytes stays in the byte branch and prints
        // "1024.00B". For 1536 bytes, scale is 100*1536/1024 = 150, which prints "1.50KB".
        if(byteCount > 0x40000000) {
            scale = 100L * byteCount / 0x40000000;
            appendScaled(sb, scale, type == 1);
            sb.append(unitGb);
        } else if(byteCount > 0x100000) {
            scale = 100L * byteCount / 0x100000;
            appendScaled(sb, scale, type == 1);
            sb.append(unitMb);
        } else if(byteCount > 0x400) {
            scale = 100L * byteCount / 0x400;
            appendScaled(sb, scale, type == 1);
            sb.append(unitKb);
        } else {
            scale = 100L * byteCount;

            // Zero prints a bare "0B" with no decimals, while any other small count still gets two
            // decimals, such as "5.00B".
            if(byteCount != 0) {
                appendScaled(sb, scale, type == 1);
            } else {
                sb.append('0');
            }
            sb.append(unitB);
        }

        // Type 2 appends the exact count, as in "1.50KB (1536B)".
        if(type == 2) {
            sb.append(" (");
            sb.append(byteCount);
            sb.append(unitB);
            sb.append(")");
        }
        return sb.toString();
    }

    public static boolean isNullOrEmpty(final String str) {
        return str == null || str.isEmpty();
    }

    public static boolean equalsNullSafe(final String strA, final String strB) {
        if(strA == null)
            return strB == null;
        return strA.equals(strB);
    }

    /**
     * Splits on the three-character separator ";#;" and drops empty pieces, so "a;#;;#;b" yields
     * [a, b] and an empty string yields an empty array.
     */
    public static String[] splitRecords(final String valueStr) {
        final ArrayList<String> rv = new ArrayList<>();
        final String delimiter = ";#;";

        int cur = 0, nextDel;
        while((nextDel = valueStr.indexOf(delimiter, cur)) > -1) {
            if(cur != nextDel)
                rv.add(valueStr.substring(cur, nextDel));
            cur = nextDel + delimiter.length();
        }
        if(cur < valueStr.length())
            rv.add(valueStr.substring(cur));

        return rv.toArray(new String[0]);
    }

    /**
     * Works like splitRecords but with a single-character separator: "/a//b/" split on '/' gives
     * [a, b].
     */
    public static String[] splitByChar(final String valueStr, final char delimiter) {
        final ArrayList<String> items = new ArrayList<>();

        int cur = 0, nextDel;
        while((nextDel = valueStr.indexOf(delimiter, cur)) > -1) {
            if(cur != nextDel)
                items.add(valueStr.substring(cur, nextDel));
            cur = nextDel+1;
        }
        if(cur < valueStr.length())
            items.add(valueStr.substring(cur));
        return items.toArray(new String[0]);
    }

    /**
     * Only 'A' to 'Z' are changed. The char array is created at the first such letter, so a string
     * with none comes back as the same instance.
     */
    public static String toLowerAscii(final String str) {
        final int len = str.length();
        char[] carr = null;
        for (int idx = 0; idx < len; idx++) {
            final int c = str.charAt(idx);
            if (c < 'A' || c > 'Z') continue;
            if (carr == null)
                carr = str.toCharArray();
            carr[idx] = (char) (c + ('a' - 'A'));
        }
        return carr != null ? new String(carr) : str;
    }

    /**
     * Without any '*', the query is split on spaces into words that must all occur, in any order.
     * With a '*', spaces stay literal, the whole query is one pattern, and '*' becomes ".*". The
     * listed regex metacharacters are escaped and all other characters are lowercased. Examples
     * with hasLeadingStar false: "Foo bar" gives "(?=.*foo)(?=.*bar).*", and "a*b" gives
     * ".*a.*b.*".
     */
    public static String[] toSearchPatterns(final String nameWord, final boolean hasLeadingStar) {
        final boolean noStar = !nameWord.contains("*");
        final ArrayList<String> parts = new ArrayList<>(noStar ? 3 : 1);
        StringBuilder pattern = new StringBuilder();
        for(int i = 0, ni = nameWord.length(); i < ni; i++) {
            char c = nameWord.charAt(i);
            if(c == ' ') {
                // Leading and repeated spaces are skipped, so they never produce empty words.
                if(pattern.length() == 0)
                    continue;
                if(noStar) {
                    parts.add(pattern.toString());
                    pattern = new StringBuilder();
                } else {
                    pattern.append(c);
                }
                continue;
            }
            switch (c) {
                case '*':
                    pattern.append(".*");
                    break;
                case '\\':
                case '|':
                case '(':
                case ')':
                case '[':
                case ']':
                case '{':
                case '}':
                case '+':
                case '?':
                case '.':
                    pattern.append('\\').append(c);
                    break;
                default:
                    pattern.append(Character.toLowerCase(c));
                    break;
            }
        }

        if(pattern.length() > 0)
            parts.add(pattern.toString());

        final int l = parts.size();

        // A query made only of spaces matches everything.
        if(l == 0) {
            return new String[] {hasLeadingStar ? "*" : ".*"};
        }
        String qStr = null;
        if(noStar) {
            pattern = new StringBuilder();
            for(final String part : parts) {
                pattern.append("(?=.*")
                        .append(part)
                        .append(')');
            }
            qStr = pattern.append(".*").toString();
        }
        // The first result is the longest word, with '*' added on each side that does not already
        // start or end with ".*". The second result is the lookahead pattern, which is null when
        // the query had a '*'. Example: "ab cde" gives "*cde*" and "(?=.*ab)(?=.*cde).*".
        if(hasLeadingStar) {
            if(l > 1)
                Collections.sort(parts, new LongestFirstComparator());
            final String strMain = parts.get(0);
            if(!strMain.startsWith(".*"))
                pattern = new StringBuilder("*");
            else
                pattern = new StringBuilder();

            pattern.append(strMain);

            if(!strMain.endsWith(".*"))
                pattern.append("*");
            return new String[] {pattern.toString(), qStr};
        } else {
            if(noStar) {
                return new String[] {qStr};
            } else {
                final String strMain = parts.get(0);
                if(!strMain.startsWith(".*"))
                    pattern = new StringBuilder(".*");
                else
                    pattern = new StringBuilder();

                pattern.append(strMain);

                if(!strMain.endsWith(".*"))
                    pattern.append(".*");
                return new String[] {pattern.toString()};
            }
        }
    }

    /**
     * Orders strings by descending length. Equal lengths compare as 0, and Collections.sort is
     * stable, so such words keep their query order.
     */
    public static final class LongestFirstComparator implements Comparator {
        @Override
        public final int compare(Object a, Object b) {
            return ((String) b).length() - ((String) a).length();
        }
    }

    /**
     * Replaces the English defaults with the localized unit strings, and does nothing if the
     * context has no Resources.
     */
    public static void loadUnitStrings(Context ctx) {
        final Resources res = ctx.getResources();
        if(res == null)
            return;
        unitGb = res.getString(R.string.INFO_GB);
        unitMb = res.getString(R.string.INFO_MB);
        unitKb = res.getString(R.string.INFO_KB);
        unitB = res.getString(R.string.INFO_B);
        speedMb = res.getString(R.string.INFO_MB_S);
        speedKb = res.getString(R.string.INFO_KB_S);
    }
}
