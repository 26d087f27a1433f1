/*
 * Pulls a title, author and page count out of zipped office documents. readDocumentMetadata walks
 * the archive's entries and hands the current entry's stream to one of two pull-parser routines,
 * which fill a shared DocumentMetadata in place. parseAppProperties handles an OpenDocument
 * meta.xml and stops the scan. parseCoreProperties handles each OOXML docProps entry it meets, so
 * later entries can overwrite fields set by earlier ones.
 */
package app.apk;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import io.norvania.IoUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// Helpers to extract metadata from Office files
public final class OfficeMetadataReader {

    /**
     * Holds the raw text found in the document; any field stays null when its element or attribute
     * is absent.
     */
    public static final class DocumentMetadata {
        public String title;
        public String pages;
        public String author;
    }
    /**
     * Returns null when no metadata entry exists. A failure part-way through parsing returns
     * whatever fields were already filled, because the exception is swallowed.
     */
    public static DocumentMetadata readDocumentMetadata(InputStream fis) {
        ZipInputStream zipStream = new ZipInputStream(fis);
        ZipEntry ze;
        DocumentMetadata documentMetadata = null;

        try {
            // The zip stream yields only the current entry's bytes, so each parser sees a single
            // XML document and reaches END_DOCUMENT at the entry's end.
            while ((ze = zipStream.getNextEntry()) != null) {
                // OpenDocument files keep their metadata in meta.xml, OOXML files in docProps.
                if ("meta.xml".equals(ze.getName())) {
                    if (documentMetadata == null) {
                        documentMetadata = new DocumentMetadata();
                    }
                    parseAppProperties(zipStream, documentMetadata);
                    // Stops the scan, so docProps entries after meta.xml are never read.
                    break;
                } else if(("docProps/app.xml".equals(ze.getName()) ||
                        "docProps/core.xml".equals(ze.getName()))) {
                    if (documentMetadata == null) {
                        documentMetadata = new DocumentMetadata();
                    }
                    parseCoreProperties(zipStream, documentMetadata);
                }
            }
        } catch (Exception e) {
            // File may not have the structure we expect
        } finally {
            // Closing the ZipInputStream also closes the caller's stream, so the caller cannot
            // reuse fis afterwards.
            IoUtils.closeQuietly(zipStream);
        }

        return documentMetadata;
    }

    // docProps/app.xml and docProps/core.xml
    public static void parseCoreProperties(ZipInputStream is,
                                            DocumentMetadata
                                                    documentMetadata)
            throws IOException, XmlPullParserException {
        // Namespace processing makes getName return local names, so "dc:creator" matches
        // "creator". A null encoding lets the parser detect it from the XML itself.
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(is, null);

        boolean inCreator = false;
        boolean inTitle = false;
        boolean inPages = false;
        boolean inModified = false;

        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.END_TAG) {
                // Leaves early at the end of coreProperties; other roots run until END_DOCUMENT.
                if (parser.getName().equalsIgnoreCase("coreProperties")) {
                    break;
                }
            }
            else if (parser.getEventType() == XmlPullParser.START_TAG) {
                // The flags are recomputed at every start tag. Once author is set, a later creator
                // tag is ignored. For example, if lastModifiedBy comes first and sets the author,
                // a following creator does not replace it, and if creator comes first,
                // lastModifiedBy overwrites it, so the last modifier wins either way.
                inCreator = "creator".equalsIgnoreCase(parser.getName()) &&
                        documentMetadata.author == null;
                inTitle = "title".equalsIgnoreCase(parser.getName());
                inModified = "lastModifiedBy".equalsIgnoreCase(parser.getName());
                inPages = "Pages".equalsIgnoreCase(parser.getName());
            }
            else if (parser.getEventType() == XmlPullParser.TEXT) {
                // lastModifiedBy is checked before creator, giving it priority when both flags are
                // set.
                if (inModified) {
                    documentMetadata.author = parser.getText();
                } else if (inCreator) {
                    documentMetadata.author = parser.getText();
                } else if (inPages) {
                    documentMetadata.pages = parser.getText();
                } else if (inTitle) {
                    documentMetadata.title = parser.getText();
                }
            }
            eventType = parser.next();
        }
    }

    // meta.xml of OpenDocument files
    public static void parseAppProperties(ZipInputStream is,
                                           DocumentMetadata documentMetadata)
            throws IOException, XmlPullParserException {
        // Uses the same parser setup and name matching as parseCoreProperties, but reads the page
        // count from an attribute rather than from element text.
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(is, null);

        boolean inCreator = false;
        boolean inTitle = false;
        boolean inModified = false;

        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.END_TAG) {
                if (parser.getName().equalsIgnoreCase("meta")) {
                    break;
                }
            }
            else if (parser.getEventType() == XmlPullParser.START_TAG) {
                // Plays the same role as in parseCoreProperties: here "creator" (the last
                // modifier) takes priority over initial-creator, and initial-creator only applies
                // while author is still null.
                inCreator = "initial-creator".equalsIgnoreCase(parser.getName()) &&
                        documentMetadata.author == null;
                inModified = "creator".equalsIgnoreCase(parser.getName());
                inTitle = "title".equalsIgnoreCase(parser.getName());
                if ("document-statistic".equalsIgnoreCase(parser.getName())) {
                    int len = parser.getAttributeCount();
                    for (int i = 0; i < len; i++) {
                        // The attribute name match is case-sensitive, unlike the element names,
                        // and only the first page-count attribute is taken.
                        if ("page-count".equals(parser.getAttributeName(i))) {
                            documentMetadata.pages = parser.getAttributeValue(i);
                            break;
                        }
                    }
                }
            }
            else if (parser.getEventType() == XmlPullParser.TEXT) {
                if (inModified) {
                    documentMetadata.author = parser.getText();
                } else if (inCreator) {
                    documentMetadata.author = parser.getText();
                } else if (inTitle) {
                    documentMetadata.title = parser.getText();
                }
            }
            eventType = parser.next();

        }
    }
}
