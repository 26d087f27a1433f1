/*
 * Checks the static BitFlags helpers with edge inputs: path splitting, joining and normalising,
 * child and same-path tests, the natural name comparator and the bit-mask tests. Only the last
 * test touches shared state. It writes slot 1 of the static types and states arrays and resets
 * that slot to 0 in a finally block.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BitFlagsTest {

    @Test
    public void parentAndNameOnEdgePaths() {
        assertEquals("/", BitFlags.getParentPath("/"));
        assertEquals("/", BitFlags.getParentPath("/a"));
        // A trailing slash is dropped before splitting, so "/a/b/" gives parent "/a" and name "b".
        // A path with no slash has an empty parent.
        assertEquals("/a", BitFlags.getParentPath("/a/b/"));
        assertEquals("", BitFlags.getParentPath("name"));
        assertEquals("b", BitFlags.getFileName("/a/b/"));
        assertEquals("", BitFlags.getFileName("/"));
        assertEquals("c", BitFlags.getFileName("c"));
    }

    @Test
    public void extensionAndTypeComeFromTheLastSegmentOnly() {
        // Only the text after the last dot of the last segment counts, lowercased. A leading dot,
        // a dot in a folder name or a trailing dot gives no extension.
        assertEquals("gz", BitFlags.getExtension("/x/Archive.TAR.GZ"));
        assertEquals("", BitFlags.getExtension("/sd/.bashrc"));
        assertEquals("", BitFlags.getExtension("/dir.d/file"));
        assertEquals("", BitFlags.getExtension("file."));
        assertEquals("zip", BitFlags.getExtension("/a/b.zip/"));
        assertEquals(9, BitFlags.getFileType("/sd/Photo.JPG"));
        assertEquals(0, BitFlags.getFileType("/sd/.zip"));
    }

    @Test
    public void joinAndNormaliseKeepOneSlash() {
        assertEquals("/a", BitFlags.joinPath("/", "a"));
        assertEquals("/a/b", BitFlags.joinPath("/a/", "b"));
        assertEquals("/a/b", BitFlags.joinPath("/a", "/b"));
        assertEquals("b", BitFlags.joinPath("", "b"));
        assertEquals("/", BitFlags.withTrailingSlash("/"));
        assertEquals("/x/y", BitFlags.normalizePath("/x//y/"));
        assertEquals("/", BitFlags.normalizePath("/"));
        assertEquals("Android/data", BitFlags.relativePath("/Android/data/"));
    }

    @Test
    public void childPathNeedsASegmentBoundary() {
        assertTrue(BitFlags.isChildPath("/a", "/a/b"));
        assertTrue(BitFlags.isChildPath("/a/", "/a"));
        assertTrue(BitFlags.isChildPath("/", "/x"));
        assertFalse(BitFlags.isChildPath("/a", "/ab"));
        assertTrue(BitFlags.isSamePath("/a/", "/a"));
        assertFalse(BitFlags.isSamePath("/a", "/A"));
    }

    @Test
    public void namesSortNaturallyIgnoringCase() {
        List<String> names = new ArrayList<>(Arrays.asList("file10", "File2", "b", "file1", "A", "file01"));
        names.sort(BitFlags::compareNames);
        // Digit runs compare by number, so 1 < 2 < 10, and letters ignore case. Names that differ
        // only in case still never compare equal.
        assertEquals(Arrays.asList("A", "b", "file01", "file1", "File2", "file10"), names);
        assertTrue(BitFlags.compareNames("x", "X") != 0);
        assertEquals(-Integer.signum(BitFlags.compareNames("a2", "a10")), Integer.signum(BitFlags.compareNames("a10", "a2")));
    }

    @Test
    public void bitTestsAndForegroundHandOver() {
        // hasFlag needs every mask bit: 0b101 & 0b110 is 0b100, not 0b110, so it fails. hasAnyFlag
        // only needs that nonzero 0b100.
        assertFalse(BitFlags.hasFlag(0b101, 0b110));
        assertTrue(BitFlags.hasAnyFlag(0b101, 0b110));
        try {
            BitFlags.types[1] = 3;
            BitFlags.states[1] = 0;
            // With slot 1 set, the search from 0 finds 1 and the search from 1 finds nothing. With
            // state 0x120000 in slot 1, even the search from 0 finds nothing.
            assertEquals(1, BitFlags.getNextTaskId(0));
            assertEquals(-1, BitFlags.getNextTaskId(1));
            BitFlags.states[1] = 0x120000;
            assertEquals(-1, BitFlags.getNextTaskId(0));
        } finally {
            BitFlags.types[1] = 0;
            BitFlags.states[1] = 0;
        }
    }
}
