package charset;

/**
 * Base statistics scorer for a character encoding.
 * Subclasses define how a byte pair maps to a table index and provide a frequency table
 * indicating which codes are common in the encoding.
 * <p>
 * Usage: call {@link #update} for each candidate pair while scanning bytes,
 * then use {@link #hitRatio} to obtain a normalized score (0.01–0.99).
 * Call {@link #reset} before reusing the instance.
 */
public abstract class DecodeStats {

  /** Index lookup function for this encoding; returns -1 if unindexable */
  public abstract int charIndex(byte[] data, int pos);

  /** Reference table: an index i with table[i] &lt; 512 counts as a hit */
  public int[] table;
  /** Weight applied to the number of misses when computing the score */
  public float factor;

  public int hits;
  public int total;

  public DecodeStats() {
    reset();
  }

  /**
   * Normalized charset affinity score in [0.01, 0.99].
   * Returns 0.01 for weak/no evidence, 0.99 for strong match.
   */
  public final float hitRatio() {
    // Fewer than five hits is too little evidence, so the score stays at the 0.01 floor whatever
    // the total.
    if (total > 0 && hits > 4) {
      if (total != hits) {
        // Misses are weighted by factor. With hits 8, total 28 and factor 2: 8 / (2 * 20) = 0.2.
        // With hits 50, total 60: 50 / 20 = 2.5, capped to 0.99.
        final float ratio = hits / (factor * (total - hits));
        if (ratio < 0.99f) return ratio;
      }
      return 0.99f;
    }
    return 0.01f;
  }

  /** Report one candidate byte pair during stream scanning. */
  public final void update(byte[] data, int pos, int length) {
    // Only two-byte sequences are indexed; other lengths and negative indexes do not count toward
    // total.
    final int idx = length == 2 ? charIndex(data, pos) : -1;
    if (idx >= 0) {
      total++;
      // An index past the table end counts toward total but never as a hit.
      if (idx < table.length && 512 > table[idx]) {
        hits++;
      }
    }
  }

  /** Reset accumulators for reuse on a new data window. */
  public final void reset() {
    hits = total = 0;
  }
}
