package app.filelist;

import java.util.ArrayList;

/**
 * Fast-scroll sections of a listing: the ascending list positions where each section starts, and
 * the header shown for it.
 */
public final class SectionIndex {
    public final Integer[] positions;
    public final String[] sections;

    public SectionIndex(Integer[] positions, String[] sections) {
        this.positions = positions;
        this.sections = sections;
    }

    public SectionIndex(ArrayList<Integer> positions, ArrayList<String> sections) {
        this(positions.toArray(new Integer[0]), sections.toArray(new String[0]));
    }
}
