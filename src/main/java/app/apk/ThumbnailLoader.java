/*
 * Builds thumbnails and short labelled info lists for files of several kinds: images, icon files,
 * PDFs, APKs, videos, audio, books, office documents and installed-app folders. loadFileInfo is
 * the entry point. It switches on a category number and hands the work to a local branch or to a
 * helper such as loadImageInfo or loadVideoThumbnail. Each path opens a stream, a file descriptor
 * or a real path for local files, SAF documents or entries in the cached native archive. It parses
 * what the caller's flag bits ask for, closes what it opened in a finally block, and returns a
 * ThumbnailResult or null. Failures and OutOfMemoryError are caught inside each path and yield
 * null or a partial result instead of propagating.
 */
package app.apk;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.archiver.NArc;

import app.archive.ArchiveEntryStream;
import app.browse.ArchiveFile;
import app.browse.ArchivePath;
import app.browse.Archives;
import app.fs.PathLister;
import app.shell.ShellSession;
import app.solver.BookMetadata;
import app.task.BitFlags;
import app.icons.FileIconCache;
import archive.cache.ArchiveCacheManager;
import io.norvania.IoUtils;
import storage.ApkInfoReader;
import apkfile.FileSource;
import apkfile.PackageSource;

import xx.helldevs.hellarchiver.R;

/**
 * Loads thumbnails and metadata for various file types (images, video, PDF, APK, audio, books).
 * Flag bits: 1 = load thumbnail, 2 = load full info, 4 = load minimal info.
 */
public final class ThumbnailLoader
{
    /**
     * Immutable holder for one load: an optional bitmap plus optional info rows. Any part may be
     * null when it was not requested or could not be read.
     */
    public static final class ThumbnailResult
    {
        public final Bitmap bitmap;
        /**
         * labelIds and values are parallel arrays. labelIds[i] is a string resource naming the row
         * and values[i] is its text, which may stay null when the source lacks that field.
         */
        public final int[] labelIds;
        public final String[] values;
        /**
         * Mutable and set to 0 by the constructor. No method shown here writes it later; rotation
         * is applied to the bitmap itself instead.
         */
        public int orientation;

        public ThumbnailResult(Bitmap bitmap, int[] labelIds, String[] values)
        {
            this.bitmap = bitmap;
            this.labelIds = labelIds;
            this.values = values;
            this.orientation = 0;
        }
    }



    // ================== LOAD IMAGE THUMBNAIL ==================

    /**
     * Load an icon thumbnail for a local file.
     *
     * @param flags       flag bits (1 = load thumbnail)
     * @param iconSize    target thumbnail size in pixels (square)
     * @param archivePath the path to load from
     * @return ThumbnailResult with bitmap set, or null
     */
    public static ThumbnailResult loadImageThumbnail(int flags, int iconSize, ArchivePath archivePath)
    {

        // Only local paths with the thumbnail bit are handled; remote, archived or info-only
        // requests get null at once.
        if (!archivePath.isLocal() || !BitFlags.hasFlag(flags, 1))
        {
            return null;
        }
        String path = archivePath.getRealPath();

        Bitmap loadedBitmap = null;
        try
        {
            // Files whose extension is "apks" go through the APK icon loader, which is given the
            // size. Every other file is read as a PNG icon and sized here.
            String ext = BitFlags.getExtension(path);
            if ("apks".equals(ext))
            {
                loadedBitmap = ApkInstaller.loadApkIcon(iconSize, path);
            }
            else
            {
                loadedBitmap = ApkInstaller.loadIconPng(path);
                // Only the width is compared, so an icon 48 wide with iconSize 96 is scaled up to
                // 96x96. An icon 128 wide is returned at its own size.
                if (loadedBitmap != null && loadedBitmap.getWidth() <= iconSize)
                {
                    loadedBitmap = Bitmap.createScaledBitmap(loadedBitmap, iconSize, iconSize, true);
                }
            }
        }
        catch (Exception ignored)
        {
        }
        catch (OutOfMemoryError ignored)
        {
            // Out-of-memory drops the result. Other exceptions fall through, so a bitmap loaded
            // before the failure is still returned.
            return null;
        }

        if (loadedBitmap == null) return null;
        return new ThumbnailResult(loadedBitmap, null, null);
    }

    // ================== LOAD IMAGE INFO ==================

    /**
     * Load image information and optional thumbnail from an entry.
     * Supports EXIF, standard image formats, plugins, and SAF.
     *
     * @param entry     the path to load from
     * @param fileSize  entry size in bytes
     * @param flags     flag bits (1 = thumbnail, 2 = full info, 4 = minimal info)
     * @param thumbSize target thumbnail size in pixels (square)
     * @return ThumbnailResult with bitmap and/or info labels, or null
     */
    public static ThumbnailResult loadImageInfo(ArchivePath entry, long fileSize, int flags, int thumbSize, byte[] inTempStorage)
    {
        int[] infoLabels = null;
        String[] infoValues = null;
        int imageWidth = 0;
        int imageHeight = 0;

        // Full info (bit 2) asks for size, camera make and model; minimal info (bit 4) asks only
        // for size. Bit 2 wins when both are set. With neither bit set, infoLabels stays null and
        // only a thumbnail can be returned.
        if (BitFlags.hasFlag(flags, 2))
        {
            infoLabels = new int[]{R.string.FINFO_IMAGE_SIZE, R.string.FINFO_IMAGE_CAMERA_MAKE, R.string.FINFO_IMAGE_CAMERA_MODEL};
            infoValues = new String[3];
        }
        else if (BitFlags.hasFlag(flags, 4))
        {
            infoLabels = new int[]{R.string.FINFO_IMAGE_SIZE};
            infoValues = new String[1];
        }

        ThumbnailResult result = null;
        InputStream inputStream = null;
        ParcelFileDescriptor fileDesc = null;
        String imagePathOrFile = null;
        // The display name, not the real path, drives the EXIF, mark-support and PNG checks below.
        // This works for archive entries that have no real path.
        String imagePath = entry.getDisplayName();

        try
        {
            boolean streamUnsupported = false;
            // Non-plugin entries, and plugin entries whose capability bit 1 is set, are opened as
            // a stream or descriptor. Other plugin entries take the else branch and only get a
            // direct descriptor decode.
            if ((!entry.isPlugin() || BitFlags.hasFlag(Archives.getCapabilities(entry), 1)))
            {
                if (!entry.isArchive())
                {
                    if (entry.isSaf())
                    {
                        // SAF documents are always read as a plain InputStream, because no
                        // descriptor is tried for them.
                        inputStream = ArchiveFile.fileFor(entry).openInputStream();
                    }
                    else
                    {
                        int sdkVersion = Build.VERSION.SDK_INT;
                        // Below Nougat a descriptor is not used before Lollipop at all. On
                        // Lollipop through Marshmallow it is not used for a plain file when the
                        // full three-row info is wanted. In those cases the code falls back to the
                        // real path further down.
                        if (sdkVersion < Build.VERSION_CODES.N)
                        {
                            if (sdkVersion < Build.VERSION_CODES.LOLLIPOP)
                            {
                                streamUnsupported = true;
                            }
                            else if (infoValues != null && infoValues.length != 1 && entry.isFile())
                            {
                                streamUnsupported = true;
                            }
                        }
                        if (!streamUnsupported)
                        {
                            try
                            {
                                // A failure to open the descriptor is ignored on purpose. With
                                // fileDesc still null, the real-path fallback below can take over.
                                fileDesc = ArchiveFile.fileFor(entry).openFileDescriptor(ParcelFileDescriptor.MODE_READ_ONLY);
                            }
                            catch (Exception ignored)
                            {
                            }
                            if (fileDesc != null)
                            {
                                FileDescriptor fd = fileDesc.getFileDescriptor();
                                // The descriptor must be seekable, because later steps rewind it
                                // between the EXIF parse and the two decode passes. A non-zero
                                // offset, or an ErrnoException from lseek, ends in the outer catch
                                // and yields null.
                                long offset = Os.lseek(fd, 0, OsConstants.SEEK_SET);
                                if (offset != 0)
                                {
                                    throw new Exception("Seek error! Unsupported path!");
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Archive entries are read from the shared cached archive instance. If none is
                    // open, there is nothing to read and the method stops.
                    NArc archive = ArchiveCacheManager.getInstance().getArchive();
                    if (archive == null)
                    {
                        return null;
                    }
                    // A numeric suffix selects the entry by index. Otherwise -1 is passed and the
                    // fragment names the entry.
                    inputStream = archive.getStream(BitFlags.parseInt(-1, entry.suffix), entry.fragment);
                }
            }
            else
            {
                // On this path only the thumbnail bit counts. The info arrays go into the result
                // unfilled, and without bit 1 the method returns null.
                if (BitFlags.hasFlag(flags, 1))
                {
                    fileDesc = null;
                    try
                    {
                        fileDesc = ArchiveFile.fileFor(entry).openFileDescriptor(ParcelFileDescriptor.MODE_READ_ONLY);
                        // A null decode returns null directly. The finally block still closes the
                        // descriptor before the method exits.
                        Bitmap renderBitmap = BitmapFactory.decodeFileDescriptor(fileDesc.getFileDescriptor());
                        if (renderBitmap == null) return null;
                        result = new ThumbnailResult(renderBitmap, infoLabels, infoValues);
                    }
                    catch (Exception ignored)
                    {
                    }
                    finally
                    {
                        IoUtils.closeQuietly(fileDesc);
                    }
                    return result;
                }
                return null;
            }

            // Nothing was opened (for example below Lollipop, or when the descriptor open failed)
            // but the entry is a plain file. Its real path becomes the source for EXIF and
            // BitmapFactory.
            if (inputStream == null && fileDesc == null && entry.isFile())
            {
                imagePathOrFile = entry.getRealPath();
            }
            if (inputStream == null && fileDesc == null && imagePathOrFile == null)
            {
                entry.getDisplayName();
                return null;
            }

            boolean isExifFile = BitFlags.isExifFormat(imagePath);
            // EXIF parsing and the bounds-only decode each consume the stream, so it must support
            // mark/reset. Plain streams are wrapped here under size rules.
            if (inputStream != null && !inputStream.markSupported())
            {
                boolean isArchive = entry.isArchive();
                // From Nougat, EXIF-capable images over 2 MiB, or any archived one, get a 128 KiB
                // buffer with a 5 MiB mark limit. Reset then works as long as parsing reads less
                // than 5 MiB.
                if (((fileSize > 2 * 1024 * 1024) || isArchive) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isExifFile)
                {
                    inputStream = new BufferedInputStream(inputStream, 128 * 1024);
                    inputStream.mark(5 * 1024 * 1024);
                }
                else if (((fileSize > 128 * 1024) || isArchive) && BitFlags.supportsMark(imagePath))
                {
                    if (fileSize <= 5 * 1024 * 1024)
                    {
                        inputStream = new BufferedInputStream(inputStream, (int)fileSize + 1);
                        inputStream.mark(5 * 1024 * 1024);
                    }
                    else
                    {
                        return null;
                    }
                }
            }

            int orientation = 0;
            Bitmap thumbnail = null;

            // EXIF is read only when the source can be rewound afterwards. That means a path, a
            // descriptor, or a stream that supports mark.
            if (isExifFile && (inputStream == null || inputStream.markSupported()))
            {
                StreamExifInterface exifInterface = null;
                // The source order is real path first, then descriptor, then stream. Below Nougat,
                // only the real-path form is used. Below Pie the descriptor is wrapped in a
                // FileInputStream; from Pie it is passed directly.
                if (imagePathOrFile != null)
                {
                    exifInterface = new StreamExifInterface(imagePathOrFile);
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    if (fileDesc != null)
                    {
                        int readerFlags = StreamExifInterface.DEFAULT_FLAG;
                        FileDescriptor fd = fileDesc.getFileDescriptor();

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                        {
                            exifInterface = new StreamExifInterface(new FileInputStream(fd));
                        }
                        else
                        {
                            exifInterface = new StreamExifInterface(fd);
                        }
                    }
                    else
                    {
                        exifInterface = new StreamExifInterface(inputStream);
                    }
                }
                if (exifInterface != null)
                {
                    if (infoValues != null)
                    {
                        // ImageWidth and ImageLength are the standard EXIF width and height tags.
                        // The size row is filled only when both are positive, so a zero leaves it
                        // for the bounds decode to fill.
                        imageWidth = exifInterface.getAttributeInt("ImageWidth", 0);
                        imageHeight = exifInterface.getAttributeInt("ImageLength", 0);
                        if (imageWidth > 0 && imageHeight > 0)
                        {
                            infoValues[0] = imageWidth + "x" + imageHeight;
                        }
                        // Make and Model are read only for the three-row full layout; the one-row
                        // minimal layout has no slots for them.
                        if (infoValues.length > 1)
                        {
                            infoValues[1] = exifInterface.getAttribute("Make");
                            infoValues[2] = exifInterface.getAttribute("Model");
                        }
                    }
                    if (BitFlags.hasFlag(flags, 1))
                    {
                        // An embedded EXIF thumbnail, already rotated, is returned at once. This
                        // skips decoding the full image.
                        thumbnail = decodeEmbeddedThumbnail(exifInterface, thumbSize, inTempStorage);
                        if (thumbnail != null)
                        {
                            return new ThumbnailResult(thumbnail, infoLabels, infoValues);
                        }
                    }
                    else if (infoValues != null && infoValues[0] == null)
                    {
                        return new ThumbnailResult(null, infoLabels, infoValues);
                    }
                    // The orientation is kept so the full decode below can be rotated the same way
                    // as the embedded thumbnail would have been.
                    orientation = getExifRotation(exifInterface);
                    // EXIF parsing moved the read position. The stream is reset to its mark and
                    // the descriptor is seeked to 0, so the bounds decode starts at the first
                    // byte.
                    if (inputStream != null)
                    {
                        inputStream.reset();
                    }
                    if (fileDesc != null)
                    {
                        Os.lseek(fileDesc.getFileDescriptor(), 0, OsConstants.SEEK_SET);
                    }
                }
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inTempStorage = inTempStorage;
            // Non-PNG images decode as RGB_565, which uses half the memory of ARGB_8888 and has no
            // alpha. PNG keeps the default config so transparency survives.
            if (!"png".equals(BitFlags.getExtension(imagePath)))
            {
                options.inPreferredConfig = Bitmap.Config.RGB_565;
            }
            // First pass: only outWidth and outHeight are filled and no pixels are allocated.
            options.inJustDecodeBounds = true;

            if (imagePathOrFile != null)
            {
                BitmapFactory.decodeFile(imagePathOrFile, options);
            }
            else if (fileDesc != null)
            {
                BitmapFactory.decodeFileDescriptor(fileDesc.getFileDescriptor(), null, options);
            }
            else
            {
                // A stream that reaches this point without mark support is wrapped with a 128 KiB
                // mark. This lets the header read be undone before the second decode.
                if (!inputStream.markSupported())
                {
                    inputStream = new BufferedInputStream(inputStream, 128 * 1024);
                    inputStream.mark(128 * 1024);
                }
                BitmapFactory.decodeStream(inputStream, null, options);
            }

            // BitmapFactory leaves outWidth at -1 when it cannot parse the header. In that case
            // neither the size row nor the thumbnail is produced.
            if (options.outWidth != -1)
            {
                // The bounds size fills the size row only if EXIF did not supply it first.
                if (infoValues != null && infoValues[0] == null)
                {
                    infoValues[0] = options.outWidth + "x" + options.outHeight;
                }
                if (BitFlags.hasFlag(flags, 1))
                {
                    options.inJustDecodeBounds = false;
                    // The sample size is the smaller of the two whole-number ratios. A 4000x3000
                    // image with thumbSize 200 gives min(20, 15) = 15. The decoder treats values
                    // below 1 as 1, so small images decode at full size.
                    options.inSampleSize = Math.min(options.outWidth / thumbSize, options.outHeight / thumbSize);

                    if (imagePathOrFile != null)
                    {
                        thumbnail = BitmapFactory.decodeFile(imagePathOrFile, options);
                    }
                    else if (fileDesc != null)
                    {
                        FileDescriptor fd = fileDesc.getFileDescriptor();
                        // The bounds pass moved the descriptor's position, so it is rewound before
                        // the pixel decode.
                        Os.lseek(fd, 0, OsConstants.SEEK_SET);
                        thumbnail = BitmapFactory.decodeFileDescriptor(fd, null, options);
                    }
                    else
                    {
                        // The stream is rewound to the mark set earlier. Without mark support the
                        // second decode reads from wherever the first pass stopped.
                        if (inputStream.markSupported())
                        {
                            inputStream.reset();
                        }
                        thumbnail = BitmapFactory.decodeStream(inputStream, null, options);
                    }
                }
            }

            // A result is built whenever info was requested, even if no value was found. Callers
            // can then show the labels with empty values.
            if (thumbnail != null || infoLabels != null)
            {
                // The EXIF angle is applied to the full decode here. Without it, photos taken in
                // portrait with orientation tag 6 would show sideways.
                if (orientation != 0 && thumbnail != null)
                {
                    thumbnail = ResourceBitmaps.rotateBitmap(thumbnail, orientation);
                }
                result = new ThumbnailResult(thumbnail, infoLabels, infoValues);
            }
        }
        catch (Exception | OutOfMemoryError ignored)
        {
        }
        finally
        {
            // Both the stream and the descriptor are closed on every exit path, including the
            // early returns inside the try.
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(fileDesc);
        }
        return (result != null) ? result : null;
    }

    /**
     * Decode an embedded thumbnail from EXIF data.
     * Extracts the thumbnail bytes from the EXIF interface and decodes into a bitmap.
     *
     * @param exif           the EXIF interface for the image
     * @param sampleSize     target thumbnail size in pixels
     * @param inTempStorage  temporary buffer for decoding
     * @return the decoded thumbnail bitmap (rotated per EXIF orientation), or null
     */
    public static Bitmap decodeEmbeddedThumbnail(StreamExifInterface exif, int sampleSize, byte[] inTempStorage)
    {
        try
        {
            // The EXIF data must report an embedded thumbnail. Otherwise, or on any exception, the
            // method returns null and the caller decodes the full image.
            if (exif.hasThumbnail())
            {
                byte[] thumbBytes = exif.getThumbnail();
                if (thumbBytes == null) return null;
                // sampleSize is the target edge in pixels, not a BitmapFactory sample factor. It
                // is passed on as the target size for the sampled decode.
                Bitmap thumbnail = ResourceBitmaps.decodeSampledBytes(thumbBytes, sampleSize, inTempStorage);
                if (thumbnail != null)
                {
                    // The embedded thumbnail is stored unrotated, so the main image's orientation
                    // tag is applied to it too.
                    int rotation = getExifRotation(exif);
                    if (rotation != 0)
                    {
                        thumbnail = ResourceBitmaps.rotateBitmap(thumbnail, rotation);
                    }
                }
                return thumbnail;
            }
        }
        catch (Exception ignored)
        {
        }
        return null;
    }

    // ================== LOAD FILE INFO ==================

    /**
     * Load information and optional thumbnail for a file based on its category.
     * Dispatches to the appropriate handler for images, PDFs, packages, video, audio, books and installed apps.
     *
     * @param entry     the path
     * @param fileSize  entry size in bytes
     * @param category  file category
     * @param flags     flag bits (1 = thumbnail, 2 = full info, 4 = minimal info)
     * @param thumbSize target thumbnail size in pixels
     * @return ThumbnailResult with bitmap and labels, or null
     */
    public static ThumbnailResult loadFileInfo(ArchivePath entry, long fileSize, int category, int flags, int thumbSize, byte[] inTempStorage)
    {
        // Categories not listed here, and cases that break out of the switch, reach the final
        // return null.
        switch (category)
        {
            // image
            case 9:
                return loadImageInfo(entry, fileSize, flags, thumbSize, inTempStorage);

            // icon thumbnail
            case 20:
                return loadImageThumbnail(flags, thumbSize, entry);

            // PDF document
            case 13:
                // PdfRenderer exists only from Lollipop; on older systems PDFs get no thumbnail or
                // info.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    ParcelFileDescriptor pfd = null;
                    PdfRenderer pdfRenderer = null;
                    try
                    {
                        // Archived PDFs get a descriptor only if they are no larger than 512 KiB,
                        // per openThumbnailDescriptor.
                        pfd = openThumbnailDescriptor(entry, fileSize);
                        if (pfd != null)
                        {
                            boolean valid = true;
                            // Only local files are checked for a PDF header and trailer before
                            // PdfRenderer sees them. Archive descriptors skip the check.
                            if (entry.isLocal())
                            {
                                valid = false;
                                try
                                {
                                    byte[] header = new byte[8];
                                    FileDescriptor fd = pfd.getFileDescriptor();
                                    header[0] = 0;
                                    // The first four bytes must be "%PDF"; any other start leaves
                                    // valid false and the method returns null.
                                    if (Os.read(fd, header, 0, 8) >= 4 && header[0] == '%' && header[1] == 'P' && header[2] == 'D' && header[3] == 'F')
                                    {
                                        // It seeks to eight bytes before the end and reads them.
                                        // If the seek lands at offset 0 or below, or fewer than
                                        // four bytes come back, the file is rejected.
                                        if (Os.lseek(fd, -8, OsConstants.SEEK_END) <= 0L || Os.read(fd, header, 0, 8) < 4)
                                        {
                                            valid = false;
                                        }
                                        else
                                        {
                                            int i = 0;
                                            for (i = 0; i < 5; i++)
                                            {
                                                if (header[i] == 'E' && header[i + 1] == 'O' && header[i + 2] == 'F')
                                                {
                                                    continue;
                                                }
                                                valid = true;
                                                break;
                                            }
                                            if (valid)
                                            {
                                                // An accepted file is rewound to offset 0 because
                                                // the trailer read moved the descriptor's position.
                                                Os.lseek(fd, 0, OsConstants.SEEK_SET);
                                            }
                                        }
                                    }
                                }
                                catch (Exception ignored)
                                {
                                    valid = false;
                                }
                            }
                            if (!valid) return null;

                            // A failure to open the document, for example a corrupt or encrypted
                            // one, throws into the catch and yields null.
                            pdfRenderer = new PdfRenderer(pfd);
                            Bitmap pdfBitmap = null;
                            if (BitFlags.hasFlag(flags, 1))
                            {
                                pdfBitmap = renderPdfPage(pdfRenderer, thumbSize);
                            }
                            // Mask 6 covers bit 2 and bit 4, so full and minimal info both produce
                            // the single page-count row.
                            if (BitFlags.hasAnyFlag(flags, 6))
                            {
                                int[] labels = new int[]{R.string.FINFO_BOOK_PAGES};
                                String[] values = new String[]{String.valueOf(pdfRenderer.getPageCount())};
                                return new ThumbnailResult(pdfBitmap, labels, values);
                            }
                            // The page bitmap alone is returned when no info was requested. A
                            // render failure with no info gives null.
                            if (pdfBitmap != null) return new ThumbnailResult(pdfBitmap, null, null);
                        }
                    }
                    catch (Exception ignored)
                    {
                    }
                    finally
                    {
                        // The renderer is closed before its descriptor. Both closes run on every
                        // return from this block.
                        IoUtils.closeQuietly(pdfRenderer);
                        IoUtils.closeQuietly(pfd);
                    }
                }
                return null;

            // APK package
            case 6:
            {
                int[] descLabels = null;
                String[] descValues = null;

                // The full layout has five rows: name, version, version code, minimum SDK and a
                // fifth slot. The minimal layout has only the version.
                if (BitFlags.hasFlag(flags, 2))
                {
                    descLabels = new int[]{R.string.FINFO_APK_NAME, R.string.FINFO_APK_VERSION, R.string.FINFO_APK_VERSION_CODE, R.string.FINFO_APK_SDK, R.string.FINFO_ARCHIVE_TYPE};
                    descValues = new String[5];
                }
                else if (BitFlags.hasFlag(flags, 4))
                {
                    descLabels = new int[]{R.string.FINFO_APK_VERSION};
                    descValues = new String[1];
                }

                InputStream apkStream = null;
                PackageSource apkSrc = null;
                Bitmap apkBitmap = null;

                try
                {
                    String apkFilePath = null;

                    if (entry.isFile())
                    {
                        apkFilePath = entry.getRealPath();
                    }
                    else
                    {
                        // A mark-capable stream is requested only for full info. It is opened with
                        // a dedicated archive instance rather than the cached one.
                        boolean needMark = (descLabels != null) && (descLabels.length > 1);

                        apkStream = openArchiveStream(entry, fileSize, needMark);
                    }

                    // When no thumbnail is wanted, only a manifest parse is needed. Without info
                    // either, break leaves the switch; the finally block still closes the stream,
                    // and the method returns null.
                    if (!BitFlags.hasFlag(flags, 1))
                    {
                        if (descLabels == null) break;

                        if (apkFilePath != null)
                        {
                            apkSrc = new FileSource(apkFilePath);
                        }
                        else if (apkStream != null)
                        {
                            // The second PackageSource argument is 0 here and 1 in the icon branch
                            // below.
                            apkSrc = new PackageSource(apkStream, 0);
                        }
                        else
                        {
                            break;
                        }
                    }
                    else
                    {
                        if (apkFilePath != null)
                        {
                            PackageInfo packageInfo = null;
                            Drawable appIcon = null;
                            PackageManager pm = null;
                            int sdkVersion = Build.VERSION.SDK_INT;

                            // The PackageManager route is taken on Android 11 and up for any size.
                            // Below that it is taken only for files under 2147483648 bytes (2^31).
                            if ((sdkVersion >= Build.VERSION_CODES.R) || (fileSize < 2147483648L))
                            {
                                pm = ZApp.instance.getPackageManager();
                                packageInfo = pm.getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
                            }

                            if (packageInfo != null)
                            {
                                // The archive paths are set so that loadIcon resolves the icon
                                // from inside this uninstalled APK file.
                                packageInfo.applicationInfo.sourceDir = apkFilePath;
                                packageInfo.applicationInfo.publicSourceDir = apkFilePath;
                                appIcon = packageInfo.applicationInfo.loadIcon(pm);
                            }
                            else if ((sdkVersion >= Build.VERSION_CODES.N) && (sdkVersion < Build.VERSION_CODES.R))
                            {
                                // When PackageManager could not parse the file on Nougat through
                                // Android 10, the file is opened as a stream, but only if the
                                // volume lookup reports flag bit 2. PackageSource below then tries
                                // to read it.
                                ApkInfoReader.VolumeInfo apkInfo = ApkInfoReader.findVolume(apkFilePath);
                                if ((apkInfo != null) && BitFlags.hasFlag(apkInfo.flags, 2))
                                {
                                    apkStream = new FileInputStream(apkFilePath);
                                }
                            }

                            if (appIcon != null)
                            {
                                // From Oreo, an icon that is not a BitmapDrawable is treated as an
                                // AdaptiveIconDrawable and drawn at thumbSize. Bitmap icons are
                                // scaled to a thumbSize square.
                                if (sdkVersion >= Build.VERSION_CODES.O && !(appIcon instanceof BitmapDrawable))
                                {
                                    apkBitmap = ResourceBitmaps.drawIconToBitmap((AdaptiveIconDrawable)appIcon, thumbSize);
                                }
                                else
                                {
                                    apkBitmap = Bitmap.createScaledBitmap(((BitmapDrawable)appIcon).getBitmap(), thumbSize, thumbSize, true);
                                }

                                if (descLabels != null)
                                {
                                    // The first label tells which layout is in use: anything but
                                    // the version label means the five-row full layout.
                                    if (descLabels[0] != R.string.FINFO_APK_VERSION)
                                    {
                                        descValues[0] = packageInfo.packageName;
                                        descValues[1] = packageInfo.versionName;
                                        descValues[2] = "" + packageInfo.versionCode;
                                        // minSdkVersion and splitNames are read only from Nougat,
                                        // so rows 3 and 4 stay null on older systems on this path.
                                        if (sdkVersion >= Build.VERSION_CODES.N)
                                        {
                                            descValues[3] = "API " + packageInfo.applicationInfo.minSdkVersion + "+";
                                            String[] splitNames = packageInfo.splitNames;
                                            descValues[4] = (splitNames != null && splitNames.length > 0) ? splitNames[0] : null;
                                        }
                                    }
                                    else
                                    {
                                        descValues[0] = packageInfo.versionName;
                                    }
                                }
                            }
                        }

                        if (apkStream != null)
                        {
                            // The manifest is parsed from the stream. The icon is extracted only
                            // when a package name was found, because a manifest without one gives
                            // no usable icon source.
                            apkSrc = new PackageSource(apkStream, 1);

                            if ((apkSrc.manifest != null) && (apkSrc.manifest.pkgName != null))
                            {
                                apkBitmap = ApkInstaller.loadIconBitmap(apkSrc, thumbSize);
                            }
                        }
                    }

                    // When a PackageSource was parsed, its manifest values overwrite any rows
                    // filled from PackageManager above.
                    if ((apkSrc != null) && (apkSrc.manifest != null) && (descLabels != null))
                    {
                        if (descLabels[0] != R.string.FINFO_APK_VERSION)
                        {
                            descValues[0] = apkSrc.manifest.pkgName;
                            descValues[1] = apkSrc.manifest.versionName;
                            descValues[2] = "" + apkSrc.manifest.verCode;
                            descValues[3] = "API " + apkSrc.manifest.minSdkVersion + "+";
                            descValues[4] = apkSrc.manifest.splitName;
                        }
                        else
                        {
                            descValues[0] = apkSrc.manifest.versionName;
                        }
                    }
                }
                catch (Exception | OutOfMemoryError ignored)
                {
                }
                finally
                {
                    // The APK stream and the PackageSource are both closed, whether the block
                    // returned, broke or threw.
                    IoUtils.closeQuietly(apkStream);
                    IoUtils.closeQuietly(apkSrc);
                }

                // The result needs an icon or an info layout. Info labels alone give rows that may
                // all be null when parsing failed.
                return ((apkBitmap != null) || (descLabels != null)) ?
                        new ThumbnailResult(apkBitmap, descLabels, descValues) : null;
            }

            // video
            case 14:
                return loadVideoThumbnail(flags, thumbSize, entry);

            // audio
            case 7:
            {
                // MediaMetadataRetriever is given a real path, so audio inside archives or SAF
                // gets nothing.
                if (!entry.isFile()) return null;

                MediaMetadataRetriever metaRetriever = null;
                int[] infoLabels = null;
                String[] infoValues = null;

                try
                {
                    metaRetriever = new MediaMetadataRetriever();
                    metaRetriever.setDataSource(entry.getRealPath());
                    byte[] pictureData;
                    // The embedded cover art is decoded only when the thumbnail bit is set. A
                    // missing picture leaves albumArt null without an error.
                    Bitmap albumArt = BitFlags.hasFlag(flags, 1) && ((pictureData = metaRetriever.getEmbeddedPicture()) != null) ? ResourceBitmaps.decodeSampledBytes(pictureData, thumbSize, inTempStorage) : null;

                    if (BitFlags.hasFlag(flags, 2))
                    {
                        infoLabels = new int[]{R.string.FINFO_MEDIA_DURATION, R.string.FINFO_MEDIA_TITLE, R.string.FINFO_MEDIA_ARTIST, R.string.FINFO_MEDIA_GENRE, R.string.FINFO_MEDIA_BITRATE};
                        infoValues = new String[5];
                    }
                    else if (BitFlags.hasFlag(flags, 4))
                    {
                        infoLabels = new int[]{R.string.FINFO_MEDIA_DURATION};
                        infoValues = new String[1];
                    }

                    if (infoLabels != null)
                    {
                        // Duration comes back from the retriever as milliseconds in text;
                        // formatDuration turns it into mm:ss or hh:mm:ss.
                        infoValues[0] = formatDuration(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        if (infoLabels.length > 1)
                        {
                            infoValues[1] = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                            infoValues[2] = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                            infoValues[3] = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                            infoValues[4] = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                        }
                    }

                    return ((albumArt != null) || (infoLabels != null)) ?
                            new ThumbnailResult(albumArt, infoLabels, infoValues) : null;
                }
                catch (Exception ignored)
                {
                }
                finally
                {
                    if (metaRetriever != null)
                    {
                        try
                        {
                            // The retriever is released in finally, so native resources are freed
                            // even when reading metadata throws.
                            metaRetriever.release();
                        }
                        catch (IOException ignored)
                        {
                        }
                    }
                }
                return null;
            }

            // book
            case 15:
            {
                int[] bookLabels = null;
                String[] bookValues = null;

                // The full book layout has author, title and genre. The minimal layout has one
                // title row, filled from two fields joined together.
                if (BitFlags.hasFlag(flags, 2))
                {
                    bookLabels = new int[]{R.string.FINFO_BOOK_AUTOR, R.string.FINFO_BOOK_TITLE, R.string.FINFO_MEDIA_GENRE};
                    bookValues = new String[3];
                }
                else if (BitFlags.hasFlag(flags, 4))
                {
                    bookLabels = new int[]{R.string.FINFO_BOOK_TITLE};
                    bookValues = new String[1];
                }

                String displayName = entry.getDisplayName();
                InputStream bookStream = null;
                try
                {
                    // Archive entries come from the cached archive, addressed by numeric suffix or
                    // by fragment. Both other branches open the file through ArchiveFile.
                    if (entry.isArchive())
                    {
                        NArc archive = ArchiveCacheManager.getInstance().getArchive();
                        if (archive == null) return null;
                        bookStream = archive.getStream(BitFlags.parseInt(-1, entry.suffix), entry.fragment);
                    }
                    else if (entry.isSaf())
                    {
                        bookStream = ArchiveFile.fileFor(entry).openInputStream();
                    }
                    else
                    {
                        bookStream = ArchiveFile.fileFor(entry).openInputStream();
                    }
                    if (bookStream != null)
                    {
                        BookMetadata bookMeta = new BookMetadata(1);
                        // The extension of the display name picks the format parser.
                        bookMeta.parse(bookStream, BitFlags.getExtension(displayName), true);

                        Bitmap coverBitmap = null;
                        // The cover field is cast to a byte array; a null cover simply leaves the
                        // thumbnail empty.
                        byte[] coverBytes = (byte[])bookMeta.cover;
                        if (coverBytes != null)
                        {
                            coverBitmap = ResourceBitmaps.decodeSampledBytes(coverBytes, thumbSize, inTempStorage);
                        }
                        if (bookLabels != null)
                        {
                            if (bookLabels.length > 1)
                            {
                                // Field indexes map to the full rows: 0 for author, 2 for title, 3
                                // for genre.
                                bookValues[0] = bookMeta.getFieldText(0);
                                bookValues[1] = bookMeta.getFieldText(2);
                                bookValues[2] = bookMeta.getFieldText(3);
                            }
                            else
                            {
                                // For the minimal row, field 1 and field 2 are joined with " - ".
                                // With field 1 "Saga" and field 2 "Part One" the row reads "Saga -
                                // Part One"; if only one is present, that one is used alone.
                                String prefix = bookMeta.getFieldText(1);
                                String title = bookMeta.getFieldText(2);
                                if (title != null || prefix != null)
                                {
                                    StringBuilder info = new StringBuilder();
                                    if (prefix != null)
                                    {
                                        info.append(prefix);
                                        if (title != null)
                                        {
                                            info.append(" - ").append(title);
                                        }
                                    }
                                    else
                                    {
                                        info.append(title);
                                    }
                                    bookValues[0] = info.toString();
                                }
                            }
                        }
                        // Nothing parsed and no info requested falls through to break, and the
                        // method returns null.
                        if (coverBitmap != null || bookLabels != null)
                        {
                            return new ThumbnailResult(coverBitmap, bookLabels, bookValues);
                        }
                    }
                    else
                    {
                        entry.getDisplayName();
                    }
                }
                catch (OutOfMemoryError | Exception ignored)
                {
                }
                finally
                {
                    IoUtils.closeQuietly(bookStream);
                }
                // break leaves the switch after closing the stream, so the method ends at its
                // final return null.
                break;
            }

            // office document (docx/xlsx/pptx, odt/ods/odp): title, pages and author, no bitmap
            case 5:
            case 8:
            case 10:
            {
                // These formats yield only info rows, so a request with neither info bit returns
                // null at once.
                if (!BitFlags.hasAnyFlag(flags, 6)) return null;
                InputStream docStream = null;
                try
                {
                    // wantSeek is false, so archived documents use the cached archive instance and
                    // are limited to 30 MiB on Oreo and up.
                    docStream = openArchiveStream(entry, fileSize, false);
                    OfficeMetadataReader.DocumentMetadata meta = (docStream != null) ? OfficeMetadataReader.readDocumentMetadata(docStream) : null;
                    if (meta == null) return null;
                    // Full info gives title, pages and author rows; minimal info gives the title
                    // row only.
                    if (BitFlags.hasFlag(flags, 2))
                    {
                        return new ThumbnailResult(null, new int[]{R.string.FINFO_BOOK_TITLE, R.string.FINFO_BOOK_PAGES, R.string.FINFO_BOOK_AUTOR}, new String[]{meta.title, meta.pages, meta.author});
                    }
                    return new ThumbnailResult(null, new int[]{R.string.FINFO_BOOK_TITLE}, new String[]{meta.title});
                }
                catch (Exception ignored)
                {
                }
                finally
                {
                    IoUtils.closeQuietly(docStream);
                }
                return null;
            }

            // installed application directory
            case 4:
            {
                int[] pkgLabels = null;
                String[] pkgValues = null;

                // The app label is gathered only when hasAnyFlag(flags, 6) holds. The icon is built
                // whatever the flags are.
                if (BitFlags.hasAnyFlag(flags, 6))
                {
                    pkgLabels = new int[]{R.string.FINFO_APK_NAME};
                    pkgValues = new String[1];
                }

                try
                {
                    PackageManager packageManager = ZApp.instance.getPackageManager();
                    String dirPath = entry.getRealPath();
                    String packageName = null;
                    String apkPath = null;
                    int sdkVersion = Build.VERSION.SDK_INT;

                    // On Android 11 and up, folders under /data/app hold a child folder whose name
                    // starts with the package name. The first listed child is taken.
                    if (sdkVersion >= Build.VERSION_CODES.R && dirPath.startsWith("/data/app"))
                    {
                        if (sdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                        {
                            // From Android 14 the children are listed through a ShellSession
                            // instead of File.list. The session is closed right after the listing.
                            ShellSession session = ShellSession.create(0);
                            ArrayList<String> dirList = PathLister.listChildren(dirPath, session);
                            IoUtils.closeQuietly(session);
                            if (!dirList.isEmpty())
                            {
                                packageName = dirList.get(0);
                            }
                        }
                        else
                        {
                            String[] dirArray = (new File(dirPath)).list();
                            if (dirArray != null && dirArray.length >= 1)
                            {
                                packageName = dirArray[0];
                            }
                        }
                        if (packageName == null) return null;
                        // Everything from the first dash on is cut off. A child named
                        // "com.example.app-Xy1" gives "com.example.app"; a dash at index 0 is
                        // kept.
                        int dashIndex = packageName.indexOf('-');
                        if (dashIndex > 0)
                        {
                            packageName = packageName.substring(0, dashIndex);
                        }
                    }
                    else if (!dirPath.contains("/app/") && !dirPath.contains("/priv-app/"))
                    {
                        // Outside /app/ and /priv-app/ the folder name itself is taken as the
                        // package name.
                        packageName = BitFlags.getFileName(dirPath);
                        // Up to Oreo, a "<name>.apk" file inside the folder is read as an archive
                        // instead. In that case packageName is cleared, so the archive branch
                        // below is used.
                        if (sdkVersion <= Build.VERSION_CODES.O)
                        {
                            String candidate = dirPath + "/" + packageName + ".apk";
                            if (IoUtils.exists(candidate))
                            {
                                apkPath = candidate;
                            }
                        }
                        // With no APK found, any suffix after the first dash is cut from the
                        // folder name before the installed-package lookup.
                        if (apkPath == null)
                        {
                            int dashIndex = packageName.indexOf('-');
                            if (dashIndex > 0)
                            {
                                packageName = packageName.substring(0, dashIndex);
                            }
                        }
                        else
                        {
                            packageName = null;
                        }
                    }
                    else
                    {
                        // Inside /app/ or /priv-app/, a folder name with a dash points to
                        // base.apk. Otherwise the file is "<name>.apk", so "/system/app/Camera"
                        // gives "/system/app/Camera/Camera.apk".
                        String pkgName = BitFlags.getFileName(dirPath);
                        String baseName = (pkgName.indexOf('-') > 0) ? "base" : pkgName;
                        apkPath = dirPath + "/" + baseName + ".apk";
                        packageName = null;
                    }

                    PackageInfo packageInfo = null;
                    if (apkPath != null)
                    {
                        // The archive paths are set so that icon and label load from this APK
                        // file, as in the APK branch.
                        packageInfo = packageManager.getPackageArchiveInfo(apkPath, 0);
                        if (packageInfo != null)
                        {
                            packageInfo.applicationInfo.sourceDir = apkPath;
                            packageInfo.applicationInfo.publicSourceDir = apkPath;
                        }
                    }
                    else
                    {
                        // getPackageInfo throws NameNotFoundException for an unknown package. The
                        // catch turns that into a fall-through to null.
                        packageInfo = packageManager.getPackageInfo(packageName, 0);
                    }

                    if (packageInfo != null)
                    {
                        // From API 22 the unbadged icon is used, so no work-profile badge is drawn
                        // into the folder thumbnail.
                        Drawable appIcon = (sdkVersion < Build.VERSION_CODES.LOLLIPOP_MR1) ?
                                packageInfo.applicationInfo.loadIcon(packageManager) :
                                packageInfo.applicationInfo.loadUnbadgedIcon(packageManager);

                        // The app icon is drawn over the standard folder icon for type 4, the same
                        // number as this case.
                        Bitmap folderIcon = FileIconCache.getTypeIcon(4);
                        Bitmap iconBitmap = FileIconCache.drawCentered(folderIcon, appIcon);
                        if (iconBitmap != null)
                        {
                            if (pkgValues != null)
                            {
                                pkgValues[0] = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
                            }
                            return new ThumbnailResult(iconBitmap, pkgLabels, pkgValues);
                        }
                    }
                }
                catch (OutOfMemoryError | Exception ignored)
                {
                }
                // Any failure ends here, and the method returns null.
                break;
            }
        }

        return null;
    }

    // ================== RENDER PDF PAGE ==================

    /**
     * Render the first page of a PDF document into a bitmap.
     * Scales the page so that its smaller side matches the given size,
     * then composites the result onto a white background.
     *
     * @param pdfRenderer the PdfRenderer instance (requires API 21+)
     * @param renderSize  target size in pixels (the smaller dimension will match this)
     * @return the rendered bitmap, or null on failure
     */
    public static Bitmap renderPdfPage(PdfRenderer pdfRenderer, int renderSize)
    {
        try
        {
            // An empty document or a zero-sized first page gives null instead of a zero-sized
            // bitmap.
            if (pdfRenderer.getPageCount() <= 0) return null;

            PdfRenderer.Page page = pdfRenderer.openPage(0);
            if (page == null || page.getHeight() == 0 || page.getWidth() == 0) return null;

            // The larger of the two ratios makes the shorter side equal renderSize. A 600x800 page
            // with renderSize 150 gets max(150/800, 150/600) = 0.25 and renders at 150x200.
            float scaleX = (float)renderSize / (float)page.getHeight();
            float scaleY = (float)renderSize / (float)page.getWidth();
            float scale = Math.max(scaleX, scaleY);

            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);

            int width = (int)(page.getWidth() * scale);
            int height = (int)(page.getHeight() * scale);
            Bitmap rendered = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            page.render(rendered, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // The page is closed before another page could be opened, since PdfRenderer allows
            // only one open page at a time.
            page.close();

            // PDF pages render with a transparent background. The page is drawn over a white
            // bitmap of the same size, and the transparent copy is recycled.
            Bitmap result = Bitmap.createBitmap(rendered.getWidth(), rendered.getHeight(), rendered.getConfig());
            result.eraseColor(Color.WHITE);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(rendered, 0.0f, 0.0f, null);
            rendered.recycle();

            return result;
        }
        catch (Exception | OutOfMemoryError ignored)
        {
        }
        return null;
    }

    // ================== GET EXIF ROTATION ==================

    /**
     * Get the rotation angle from an EXIF interface based on the orientation tag.
     *
     * @param exif the EXIF interface to query
     * @return rotation angle in degrees (0, 90, 180, or 270)
     */
    public static int getExifRotation(StreamExifInterface exif)
    {
        // A missing tag defaults to 1, which is not rotated. EXIF values 6, 3 and 8 map to 90, 180
        // and 270 degrees. Every other value, including the mirrored ones, returns 0.
        int orientation = exif.getAttributeInt("Orientation", 1);
        switch (orientation)
        {
            case 6:
                return 90;
            case 3:
                return 180;
            case 8:
                return 270;
            default:
                return 0;
        }
    }

    // ================== LOAD VIDEO THUMBNAIL ==================

    /**
     * Load a video thumbnail.
     * Below API 27 the system video thumbnail is used; on API 27+ the embedded picture or a
     * scaled frame is taken and video metadata (duration, dimensions, bitrate) is read.
     * Overlays an icon on the center of thumbnails with non-zero dimensions.
     *
     * @param flags              flag bits (1 = thumbnail, 2 = full info, 4 = minimal info)
     * @param thumbSize target thumbnail size in pixels
     * @param entry              the video file path
     * @return ThumbnailResult with bitmap and/or info, or null
     */
    public static ThumbnailResult loadVideoThumbnail(int flags, int thumbSize, ArchivePath entry)
    {
        // Only plain files are handled, because both the system helper and MediaMetadataRetriever
        // are given the real path.
        if (!entry.isFile()) return null;

        Bitmap thumbnail = null;
        int[] infoLabels = null;
        String[] infoValues = null;

        try
        {
            // Before API 27 only a thumbnail can be produced here. Info labels stay null, so
            // info-only requests end up returning null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1)
            {
                if (BitFlags.hasFlag(flags, 1))
                {
                    thumbnail = ThumbnailUtils.createVideoThumbnail(entry.getRealPath(), 3);
                }
            }
            else
            {
                MediaMetadataRetriever metaRetriever = null;
                try
                {
                    metaRetriever = new MediaMetadataRetriever();
                    metaRetriever.setDataSource(entry.getRealPath());

                    if (BitFlags.hasFlag(flags, 1))
                    {
                        byte[] picture = metaRetriever.getEmbeddedPicture();
                        // Embedded cover art is preferred; otherwise a frame scaled to thumbSize
                        // is taken. The time -1 lets the retriever choose the frame.
                        thumbnail = (picture != null) ? ResourceBitmaps.decodeSampledBytes(picture, thumbSize, null) : metaRetriever.getScaledFrameAtTime(-1L, 0, thumbSize, thumbSize);
                    }

                    if (BitFlags.hasFlag(flags, 2))
                    {
                        infoLabels = new int[]{R.string.FINFO_MEDIA_DURATION, R.string.FINFO_IMAGE_SIZE, R.string.FINFO_MEDIA_BITRATE};
                        infoValues = new String[3];
                    }
                    else if (BitFlags.hasFlag(flags, 4))
                    {
                        infoLabels = new int[]{R.string.FINFO_MEDIA_DURATION};
                        infoValues = new String[1];
                    }

                    if (infoLabels != null)
                    {
                        // Minimal info gives the duration alone. Full info adds the frame size and
                        // bitrate, each left null when the retriever lacks the value.
                        infoValues[0] = formatDuration(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        if (infoLabels.length > 1)
                        {
                            String videoWidth = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                            String videoHeight = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                            if (videoWidth != null && videoHeight != null)
                            {
                                infoValues[1] = videoWidth + "x" + videoHeight;
                            }
                            String bitRateStr = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                            // The bitrate is divided by 1024 before the "kb/s" suffix. "256000"
                            // shows as "250 kb/s", and an unparseable value becomes 0, which
                            // leaves the row empty.
                            long bitRate = BitFlags.parseLong(0L, bitRateStr) / 1024L;
                            if (bitRate > 0L)
                            {
                                infoValues[2] = bitRate + " kb/s";
                            }
                        }
                    }
                }
                catch (Exception ignored)
                {
                }
                finally
                {
                    if (metaRetriever != null)
                    {
                        // The retriever is released even when reading fails, so its native
                        // resources are freed.
                        metaRetriever.release();
                    }
                }
            }

            // A bitmap with a zero dimension is dropped instead of being drawn on.
            if (thumbnail != null && thumbnail.getWidth() != 0 && thumbnail.getHeight() != 0)
            {
                Canvas canvas = new Canvas(thumbnail);
                // The badge is drawn centred and spans half the shorter side. On a 320x240 frame
                // the half-size is 60, so the badge covers (100,60)-(220,180).
                int iconHalfSize = Math.min(thumbnail.getWidth(), thumbnail.getHeight()) / 4;
                Bitmap playIcon = FileIconCache.loadCachedBadge(ZApp.instance, 31);
                Rect dstRect = new Rect(thumbnail.getWidth() / 2 - iconHalfSize, thumbnail.getHeight() / 2 - iconHalfSize, thumbnail.getWidth() / 2 + iconHalfSize, thumbnail.getHeight() / 2 + iconHalfSize);
                canvas.drawBitmap(playIcon, null, dstRect, null);
            }
            else
            {
                thumbnail = null;
            }

            // The overlay is drawn into the thumbnail bitmap itself, so no second bitmap is
            // allocated.
            return (thumbnail != null || infoLabels != null) ?
                    new ThumbnailResult(thumbnail, infoLabels, infoValues) : null;
        }
        catch (Exception failure)
        {
            // Any failure outside the retriever block, such as a badge load or drawing error,
            // discards the thumbnail and the info.
            return null;
        }
    }

    // ================== FORMAT DURATION ==================

    /**
     * Format a duration string from milliseconds into HH:MM:SS format.
     *
     * @param durationMs duration as a string number of milliseconds
     * @return formatted duration string (e.g. "01:30:05"), or null if input is null
     */
    public static String formatDuration(String durationMs)
    {
        // Null in gives null out. Text that is not a number throws inside the try, and the method
        // then returns the blank result it started with.
        if (durationMs == null) return null;
        String result = "";
        try
        {
            // Hours appear only when at least one full hour exists. "3723000" gives 3723 seconds,
            // "03", then "02:03", and finally "01:02:03"; "65000" gives "01:05".
            int totalSeconds = (int)(Long.parseLong(durationMs) / 1000L);
            int seconds = totalSeconds % 60;
            result = String.format(Locale.ENGLISH, "%02d", seconds);
            int minutes = totalSeconds / 60;
            result = String.format(Locale.ENGLISH, "%02d", minutes % 60) + ":" + result;
            int hours = minutes / 60;
            if (hours > 0)
            {
                // The hour part is taken modulo 60 before formatting.
                result = String.format(Locale.ENGLISH, "%02d", hours % 60) + ":" + result;
            }
        }
        catch (Exception ignored)
        {
        }
        return result;
    }

    // ================== OPEN THUMBNAIL DESCRIPTOR ==================

    /**
     * Open a ParcelFileDescriptor suitable for thumbnail generation.
     *
     * @param entry    the path
     * @param fileSize entry size in bytes
     * @return a ParcelFileDescriptor, or null if not supported or file is too large
     */
    public static ParcelFileDescriptor openThumbnailDescriptor(ArchivePath entry, long fileSize)
    {
        try
        {
            // Local files get a read-only descriptor directly, with no size limit.
            if (entry.isLocal())
            {
                return ArchiveFile.fileFor(entry).openFileDescriptor(ParcelFileDescriptor.MODE_READ_ONLY);
            }
            // Archived entries need Oreo or newer and a known size between 1 byte and 512 KiB.
            // Anything else returns null, so callers such as the PDF branch skip larger files.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                    !entry.isArchive() ||
                    fileSize == 0L ||
                    fileSize > 512 * 1024)
            {
                return null;
            }
            NArc nativeArchive = ArchiveCacheManager.getInstance().getArchive();
            if (nativeArchive == null) return null;
            // A non-numeric suffix makes parseInt throw, which the catch turns into null. Without
            // a suffix the fragment names the entry and the index is -1.
            return (entry.suffix != null) ?
                    nativeArchive.openDescriptor(Integer.parseInt(entry.suffix), null, 512 * 1024) :
                    nativeArchive.openDescriptor(-1, entry.fragment, 512 * 1024);
        }
        catch (Exception ignored) { }
        return null;
    }

    // ================== OPEN ARCHIVE STREAM ==================

    /**
     * Open an InputStream for an entry suitable for thumbnail/info loading.
     *
     * @param entry    the path
     * @param fileSize entry size in bytes
     * @param wantSeek if true, opens a dedicated archive instance owned by the returned stream;
     *                 if false, uses the cached archive instance
     * @return an InputStream, or null if not supported or file is too large
     */
    public static InputStream openArchiveStream(ArchivePath entry, long fileSize, boolean wantSeek)
    {
        try
        {
            // Local entries get a plain stream with no size or version limit.
            if (entry.isLocal())
            {
                return ArchiveFile.fileFor(entry).openInputStream();
            }
            // Archived entries need Oreo or newer and a size between 1 byte and 30 MiB; a zero
            // size is refused because the size is unknown.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                    !entry.isArchive() ||
                    fileSize == 0L ||
                    fileSize > 30 * 1024 * 1024)
            {
                return null;
            }
            // wantSeek opens a fresh archive from the entry's path instead of sharing the cached
            // instance.
            NArc nativeArchive = wantSeek ? NArc.openAuto(entry.path) : ArchiveCacheManager.getInstance().getArchive();
            if (nativeArchive == null) return null;

            int archiveIndex = BitFlags.parseInt(-1, entry.suffix);
            ArchiveEntryStream stream = nativeArchive.getStream(archiveIndex, entry.fragment);
            // The stream is marked as owning its dedicated archive. The cached instance is never
            // marked, because other callers still use it.
            if (stream != null && wantSeek)
            {
                stream.archiveOwned = true;
            }
            return stream;
        }
        catch (Exception ignored) { }
        return null;
    }
}
