package charset;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Guesses the encoding of a text's bytes: a byte order mark, then strict UTF-8, then the
 * double-byte encodings scored by {@link DecodeStats} ({@link CharsetIndexer}), then the
 * single-byte Cyrillic and Latin code pages.
 *
 * <p>The scorers' tables are coarse: a code in the block of an encoding's everyday characters
 * (punctuation, kana, Hangul, first-level Hanzi/Kanji) counts as frequent, any other as rare.
 */
public final class CharsetDetector {

  // name, CharsetIndexer variant, DecodeStats factor, frequent rows {from, to, ...} (lead byte)
  private static final String[] NAMES = {"EUC-KR", "GBK", "Shift_JIS"};
  private static final int[] VARIANTS = {0, 0, 1};
  private static final float[] FACTORS = {6.0f, 0.9f, 3.0f};
  private static final int[][] FREQUENT_ROWS = {
      {0xA1, 0xA1, 0xB0, 0xC8}, {0xA1, 0xA1, 0xB0, 0xD7}, {0x81, 0x83, 0x88, 0x98}};

  private CharsetDetector() {}

  /** Length of the byte order mark that starts data (0 = none). */
  public static int bomLength(byte[] data, int length) {
    if (length >= 3 && (data[0] & 255) == 0xEF && (data[1] & 255) == 0xBB && (data[2] & 255) == 0xBF) return 3;
    if (length >= 2 && ((data[0] & 255) == 0xFF && (data[1] & 255) == 0xFE
        || (data[0] & 255) == 0xFE && (data[1] & 255) == 0xFF)) return 2;
    return 0;
  }

  public static String detect(byte[] data, int length) {
    final int bom = bomLength(data, length);
    if (bom == 3) return "UTF-8";
    if (bom == 2) return (data[0] & 255) == 0xFF ? "UTF-16LE" : "UTF-16BE";
    if (decodes("UTF-8", data, length)) return "UTF-8";

    String best = null;
    float bestScore = 0.5f;
    for (int c = 0; c < NAMES.length; c++) {
      if (!decodes(NAMES[c], data, length)) continue;
      final DecodeStats stats = new CharsetIndexer(VARIANTS[c]);
      stats.factor = FACTORS[c];
      stats.table = frequencyTable(VARIANTS[c], FREQUENT_ROWS[c]);
      for (int i = 0; i < length - 1; ) {
        final int b = data[i] & 255;
        if (b < 0x80 || VARIANTS[c] != 0 && b >= 0xA1 && b <= 0xDF) {
          i++; // ASCII, or a Shift_JIS half-width katakana
        } else {
          stats.update(data, i, 2);
          i += 2;
        }
      }
      final float score = stats.hitRatio();
      if (score > bestScore) {
        bestScore = score;
        best = NAMES[c];
      }
    }
    return best != null ? best : singleByte(data, length);
  }

  /** windows-1251 or KOI8-R when the high letters form words of their own, else windows-1252. */
  private static String singleByte(byte[] data, int length) {
    int joined = 0, mixed = 0, low = 0, high = 0;
    for (int i = 0; i < length; i++) {
      final int b = data[i] & 255;
      if (b >= 0xC0) {
        if (b >= 0xE0) high++;
        else low++;
      }
      if (i > 0) {
        final int p = data[i - 1] & 255;
        if (p >= 0xC0 && b >= 0xC0) joined++;
        else if (p >= 0xC0 && isAsciiLetter(b) || b >= 0xC0 && isAsciiLetter(p)) mixed++;
      }
    }
    if (joined > mixed) {
      // small letters are the most common: 0xE0-0xFF in windows-1251, 0xC0-0xDF in KOI8-R
      return high >= low ? "windows-1251" : "KOI8-R";
    }
    return "windows-1252";
  }

  private static boolean isAsciiLetter(int b) {
    return b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z';
  }

  private static boolean decodes(String name, byte[] data, int length) {
    try {
      Charset.forName(name).newDecoder().onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data, 0, length));
      return true;
    } catch (CharacterCodingException | IllegalArgumentException e) {
      return false;
    }
  }

  /** Variant 0: 94 codes per lead byte from 0xA1; variant 1: 188 per Shift_JIS lead byte. */
  private static int[] frequencyTable(int variant, int[] rows) {
    final int perRow = variant == 0 ? 94 : 188;
    final int[] table = new int[perRow * (variant == 0 ? 94 : 47)];
    java.util.Arrays.fill(table, 512);
    for (int r = 0; r < rows.length; r += 2) {
      for (int lead = rows[r]; lead <= rows[r + 1]; lead++) {
        final int row = variant == 0 ? lead - 0xA1 : lead <= 0x9F ? lead - 0x81 : lead - 0xE0 + 31;
        java.util.Arrays.fill(table, row * perRow, (row + 1) * perRow, 0);
      }
    }
    return table;
  }
}
