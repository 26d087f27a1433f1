/*
 * Checks the thumbnails in the main screen's list for media files built in the test. Static
 * builders make a solid PNG, a zip from name and text pairs, an MP3 with an ID3 cover, and a
 * one-page PDF. setUp writes the thumbnail settings before DeviceFlags.load and before any main
 * screen starts. row, shown and thumbnail find a row among the list's child views by its name and
 * read its icon bitmap; thumbnail counts the type's plain icon as no thumbnail.
 */
package ru.dornezo.zarchiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import app.device.DeviceFlags;
import app.filelist.FileItem;
import app.filelist.FileListAdapter;
import app.filelist.SearchResultAdapter;
import app.filelist.BaseFileListAdapter;
import app.icons.FileIconCache;
import ru.dornezo.zarchiver.ui.text.ExSearchView;

/** Thumbnails in the main screen's list, for a folder of media files made here. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp", shadows = {MediaShadows.Os.class, MediaShadows.Retriever.class, MediaShadows.Renderer.class, MediaShadows.Page.class})
public class ThumbnailsTest {
    // The storage root from setUp; write places files directly in it.
    private File sd;

    // Every pixel has the given color, so a pixel read from any thumbnail made from it must give
    // that color.
    static byte[] png(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    // Arguments alternate entry name and content. ISO-8859-1 turns each char into one byte, so
    // binary data passed as an ISO-8859-1 string, as the epub cover is, comes out unchanged.
    static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                z.putNextEntry(new ZipEntry(namesAndTexts[i]));
                z.write(namesAndTexts[i + 1].getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return out.toByteArray();
    }

    /** An MP3: an ID3v2.3 tag whose APIC frame holds the cover, then MPEG frame bytes. */
    static byte[] mp3(byte[] cover) {
        // The APIC fields that come before the image bytes, including the MIME type image/png;
        // this string is 13 bytes long.
        byte[] head = "\0image/png\0\3\0".getBytes(StandardCharsets.ISO_8859_1);
        int frame = head.length + cover.length;
        // The tag size counts the 10-byte frame header plus the frame body.
        int tag = 10 + frame;
        // 10 bytes of tag header, the tag itself, then 1024 bytes of audio data.
        ByteBuffer b = ByteBuffer.allocate(10 + tag + 1024);
        // The ID3v2 tag size is written as four 7-bit bytes; for a 1000-byte cover, frame = 1013
        // and tag = 1023, giving the bytes 0, 0, 7, 127.
        b.put("ID3".getBytes(StandardCharsets.ISO_8859_1)).put((byte) 3).put((byte) 0).put((byte) 0)
                .put((byte) (tag >> 21 & 0x7f)).put((byte) (tag >> 14 & 0x7f)).put((byte) (tag >> 7 & 0x7f)).put((byte) (tag & 0x7f));
        // Unlike the tag size, the ID3v2.3 frame size is a plain 32-bit int; the two flag bytes
        // are zero.
        b.put("APIC".getBytes(StandardCharsets.ISO_8859_1)).putInt(frame).putShort((short) 0).put(head).put(cover);
        while (b.remaining() >= 4) b.putInt(0xFFFB9064);
        return b.array();
    }

    // A single page with a 300 by 400 MediaBox; the test works out the expected thumbnail height
    // from these sizes.
    static final String PDF = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
            + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
            + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] >> endobj\n"
            + "trailer << /Root 1 0 R >>\n%%EOF\n";

    // Names are relative to sd, so "docs/paper.pdf" needs the docs folder made first.
    File write(String name, byte[] data) throws Exception {
        File f = new File(sd, name);
        Files.write(f.toPath(), data);
        return f;
    }

    @Before
    public void setUp() throws Exception {
        sd = Host.setUpStorage();
        Application app = RuntimeEnvironment.getApplication();
        // The settings: thumbnails of documents and audio too, cropped, 60 dp items, no animation.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bFMThumbDoc", true)
                .putBoolean("bFMThumbAudio", true).putBoolean("bFMThumbCrop", true)
                .putBoolean("bGUIAnimation", false).putInt("iGUIItemSize", 60).commit();
        // Called after the preferences are committed; the test reads DeviceFlags.density from it
        // as the thumbnail size.
        DeviceFlags.load(app, true, null);
    }

    // Only views that exist as children of the current page are searched, so a file whose row is
    // not laid out gives null; the class's tall screen qualifier leaves room for every test file's
    // row.
    static FileListAdapter.ViewHolder row(ZArchiver za, String name) {
        AbsListView list = za.filePanel.pages[za.filePanel.currentPage];
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            FileListAdapter.ViewHolder h = (FileListAdapter.ViewHolder) v.getTag();
            if (h != null && name.contentEquals(h.nameView.getText()))
                return h;
        }
        return null;
    }

    static Bitmap shown(ZArchiver za, String name) {
        FileListAdapter.ViewHolder h = row(za, name);
        // Null when the row is not shown; otherwise the icon's drawable is read as a
        // BitmapDrawable.
        return h == null ? null : ((BitmapDrawable) h.iconView.getDrawable()).getBitmap();
    }

    static Bitmap thumbnail(ZArchiver za, String name, int type) {
        Bitmap b = shown(za, name);
        // Compared by identity, so a bitmap that is exactly the type's cached icon means no
        // thumbnail has been set yet.
        return b == FileIconCache.getTypeIcon(type) ? null : b;
    }

    @Test
    public void listShowsThumbnailsSizedAsSet() throws Exception {
        int size = DeviceFlags.density;
        // Pins the thumbnail edge at 96, the value the size checks below are worked out from.
        assertEquals(96, size);
        write("red.png", png(400, 240, Color.RED));
        Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(new File(sd, "photo.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(new File(sd, "photo.jpg").getPath());
        // The stored JPEG is 400 by 200; orientation 6 has to turn the thumbnail so that it is
        // taller than wide.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        // Only a short ftyp header; the frame comes from the frame registered for this path on the
        // media retriever shadow, at size by size.
        File mp4 = write("clip.mp4", "\0\0\0\30ftypisom\0\0\0\0isommp41".getBytes(StandardCharsets.ISO_8859_1));
        Bitmap frame = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GREEN);
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(mp4.getPath()), -1L, size, size, frame);
        write("song.mp3", mp3(png(300, 300, Color.YELLOW)));
        write("paper.pdf", PDF.getBytes(StandardCharsets.ISO_8859_1));
        write("broken.png", "\u0089PNG not really an image at all".getBytes(StandardCharsets.ISO_8859_1));
        write("novel.epub", zip("mimetype", "application/epub+zip",
                "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OPS/book.opf\"/></rootfiles></container>",
                "OPS/book.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                        + "<metadata><dc:title>Sea Story</dc:title><dc:creator>A. Writer</dc:creator>"
                        + "<meta name=\"calibre:series\" content=\"Waves\"/><meta name=\"cover\" content=\"c\"/></metadata>"
                        + "<manifest><item id=\"c\" href=\"../img/front%20page.png\" media-type=\"image/png\"/></manifest></package>",
                "img/front page.png", new String(png(200, 300, Color.CYAN), StandardCharsets.ISO_8859_1)));
        write("report.docx", zip("docProps/core.xml", "<cp:coreProperties xmlns:cp=\"x\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<dc:title>Quarterly Report</dc:title><dc:creator>Ann</dc:creator></cp:coreProperties>"));

        ZArchiver za = Host.startMain();
        // Waits until all six files show something other than their type icon; broken.png and
        // report.docx are left out.
        assertTrue(Host.waitFor(() -> thumbnail(za, "red.png", 9) != null && thumbnail(za, "photo.jpg", 9) != null
                && thumbnail(za, "clip.mp4", 14) != null && thumbnail(za, "song.mp3", 7) != null
                && thumbnail(za, "paper.pdf", 13) != null && thumbnail(za, "novel.epub", 15) != null));

        Bitmap png = shown(za, "red.png");
        // The 400 by 240 image is scaled so its shorter side is at least the thumbnail size while
        // its width falls below 400.
        assertTrue(Math.min(png.getWidth(), png.getHeight()) >= size && png.getWidth() < 400);
        assertEquals(Color.RED, png.getPixel(1, 1));
        assertEquals(ImageView.ScaleType.CENTER_CROP, row(za, "red.png").iconView.getScaleType());
        Bitmap jpg = shown(za, "photo.jpg");
        assertTrue("turned by EXIF orientation 6", jpg.getHeight() > jpg.getWidth());
        assertTrue(jpg.getWidth() >= size && jpg.getHeight() < 400);
        Bitmap video = shown(za, "clip.mp4");
        assertEquals(size, video.getWidth());
        assertEquals(Color.GREEN, video.getPixel(0, 0));
        // The frame is plain green, so any difference from it comes from what the list drew on
        // top.
        assertFalse("play badge in the middle", video.sameAs(frame));
        Bitmap cover = shown(za, "song.mp3");
        assertTrue(cover.getWidth() >= size && cover.getWidth() < 300);
        assertEquals(Color.YELLOW, cover.getPixel(1, 1));
        Bitmap page = shown(za, "paper.pdf");
        assertEquals(size, page.getWidth());
        // Width 96 on a 300-wide page gives a height of (int)(400 × 96 / 300) = 128.
        assertEquals((int) (400 * ((float) size / 300)), page.getHeight());
        assertEquals(Color.LTGRAY, page.getPixel(1, 1));
        assertEquals("blank part of the page on white", Color.WHITE, page.getPixel(1, page.getHeight() - 2));
        Bitmap book = shown(za, "novel.epub");
        assertTrue(book.getWidth() >= size && book.getWidth() < 200);

        FileListAdapter.ViewHolder broken = row(za, "broken.png");
        assertNotNull(broken);
        // assertSame shows the row kept the cached type icon itself, not a copy.
        assertSame("a corrupt image keeps its plain icon", FileIconCache.getTypeIcon(9), shown(za, "broken.png"));
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, broken.iconView.getScaleType());

        // The details read with the thumbnails show in the rows' info line once they are bound again.
        BaseFileListAdapter adapter = za.filePanel.getListAdapter();
        // The docx item's tag shows its details have been read; notifyDataSetChanged then rebinds
        // the rows so their info lines pick up those details.
        assertTrue(Host.waitFor(() -> item(adapter, "report.docx").tag != null));
        adapter.notifyDataSetChanged();
        Host.idle(100);
        // The epub's info line ends with its series and title; the cover href
        // "../img/front%20page.png", read from OPS, resolves to the zip entry "img/front
        // page.png".
        assertTrue(row(za, "novel.epub").sizeView.getText().toString().endsWith("Waves - Sea Story"));
        assertTrue(row(za, "report.docx").sizeView.getText().toString().endsWith("Quarterly Report"));
    }

    // Linear search by exact name; a missing name fails the test with that name.
    static FileItem item(BaseFileListAdapter a, String name) {
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i).name.equals(name))
                return a.getItem(i);
        throw new AssertionError(name);
    }

    /** Search results ask for thumbnails without details; a PDF still shows its first page. */
    @Test
    public void searchResultsShowAPdfsFirstPage() throws Exception {
        // The PDF is put in a subfolder, so the hit comes from the search and not from the plain
        // root listing.
        new File(sd, "docs").mkdir();
        write("docs/paper.pdf", PDF.getBytes(StandardCharsets.ISO_8859_1));
        ZArchiver za = Host.startMain();
        za.searchView.setQuery("paper", false);
        assertTrue(ExSearchView.submitQuery(za.searchView));
        // Passes once any search result row's icon has the page's LTGRAY pixel at (1, 1), as the
        // first-page thumbnail in the list test does.
        assertTrue(Host.waitFor(() -> {
            AbsListView list = za.filePanel.pages[za.filePanel.currentPage];
            for (int i = 0; i < list.getChildCount(); i++) {
                Object h = list.getChildAt(i).getTag();
                if (h instanceof SearchResultAdapter.ResultViewHolder
                        && ((BitmapDrawable) ((SearchResultAdapter.ResultViewHolder) h).iconView.getDrawable()).getBitmap().getPixel(1, 1) == Color.LTGRAY)
                    return true;
            }
            return false;
        }));
    }
}
