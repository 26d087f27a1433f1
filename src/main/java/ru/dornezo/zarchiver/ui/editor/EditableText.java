package ru.dornezo.zarchiver.ui.editor;

import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.List;

import app.editor.EditorHost;

/**
 * The text of the editor: a span-keeping Editable (so the IME, key listeners and Selection work on
 * it directly) with a table of its lines and the selection mirrored in {@link #selection}.
 *
 * <p>Change flags given to {@link #notifyChanged}: 1 text, 2 selection, 16 word selected, 64 tap.
 */
public final class EditableText extends SpannableStringBuilder {
    /** [0] start (anchor), [1] end (the moving end); -1 = no caret. */
    public final int[] selection = {-1, -1};
    public int textLength;
    public final List<LineInfo> lines = new ArrayList<>();
    /** While set, notifyChanged collects the flags in pendingChange for EditorInputConnection. */
    public boolean batchEdit;
    public int pendingChange;
    public EditorHost host;
    /** First line changed since the host last read it (Integer.MAX_VALUE = none). */
    public int dirtyLine = Integer.MAX_VALUE;

    public EditableText(CharSequence text) {
        super(text);
        textLength = length();
        relayout(0, 0, 0);
    }

    public LineInfo getLine(int lineIndex) {
        return lineIndex >= 0 && lineIndex < lines.size() ? lines.get(lineIndex) : null;
    }

    /** The line that holds offset; an offset right after a line break belongs to the next line. */
    public int getLineForOffset(int offset) {
        int lo = 0, hi = lines.size() - 1;
        while (lo < hi) {
            final int mid = (lo + hi + 1) >>> 1;
            if (lines.get(mid).start <= offset) lo = mid;
            else hi = mid - 1;
        }
        return lo;
    }

    /** {start, end} of the word around offset; off a word, the single character there. */
    public int[] getWordBounds(int offset) {
        offset = Math.max(0, Math.min(offset, textLength));
        int s = offset, e = offset;
        while (s > 0 && isWordChar(charAt(s - 1))) s--;
        while (e < textLength && isWordChar(charAt(e))) e++;
        if (s == e && e < textLength && charAt(e) != '\n') e++;
        return new int[] {s, e};
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /** Text after the selection (count &gt; 0) or before it (count &lt; 0). */
    public CharSequence textAt(int count) {
        int a = Selection.getSelectionStart(this), b = Selection.getSelectionEnd(this);
        if (a > b) {
            final int t = a;
            a = b;
            b = t;
        }
        if (a < 0) a = b = 0;
        return count >= 0 ? subSequence(b, Math.min(textLength, b + count))
                : subSequence(Math.max(0, a + count), a);
    }

    public void notifyChanged(int what) {
        if (batchEdit) {
            pendingChange |= what;
        } else if (host != null) {
            ((EditableView) host).notifyTextChanged(what);
        }
    }

    @Override
    public SpannableStringBuilder replace(int start, int end, CharSequence tb, int tbstart, int tbend) {
        final int first = getLineForOffset(start);
        final int last = getLineForOffset(end);
        final int before = length();
        super.replace(start, end, tb, tbstart, tbend);
        textLength = length();
        relayout(first, last, textLength - before);
        syncSelection();
        notifyChanged(1);
        return this;
    }

    @Override
    public void setSpan(Object what, int start, int end, int flags) {
        super.setSpan(what, start, end, flags);
        if (lines != null && (what == Selection.SELECTION_START || what == Selection.SELECTION_END)) {
            syncSelection();
            // Selection.setSelection marks its first span intermediate: report once, on the second
            if ((flags & Spanned.SPAN_INTERMEDIATE) == 0) notifyChanged(2);
        }
    }

    private void syncSelection() {
        selection[0] = getSpanStart(Selection.SELECTION_START);
        selection[1] = getSpanStart(Selection.SELECTION_END);
    }

    /**
     * Rebuilds old lines first..last from the new text; the lines after them move by delta. With
     * an empty table the whole text is scanned.
     */
    private void relayout(int first, int last, int delta) {
        if (lines == null) return; // a call from the super constructor
        int from = 0, to = textLength;
        if (!lines.isEmpty()) {
            final LineInfo l = lines.get(last);
            from = lines.get(first).start;
            to = l.start + l.length + delta;
            lines.subList(first, last + 1).clear();
            for (int i = first; i < lines.size(); i++) lines.get(i).start += delta;
        }
        final List<LineInfo> added = new ArrayList<>();
        final char[] buf = new char[Math.min(to - from, 8192)];
        int lineStart = from;
        for (int pos = from; pos < to; pos += buf.length) {
            final int n = Math.min(buf.length, to - pos);
            getChars(pos, pos + n, buf, 0);
            for (int i = 0; i < n; i++) {
                if (buf[i] == '\n') {
                    added.add(new LineInfo(lineStart, pos + i + 1 - lineStart, 1));
                    lineStart = pos + i + 1;
                }
            }
        }
        // the last line of the text has no line break (it may be empty)
        if (lineStart < to || to == textLength) added.add(new LineInfo(lineStart, to - lineStart, 0));
        lines.addAll(first, added);
        dirtyLine = Math.min(dirtyLine, first);
    }

    public static final class LineInfo {
        public int start;
        /** Characters of the line, its line break included. */
        public int length;
        /** Bit 1: the line ends with a line break. */
        public int flags;

        public LineInfo(int start, int length, int flags) {
            this.start = start;
            this.length = length;
            this.flags = flags;
        }
    }
}
