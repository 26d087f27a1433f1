package charset;

/**
 * Indexes a two-byte sequence to a slot of the frequency table.
 *
 * <p>Variant 0:
 * <ul>
 *   <li>Lead byte must be &ge;&nbsp;0xA1 (161); returns -1 otherwise.</li>
 *   <li>Slot = (lead &minus; 161) * 94 + (second &amp; 0xFF) &minus; 161.</li>
 * </ul>
 *
 * <p>Variant &ne;&nbsp;0:
 * <ul>
 *   <li>Lead byte 0x81-0x9F (129-159) or 0xE0-0xEF (224-239); returns -1 otherwise.</li>
 *   <li>roww base: 0x81-0x9F -> roww = (lead - 129) * 188;
 *       0xE0-0xEF -> roww = ((lead - 224) + 31) * 188.</li>
 *   <li>col = (second &amp; 0xFF) - 64 + roww; if second &amp; 0xFF &ge; 128, subtract 1.</li>
 * </ul>
 *
 * <p>All inputs are treated as signed Java bytes; mask {@code & 0xFF} is applied via
 * an {@code int} promotion to normalize.
 */
public final class CharsetIndexer extends DecodeStats {

  public final int variant;

  public CharsetIndexer(int variant) {
    this.variant = variant;
  }

  @Override
  public final int charIndex(byte[] data, int pos) {
    int roww;
    switch (variant) {
      case 0:
        roww = data[pos] & 255; // 255 = 0xFF
        if (roww < 161) return -1; // 161 = 0xA1
        // The trail byte is not range-checked; a negative result is skipped by DecodeStats.update.
        // Example: lead 0xB0, trail 0xA1 gives (176 - 161) * 94 + 0 = 1410.
        return (roww - 161) * 94 + (data[pos + 1] & 255) - 161;
      default:
        roww = data[pos] & 255; // 255 = 0xFF unsigned lead byte
        if (roww >= 129 && roww <= 159) { // 129 = 0x81, 159 = 0x9F
          roww -= 129; // 129 = 0x81
        } else if (roww >= 224 && roww <= 239) { // 224 = 0xE0, 239 = 0xEF
          // Rows for 0xE0-0xEF follow the 31 rows of 0x81-0x9F, so lead 0xE0 becomes row 31.
          roww = (roww - 224) + 31; // 224 = 0xE0, 31 = number of rows in 0x81-0x9F
        } else {
          return -1;
        }
        roww *= 188; // 188 slots per row
        final int col = (data[pos + 1] & 255) - 64 + roww; // 255 = 0xFF, 64 = 0x40 trail offset
        // Trail bytes from 0x80 up shift down by one, so 0x7E maps to 62 and 0x80 to 63 with no
        // gap.
        return (data[pos + 1] & 255) >= 128 ? col - 1 : col; // 128 = 0x80, 1 = index adjustment
    }
  }
}
