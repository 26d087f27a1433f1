/*
 * Reads the author, series, title, subject and, with flag 1, the cover image of an EPUB in one
 * pass over its zip entries. parse gathers the container.xml rootfile path, every .opf entry and
 * candidate image bytes in maps, because the entries can come in any order. Once the named package
 * has arrived, readPackage fills the fields through setField and returns the cover's zip path,
 * built by resolve. After that, only the entry at that path is kept as an image. getFieldText
 * hands the fields back trimmed.
 */
package app.solver;

import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Details of an e-book read from its own files. EPUB: META-INF/container.xml names the OPF
 * package, whose metadata gives the fields and whose manifest names the cover image.
 * Fields: 0 author, 1 series, 2 title, 3 genre (subject).
 */
public final class BookMetadata {
    /**
     * Per-entry caps for XML and image bytes; readEntry returns null for an entry past its cap, so
     * that entry is treated as unreadable.
     */
    private static final int MAX_TEXT = 1024 * 1024;
    private static final int MAX_IMAGE = 8 * 1024 * 1024;

    /** 1 = keep the cover image bytes. */
    public final int flags;
    /** The cover image file (byte[]), or null. */
    public Object cover;
    /**
     * Indexed 0 to 3 as in the class comment; each slot keeps the first non-blank value setField
     * receives.
     */
    private final String[] fields = new String[4];

    public BookMetadata(int flags) {
        this.flags = flags;
    }

    /**
     * The text is trimmed, and a blank or unset slot gives null: "  Tolkien " gives "Tolkien", "
     * " gives null.
     */
    public String getFieldText(int index) {
        String s = fields[index];
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    /**
     * Reads the book from in, in the format named by its extension. With stopWhenFound the stream
     * is left as soon as the package and (when wanted) the cover have been read.
     */
    public void parse(InputStream in, String extension, boolean stopWhenFound) throws Exception {
        // Any other extension leaves the fields and cover unset.
        if (!"epub".equals(extension)) {
            return;
        }
        boolean wantCover = (flags & 1) != 0;
        ZipInputStream zip = new ZipInputStream(in);
        String opfPath = null;
        String coverPath = null;
        boolean parsed = false;
        HashMap<String, byte[]> packages = new HashMap<>();
        HashMap<String, byte[]> images = new HashMap<>();
        ZipEntry e;
        while ((e = zip.getNextEntry()) != null) {
            String name = e.getName();
            if ("META-INF/container.xml".equals(name)) {
                opfPath = readRootFile(readEntry(zip, MAX_TEXT));
            } else if (name.toLowerCase(Locale.ROOT).endsWith(".opf")) {
                // An oversized package is stored as null, so the check below never counts it as
                // present.
                packages.put(name, readEntry(zip, MAX_TEXT));
            } else if (wantCover && (parsed ? name.equals(coverPath)
                    : name.toLowerCase(Locale.ROOT).contains("cover") && isImage(name))) {
                // Before the package is read only files named as covers are kept.
                byte[] data = readEntry(zip, MAX_IMAGE);
                if (data != null) {
                    images.put(name, data);
                }
            }
            // The package is parsed once, on the first entry after which both the rootfile path
            // and that exact entry name are held.
            if (!parsed && opfPath != null && packages.get(opfPath) != null) {
                coverPath = readPackage(packages.get(opfPath), opfPath);
                parsed = true;
            }
            // With stopWhenFound, reading ends once the package is parsed and no cover is wanted,
            // none is named, or its bytes are already held.
            if (parsed && stopWhenFound && (!wantCover || coverPath == null || images.containsKey(coverPath))) {
                break;
            }
        }
        // Without container.xml, a lone .opf entry is used; with two or more, nothing is parsed.
        if (!parsed && opfPath == null && packages.size() == 1) {
            // No container.xml: the one package file there is.
            String only = packages.keySet().iterator().next();
            coverPath = readPackage(packages.get(only), only);
        }
        if (coverPath != null) {
            cover = images.get(coverPath);
        }
    }

    private static boolean isImage(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".gif") || n.endsWith(".webp");
    }

    /**
     * Reads only the current zip entry, whose stream ends at the entry's end. With max 1 MiB, a
     * read that would take the total past 1048576 bytes makes the whole entry null.
     */
    private static byte[] readEntry(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            if (out.size() + n > max) {
                return null;
            }
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static XmlPullParser parser(byte[] data) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        // With namespaces on, getName gives local names, so dc:creator matches "creator".
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        p.setInput(new ByteArrayInputStream(data), null);
        return p;
    }

    /** The full-path of the first rootfile in container.xml. */
    private static String readRootFile(byte[] data) throws Exception {
        if (data == null) {
            return null;
        }
        XmlPullParser p = parser(data);
        for (int t = p.getEventType(); t != XmlPullParser.END_DOCUMENT; t = p.next()) {
            if (t == XmlPullParser.START_TAG && "rootfile".equals(p.getName())) {
                return p.getAttributeValue(null, "full-path");
            }
        }
        return null;
    }

    /** Fills the fields from the OPF package; returns the zip path of the cover image or null. */
    private String readPackage(byte[] data, String opfPath) throws Exception {
        if (data == null) {
            return null;
        }
        XmlPullParser p = parser(data);
        HashMap<String, String> hrefs = new HashMap<>();
        String coverId = null;
        String coverHref = null;
        // The field slot whose text is awaited. It is reset at every start and end tag, so only
        // text directly after a matched opening tag is taken.
        int field = -1;
        for (int t = p.getEventType(); t != XmlPullParser.END_DOCUMENT; t = p.next()) {
            if (t == XmlPullParser.START_TAG) {
                String tag = p.getName();
                field = -1;
                if ("creator".equals(tag)) {
                    field = 0;
                } else if ("title".equals(tag)) {
                    field = 2;
                } else if ("subject".equals(tag)) {
                    field = 3;
                } else if ("meta".equals(tag)) {
                    // The EPUB 2 cover meta names a manifest id. calibre:series carries the series
                    // in its content attribute, while EPUB 3 belongs-to-collection carries it as
                    // element text.
                    String name = p.getAttributeValue(null, "name");
                    if ("cover".equals(name)) {
                        coverId = p.getAttributeValue(null, "content");
                    } else if ("calibre:series".equals(name)) {
                        setField(1, p.getAttributeValue(null, "content"));
                    } else if ("belongs-to-collection".equals(p.getAttributeValue(null, "property"))) {
                        field = 1;
                    }
                } else if ("item".equals(tag)) {
                    String href = p.getAttributeValue(null, "href");
                    String properties = p.getAttributeValue(null, "properties");
                    // Every manifest id is kept because the cover meta may come before or after
                    // its item.
                    hrefs.put(p.getAttributeValue(null, "id"), href);
                    if (properties != null && properties.contains("cover-image")) {
                        coverHref = href;
                    }
                }
            } else if (t == XmlPullParser.TEXT && field >= 0) {
                setField(field, p.getText());
            } else if (t == XmlPullParser.END_TAG) {
                field = -1;
            }
        }
        // An item marked cover-image is preferred; otherwise the meta cover id is looked up in the
        // manifest.
        if (coverHref == null && coverId != null) {
            coverHref = hrefs.get(coverId);
        }
        return coverHref == null ? null : resolve(opfPath, coverHref);
    }

    /** The first value of a field wins. */
    private void setField(int index, String value) {
        if (fields[index] == null && value != null && !value.trim().isEmpty()) {
            fields[index] = value;
        }
    }

    /** href relative to the folder of the package file, as a zip path. */
    private static String resolve(String opfPath, String href) {
        // Example: "OEBPS/content.opf" with href "../Images/cover%20a.jpg" gives
        // "OEBPS/../Images/cover a.jpg". The loop below turns that into "Images/cover a.jpg".
        String path = opfPath.substring(0, opfPath.lastIndexOf('/') + 1) + Uri.decode(href);
        StringBuilder out = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.isEmpty() || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part)) {
                int cut = out.lastIndexOf("/");
                // A ".." with no folder left to drop empties the path instead of failing.
                out.setLength(Math.max(cut, 0));
                continue;
            }
            if (out.length() > 0) {
                out.append('/');
            }
            out.append(part);
        }
        return out.toString();
    }
}
