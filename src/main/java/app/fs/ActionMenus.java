/*
 * Builds the context menus for a selection of entries inside a path. computeFlags folds the
 * selected items into one bit set. Each of the three fill methods reads that set, together with
 * the access mode, root-path status and device features, to decide which numbered actions go into
 * the MenuBuilder. A fill method adds nothing and returns false when item.isFile() is false, or
 * when an index is out of range; computeFlags reports that case by letting the list's
 * IndexOutOfBoundsException escape. Every successful fill adds action 8. fillInternalClickMenu may
 * also open the selected files as zips to compare their manifests.
 */
package app.fs;

import android.os.Build;

import app.browse.ActionProvider;
import app.browse.ArchivePath;
import app.browse.Archives;
import app.browse.MenuBuilder;
import app.device.DeviceFlags;
import app.filelist.SearchResultList;
import app.filelist.FileItem;
import app.filelist.ItemList;
import app.axml.BinaryXmlParser;
import app.axml.ManifestHandler;
import app.task.BitFlags;
import core.ArchivePaths;

import io.norvania.IoUtils;

import storage.StorageUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ActionMenus implements ActionProvider {
    /**
     * Builds the selection's bits as follows. Bit 1 stays set unless a folder is met. Bit 4
     * survives only if every item has type 6. Bit 32 marks a type 6 or 20 item. Bit 256 comes from
     * type 27 or item flag 30. Bit 2 is cleared by any item that is neither type 6/20, group-like
     * nor type 27. Bit 512 is added at the end while groupSelection holds. An empty selection
     * yields 7 | 512 = 519.
     */
    public static int computeFlags(int[] indices, ItemList list) {
        int flags = 4 | 2 | 1;
        boolean groupSelection = true;
        for (int i : indices) {
            FileItem item = list.get(i);
            if (item.isFolder()) {
                // A folder ends the scan at once: all earlier bits except 32 are dropped, 16 is
                // set, and later items are never examined.
                return (flags & 32) | 16;
            }
            byte type = item.getType();
            byte itemFlags = item.flags;
            if (type != 6) {
                flags &= ~4;
            }
            boolean isInstall = type == 6 || type == 20;
            if (isInstall) {
                flags |= 32;
            } else {
                boolean isGroup = BitFlags.isArchiveType(type) || type == 2 || itemFlags == 30;
                if (!isGroup) {
                    boolean isSingleInstall = type == 27;
                    if (isSingleInstall) {
                        flags |= 256;
                    } else {
                        flags &= ~2;
                    }
                } else if (groupSelection) {
                    boolean itemIsSplitSelection = itemFlags == 29 || itemFlags == 30;
                    if (itemIsSplitSelection) {
                        if (itemFlags == 30) {
                            flags |= 256;
                        }
                        String name = item.name;
                        // The last dot must lie within the final five characters: "base.apks" (dot
                        // 4, limit 4) keeps groupSelection, "base.apkm1" (dot 4, limit 5) clears
                        // it, and so does any dotless name of five or more characters.
                        if (name.lastIndexOf('.') < name.length() - 5) {
                            groupSelection = false;
                        }
                    }
                }
            }
        }
        return groupSelection ? flags | 512 : flags;
    }

    /**
     * Menu shown for an internal click on a selection. A single non-folder gets the per-item
     * actions. A multi-selection made only of type 6 items, on API 21 and later, gets action 12
     * only if the manifests form one base package plus splits.
     */
    @Override
    public final boolean fillInternalClickMenu(MenuBuilder menu, ArchivePath item, byte mode, int[] indices, ItemList list) {
        boolean isFile = item.isFile();
        if (!isFile) {
            return false;
        }
        int pathType = item.isRoot() ? 2 : 1;
        int flags;
        try {
            flags = computeFlags(indices, list);
        } catch (IndexOutOfBoundsException ignore) {
            return false;
        }

        // Bit 1 is still set only when the selection has no folder.
        boolean isSingleFile = indices.length == 1 && BitFlags.hasFlag(flags, 1);
        if (isSingleFile) {
            if (BitFlags.hasFlag(flags, 32)) {
                menu.addItem(12);
            }
            boolean isArchive = BitFlags.hasFlag(flags, 2);
            // Action 3 goes to items that cleared bit 2 or that set bit 256.
            if (!isArchive || BitFlags.hasFlag(flags, 256)) {
                menu.addItem(3);
            }
        } else if (BitFlags.hasFlag(flags, 4) && Build.VERSION.SDK_INT >= 21) {
            // the selected packages must share one package name and version code
            String zipName = item.path + "/";
            String packageName = null;
            Long versionCode = null;
            // Counts items that have a split name. The value -1 stands for a missing manifest, a
            // missing package name or version, or a mismatch, and it stops the loop.
            int length = 0;
            for (int i : indices) {
                String zipFile = zipName + list.get(i).name;
                ManifestHandler info = null;
                if (zipFile != null) {
                    ZipFile zip = null;
                    byte[] raw = null;
                    try {
                        ZipFile zipX = new ZipFile(new File(zipFile), ZipFile.OPEN_READ);
                        zip = zipX;
                        ZipEntry entry = zipX.getEntry("AndroidManifest.xml");
                        if (entry != null) {
                            raw = BitFlags.readAll(zip.getInputStream(entry));
                        }
                    } catch (Exception exception) {
                        // an unreadable package counts as one without a manifest
                    } catch (Throwable t) {
                        // Throwables that are not Exceptions close the zip here before
                        // propagating; every other path closes it just after the try.
                        IoUtils.closeQuietly(zip);
                        throw t;
                    }
                    IoUtils.closeQuietly(zip);
                    if (raw != null) {
                        ManifestHandler listenerX = new ManifestHandler();
                        BinaryXmlParser parserX = new BinaryXmlParser(ByteBuffer.wrap(raw), null);
                        // Manifest values are parsed with Locale.US, so the result does not depend
                        // on the device locale.
                        Locale localeX = Locale.US;
                        if (localeX != null) {
                            parserX.locale = localeX;
                        }
                        parserX.listener = listenerX;
                        parserX.parseChunks();
                        info = listenerX;
                    }
                }

                if (info != null) {
                    if (packageName == null) {
                        packageName = info.pkgName;
                        versionCode = info.verCode;
                        if (packageName == null || versionCode == null) {
                            length = -1;
                        }
                    } else if (!packageName.equals(info.pkgName) || !versionCode.equals(info.verCode)) {
                        length = -1;
                    }
                } else {
                    length = -1;
                }

                // The break must come before info.splitName is read, because info is null whenever
                // length was set to -1 for a missing manifest.
                if (length < 0) {
                    break;
                }

                if (info.splitName != null) {
                    ++length;
                }
            }

            // Exactly one item may lack a split name. For example, a base plus two splits gives
            // length 2, and 2 + 1 == 3. A mismatch leaves -1, and 0 never equals a non-empty
            // selection's size.
            if (length + 1 == indices.length) {
                menu.addItem(12);
            }
        }

        boolean isArchive = BitFlags.hasFlag(flags, 2);
        if (isArchive) {
            if (indices.length == 1) {
                // 288 is 256 | 32. Items with either of those bits get action 0, the others get 1.
                boolean isDirectory = !BitFlags.hasAnyFlag(flags, 288);
                menu.addItem(isDirectory ? 1 : 0);
            }

            // Actions 6 and 7 need writable mode 1, or mode 3 under a root path.
            if (mode == 1 || (DeviceFlags.isRootPath(item.path) && mode == 3)) {
                menu.addItem(6);

                // Action 7 appears only while every split-style name passed the extension-length
                // test.
                if (BitFlags.hasFlag(flags, 512)) {
                    menu.addItem(7);
                }
            }

            menu.addItem(5);
            // Action 11 is left out when the path is a root.
            if (pathType == 1) {
                menu.addItem(11);
            }
        }

        // Offered unless the selection kept bit 2 without any installable (bit 32) item.
        boolean offerExtractButton = !BitFlags.hasFlag(flags, 2) || BitFlags.hasFlag(flags, 32);
        // Extraction to zip and 7z needs writable mode, the root shell, or a file on a
        // volume of a type other than 2.
        if (offerExtractButton && (mode == 1 || DeviceFlags.shellMode != 0 || (item.isFile() && StorageUtils.getVolumeType(item.path) != 2))) {
            menu.addLabeledItem(9, "*.zip");
            menu.addLabeledItem(10, "*.7z");
        }
        menu.addItem(8);
        return true;
    }

    /**
     * Variant used for search results. In extendedMode, single-file actions also need feature
     * 4096, and single-item extraction needs feature 2048 with no installable item. Extended mode
     * adds the edit and write actions as well.
     */
    @Override
    public final boolean fillInnerMenu(MenuBuilder menu, ArchivePath item, byte mode, int[] indices, SearchResultList list, boolean extendedMode) {
        boolean isFile = item.isFile();
        if (!isFile) {
            return false;
        }
        int flags;
        try {
            flags = computeFlags(indices, list);
        } catch (IndexOutOfBoundsException exception) {
            return false;
        }

        int pathType = item.isRoot() ? 2 : 1;
        boolean isAssets = DeviceFlags.isRootPath(item.path);
        boolean isZipFile = indices.length == 1 && BitFlags.hasFlag(flags, 1) && (!extendedMode || DeviceFlags.hasFeature(4096));

        if (isZipFile) {
            if (BitFlags.hasFlag(flags, 32)) {
                menu.addItem(12);
            }

            boolean isArchive = BitFlags.hasFlag(flags, 2);
            if (!isArchive || BitFlags.hasFlag(flags, 256)) {
                menu.addItem(3);

                if (BitFlags.hasFlag(flags, 256)) {
                    menu.addItem(0);
                }
                if (BitFlags.hasFlag(flags, 32)) {
                    menu.addItem(18);
                }
            }
        }

        boolean isArchive = BitFlags.hasFlag(flags, 2);
        // && binds tighter than ||, so feature 2048 and the bit 32 test only matter for a single
        // item in extended mode.
        boolean isExtractMenu = isArchive && (indices.length > 1 || !extendedMode || DeviceFlags.hasFeature(2048) && !BitFlags.hasFlag(flags, 32));
        if (isExtractMenu) {
            if (indices.length == 1) {
                // Unlike the other menus, only bit 256 picks action 0 here; bit 32 alone still
                // gives action 1.
                boolean isDirectory = !BitFlags.hasFlag(flags, 256);
                menu.addItem(isDirectory ? 1 : 0);
            }

            menu.addItem(5);
            if (!item.isRoot()) {
                menu.addItem(11);
            }
        }

        menu.addItem(8);
        if (extendedMode) {
            if (indices.length == 1 && BitFlags.hasFlag(flags, 1)) {
                menu.addItem(22);
            }

            menu.addItem(24);
            // Writable means mode 1, or mode 3 under a root path.
            boolean isWritable = mode == 1 || (isAssets && mode == 3);
            if (!isWritable) {
                boolean canWrite = true;
                // Without a writable mode, each selected node must report write access 1, or 3
                // under a root path. The first node that doesn't disables the write actions.
                for (int i : indices) {
                    int writable = StorageUtils.getWriteAccess(list.get(i).node, false);
                    if (!(writable == 1 || (isAssets && writable == 3))) {
                        canWrite = false;
                        break;
                    }
                }
                isWritable = canWrite;
            }

            if (isWritable) {
                menu.addItem(25);
                menu.addItem(23);
                if (indices.length == 1) {
                    menu.addItem(27);
                }
            }
            // This test is the complement of the single-file check above, so action 22 is added
            // exactly once in extended mode.
            if (indices.length > 1 || !BitFlags.hasFlag(flags, 1)) {
                menu.addItem(22);
            }

            // Action 20 needs a folder-free selection and a non-root path.
            if (BitFlags.hasFlag(flags, 1) && pathType == 1) {
                menu.addItem(20);
            }
        }

        return true;
    }

    /**
     * Main selection menu. Archive actions for one item come first, then the shared actions. The
     * position of action 22 depends on whether the selection holds a folder. The write actions
     * follow the access mode.
     */
    @Override
    public final boolean fillMenu(MenuBuilder menu, ArchivePath item, byte mode, int[] indices, ItemList list) {
        boolean canHandle = item.isFile();
        if (!canHandle) {
            return false;
        }
        int flags;
        try {
            flags = computeFlags(indices, list);
        } catch (IndexOutOfBoundsException exception) {
            return false;
        }

        int pathType = item.isRoot() ? 2 : 1;
        boolean isAssets = DeviceFlags.isRootPath(item.path);

        boolean isSelection = indices.length == 1;
        if (isSelection) {
            // Plain archives, with no bit from 288, need feature 2048. Items carrying bit 32 or
            // 256 need feature 4096.
            boolean isArchiveEntry = BitFlags.hasFlag(flags, 2) && !BitFlags.hasAnyFlag(flags, 288) && DeviceFlags.hasFeature(2048)
                    || BitFlags.hasAnyFlag(flags, 288) && DeviceFlags.hasFeature(4096);
            if (isArchiveEntry) {
                boolean isDirectory = BitFlags.hasAnyFlag(flags, 288);
                if (isDirectory) {
                    menu.addItem(1);
                } else if (pathType == 1) {
                    // For an item without bit 32 or 256, action 11 is offered only below a root.
                    menu.addItem(11);
                }

                boolean isWritable = mode == 1 || (isAssets && mode == 3);
                if (isWritable) {
                    if (mode == 1) {
                        if (!isDirectory) {
                            menu.addItem(6);
                        }
                        // labelled with the folder the service makes (ArchiveServiceClient.extractFiles)
                        String name = list.get(indices[0]).name, base = ArchivePaths.getBaseName(name);
                        // When getBaseName returns the name unchanged, the label uses
                        // getFallbackName instead.
                        menu.addLabeledItem(7, "./" + (base.equals(name) ? ArchivePaths.getFallbackName(name) : base) + "/");
                    }
                    menu.addItem(5);
                }
            }

            // 18 is 16 | 2, so action 18 appears only for a folder-free item that cleared bit 2.
            if (!BitFlags.hasAnyFlag(flags, 18)) {
                menu.addItem(18);
            }

            // Zip and 7z packing is offered for a folder, or, with feature 4096, for an item that
            // cleared bit 2. It also needs mode 1 or an active shell.
            boolean isArchive = BitFlags.hasFlag(flags, 16) || DeviceFlags.hasFeature(4096) && !BitFlags.hasAnyFlag(flags, 2);
            boolean offerExtractButton = isArchive && (mode == 1 || DeviceFlags.shellMode != 0);
            if (offerExtractButton) {
                menu.addLabeledItem(9, "*.zip");
                menu.addLabeledItem(10, "*.7z");
            }
        }

        menu.addItem(8);
        // Action 22 is placed before the write actions for files and after them for folders.
        if (!BitFlags.hasFlag(flags, 16)) {
            menu.addItem(22);
        }
        menu.addItem(24);

        boolean isWritable = mode == 1 || (isAssets && mode == 3);
        if (isWritable) {
            menu.addItem(25);
            menu.addItem(23);
            if (indices.length == 1) {
                menu.addItem(27);
            }
        } else if (mode == 2 && indices.length == 1) {
            menu.addItem(23);
            menu.addItem(27);
        }

        if (BitFlags.hasFlag(flags, 16)) {
            menu.addItem(22);
        }

        // Action 98 appears outside mode 1, under a root path whose archive capabilities include
        // bit 8.
        if (mode != 1 && isAssets && BitFlags.hasFlag(Archives.getCapabilities(item), 8)) {
            menu.addItem(98);
        }

        if (BitFlags.hasFlag(flags, 1) && pathType == 1) {
            menu.addItem(20);
        }

        // Action 70 appears only for a single selected folder.
        boolean isFile = indices.length == 1 && BitFlags.hasFlag(flags, 16);
        if (isFile) {
            menu.addItem(70);
        }

        return true;
    }
}
