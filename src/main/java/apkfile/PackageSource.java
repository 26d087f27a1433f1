/*
 * Reads an APK's manifest, resources.arsc, application label and icon. parse() builds the resource
 * table first, then runs the manifest through BinaryXmlParser, whose listener picks the label and
 * icon attribute from the application element. The icon reference is resolved to one path per
 * configuration, sorted by density, and the first path with readable bytes is parsed into drawable
 * layers. The stream constructor buffers chosen entries into a map; FileSource overrides readEntry
 * to read them from a ZipFile and calls parse itself.
 */
package apkfile;

import app.attr.TypedAttributes;
import app.attribute.Attribute;
import app.errors.ChunkFormatException;
import app.icon.IconPath;
import app.axml.BinaryXmlParser;
import app.axml.ChunkListener;
import app.axml.ChunkReader;
import app.axml.DrawableTagHandler;
import app.axml.ManifestHandler;
import app.model.PackedPos;
import app.model.Property;
import app.model.SectionHeader;
import app.resources.ChunkHeader;
import app.resources.ChunkHeaderSpec;
import app.resources.PackageChunk;
import app.resources.ResourceTable;
import app.resources.ResourceType;
import app.resources.TypeSpec;
import app.resources.ValueChunk;
import app.task.BitFlags;
import archive.format.ValueReader;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * An APK read with the app's own parser: its manifest, its resources.arsc, the application label
 * and the launcher icon's entry paths (highest density first).
 */
public class PackageSource implements Closeable {
    public static final String MANIFEST = "AndroidManifest.xml";
    public static final String RESOURCES = "resources.arsc";

    public ManifestHandler manifest;
    // Layers of the first icon that reads; a bitmap or a plain XML icon is its own foreground.
    public DrawableTagHandler adaptiveInfo;
    public final List<IconPath> iconPaths = new ArrayList<>();
    public ResourceTable resources;
    public String label;

    /**
     * Entry name to bytes, filled only by the stream constructor; a later entry with the same name
     * replaces an earlier one.
     */
    private final HashMap<String, byte[]> entries = new HashMap<>();

    /**
     * For subclasses that supply entries through their own readEntry and call parse themselves.
     */
    protected PackageSource() {
    }

    /**
     * Reads the APK from a zip stream, which stays open. Mode 0 keeps the manifest and the
     * resource table only; mode 1 also keeps the res/ entries so that the icon can be read.
     */
    public PackageSource(InputStream in, int mode) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        byte[] buffer = new byte[16384];
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            String name = entry.getName();
            // Entries that don't match are skipped, because getNextEntry moves past any unread
            // data.
            if (name.equals(MANIFEST) || name.equals(RESOURCES) || (mode == 1 && name.startsWith("res/"))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int n;
                // ZipInputStream.read returns bytes of the current entry only and reports its end.
                while ((n = zip.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                entries.put(name, out.toByteArray());
            }
        }
        parse();
    }

    /**
     * @return the entry's bytes, or null for a missing entry or a null path
     */
    public byte[] readEntry(String path) throws IOException {
        return path == null ? null : entries.get(path);
    }

    protected final void parse() throws IOException {
        // The table is read first because the manifest parser resolves references through it;
        // without resources.arsc it stays null.
        byte[] table = readEntry(RESOURCES);
        if (table != null) {
            resources = readResourceTable(ByteBuffer.wrap(table));
        }
        byte[] xml = readEntry(MANIFEST);
        if (xml == null) {
            // Without a manifest, manifest, label, iconPaths and adaptiveInfo stay unset or empty.
            return;
        }
        final ManifestHandler handler = new ManifestHandler();
        // A one-element array lets the anonymous listener store the value; if the application
        // element has several icon attributes, the last one wins.
        final Property[] icon = new Property[1];
        BinaryXmlParser parser = new BinaryXmlParser(ByteBuffer.wrap(xml), resources);
        parser.listener = new ChunkListener() {
            @Override
            public void onStartNamespace() {
            }

            @Override
            public void onEndNamespace() {
            }

            @Override
            public void onStartTag(ChunkReader tag) {
                handler.onStartTag(tag);
                if ("application".equals(tag.buffer)) {
                    label = DrawableTagHandler.findAttrValue(tag, "label");
                    for (Attribute attr : (Attribute[]) ((TypedAttributes) tag.payload).data) {
                        if (attr.name.equals("icon")) {
                            icon[0] = attr.value;
                        }
                    }
                }
            }

            @Override
            public void onEndTag() {
            }
        };
        parser.parseChunks();
        // Set only after the whole manifest parsed, so a parse exception leaves manifest null.
        manifest = handler;

        if (icon[0] instanceof Property.Reference && resources != null) {
            // The id is widened to an unsigned long so ids with the high bit set are not looked up
            // as negative; each match is one configuration of the icon resource.
            for (ResourceTable.ResourceMatch match : resources.findEntries(((Property.Reference) icon[0]).id & 0xffffffffL)) {
                String path = match.entry.resolveValue(resources, parser.locale);
                if (path != null) {
                    // ResourceType.entryCount holds the configuration's density
                    iconPaths.add(new IconPath(match.type.entryCount, path));
                }
            }
            // Descending density, so an entry for 480 is tried before one for 160.
            Collections.sort(iconPaths, (a, b) -> b.density - a.density);
        }
        // The first path whose bytes exist wins; if none exist, for example a stream read in mode
        // 0 without res/ entries, adaptiveInfo stays null.
        for (IconPath path : iconPaths) {
            byte[] data = readEntry(path.path);
            if (data == null) {
                continue;
            }
            DrawableTagHandler layers = new DrawableTagHandler();
            // Only XML icons are parsed; a bitmap path falls through to the check below and
            // becomes the foreground.
            if (path.path.endsWith(".xml")) {
                BinaryXmlParser iconParser = new BinaryXmlParser(ByteBuffer.wrap(data), resources);
                iconParser.listener = layers;
                iconParser.parseChunks();
            }
            // Also catches an XML icon whose parse found no layers.
            if (layers.foreground == null && layers.background == null) {
                layers.foreground = path.path;
            }
            adaptiveInfo = layers;
            break;
        }
    }

    /**
     * Reads resources.arsc: the global string pool, then each package with its type and key name
     * pools, type specs and types.
     */
    public static ResourceTable readResourceTable(ByteBuffer data) {
        ChunkReader reader = new ChunkReader(data);
        ByteBuffer buf = (ByteBuffer) reader.buffer;
        PackedPos header = reader.readChunk();
        if (!(header instanceof ValueChunk)) {
            throw new ChunkFormatException("Not a resource table");
        }
        // The header's size, read as unsigned, bounds the loop, capped at the buffer's limit so a
        // size larger than the data can't push reads past it.
        long tableEnd = Math.min(header.hash & 0xffffffffL, buf.limit());
        ResourceTable table = new ResourceTable();
        TypedAttributes strings = null, typeNames = null, keyNames = null;
        PackageChunk pkg = null;
        long pkgStart = 0;
        // Stops once fewer than 8 bytes remain before the table end.
        while (buf.position() + 8 <= tableEnd) {
            long start = buf.position();
            PackedPos chunk = reader.readChunk();
            // End of this chunk from its unsigned size field, used below to skip whatever was not
            // read.
            long end = start + (chunk.hash & 0xffffffffL);
            if (chunk instanceof PackageChunk) {
                // its pools and types follow inside it
                pkg = (PackageChunk) chunk;
                pkgStart = start;
                table.typeMap.put((short) pkg.id, pkg);
                // Skipping the seek to the chunk end keeps the reader inside the package, so its
                // pools and types are read next.
                continue;
            }
            if (chunk instanceof SectionHeader) {
                TypedAttributes pool = ValueReader.readStringTable(buf, (SectionHeader) chunk);
                // Pools are told apart by position: one before any package is the global pool;
                // inside a package, its start offset matching typeStrings or keyStrings picks the
                // type or key names, and any other pool is dropped.
                if (pkg == null) {
                    strings = pool;
                } else if (start == pkgStart + pkg.typeStrings) {
                    typeNames = pool;
                } else if (start == pkgStart + pkg.keyStrings) {
                    keyNames = pool;
                }
            } else if (chunk instanceof ChunkHeaderSpec) {
                ChunkHeaderSpec specHeader = (ChunkHeaderSpec) chunk;
                TypeSpec spec = new TypeSpec(specHeader);
                spec.offsets = readOffsets(buf, specHeader.name);
                // Type ids count from 1 into the type name pool, so id 1 takes item 0.
                spec.name = typeNames.getArrayItem(spec.id - 1);
                pkg.typeSpecs.put(spec.id, spec);
            } else if (chunk instanceof ChunkHeader) {
                ChunkHeader typeHeader = (ChunkHeader) chunk;
                ResourceType type = new ResourceType(typeHeader);
                type.entryOffsets = readOffsets(buf, typeHeader.prefix);
                // A duplicate has its own position and limit, so narrowing it leaves the main
                // buffer where it was.
                ByteBuffer entryData = buf.duplicate();
                entryData.limit((int) end);
                entryData.position((int) (start + typeHeader.uri));
                // offsets count from the entries start; slice() resets the byte order
                type.data = entryData.slice().order(ByteOrder.LITTLE_ENDIAN);
                type.keyPool = keyNames;
                type.value = strings;
                type.name = typeNames.getArrayItem(type.id - 1);
                // One type id can have several configurations, gathered in one list.
                List<ResourceType> types = pkg.types.get(type.id);
                if (types == null) {
                    pkg.types.put(type.id, types = new ArrayList<>());
                }
                types.add(type);
            }
            // Jumps to the chunk's end however much of its body was read.
            BitFlags.seek(buf, end);
        }
        return table;
    }

    private static long[] readOffsets(ByteBuffer buf, int count) {
        // Each offset is 4 bytes, so 100 entries need at least 400 remaining bytes.
        if (count > buf.remaining() / 4) {
            throw new ChunkFormatException("Invalid entry count:" + count);
        }
        long[] offsets = new long[count];
        for (int i = 0; i < count; i++) {
            // Unsigned 32-bit values are kept in long so they stay non-negative.
            offsets[i] = BitFlags.readUInt32(buf);
        }
        return offsets;
    }

    @Override
    public void close() throws IOException {
        // Only drops the buffered entries; the stream passed to the constructor is left to its
        // caller.
        entries.clear();
    }
}
