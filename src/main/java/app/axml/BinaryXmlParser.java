package app.axml;

import app.attr.TypedAttributes;
import app.attribute.Attribute;
import app.attribute.ResourceMapChunk;
import app.model.ChunkHeader;
import app.model.Property;
import app.model.SectionHeader;
import app.resources.GenericChunk;
import app.resources.ResourceTable;
import app.task.BitFlags;
import archive.format.LocaleConstants;
import archive.format.ValueReader;
import app.errors.ChunkFormatException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * BinaryXmlParser: 针对二进制 XML（AXML）的底层解析器。
 * <p>
 * 作用：
 *  - 按 Android AXML 的块（chunk）结构顺序读取并解析原始数据；
 *  - 维护String Pool/资源映射、属性表等中间状态；
 *  - 在命名空间、开始标签、结束标签等事件点上通过 ChunkListener 回调上层；
 *  - 按 Locale 将属性值解析为可读文本（resolve）。
 */
public final class BinaryXmlParser {

    // 解析属性值时使用的 Locale。
    public Locale locale;

    // 事件回调（命名空间/标签/结束标签）。由上层注入实现。
    public ChunkListener listener;

    // 当前 XML 的字符串池（String Pool），元素名、属性名、属性值等文本都从此检索。
    public TypedAttributes stringPool;

    // 资源映射表中的属性 ID 文本，属性名为空时使用。
    public String[] attrNames;

    // 源数据缓冲区，按 AXML 的块结构顺序读取。
    public final ByteBuffer buffer;

    // 资源解析器，将 Property 值根据类型解析为可读文本（依赖 locale）。
    public final ResourceTable resolver;

    /**
     * @param buffer   源数据
     * @param resolver 资源解析器
     */
    public BinaryXmlParser(ByteBuffer buffer, ResourceTable resolver) {
        // 复制缓冲区，避免共享原缓冲的 position/limit，同时设置小端（AXML 为 little-endian）。
        this.buffer = buffer.duplicate();
        this.buffer.order(ByteOrder.LITTLE_ENDIAN);
        // 初始化 Locale 为默认值。
        locale = LocaleConstants.DEFAULT;
        // 保存资源解析器引用，供属性值解析时使用。
        this.resolver = resolver;
    }

    // 循环读取所有 chunks
    public void parseChunks() {
        // The outer document header is read but its body is not skipped. The next read therefore
        // lands on its first nested chunk, which must be the string pool.
        ChunkHeader reader;
        // 跳过第一个块
        if ((reader = readChunkHeader()) == null) {
            return;
        }
        // 第二个块是字符串块
        if ((reader = readChunkHeader()) == null) {
            return;
        }
        Charset charset = ValueReader.charset;
        short chunkType = reader.major;
        if (1 != chunkType) {
            // The string pool has to be the second chunk. Anything else aborts parsing.
            throw new ChunkFormatException("Expect chunk type:" + Integer.toHexString(1) + ", but got:" + Integer.toHexString(chunkType));
        }
        // 读取字符串池
        stringPool = ValueReader.readStringTable(buffer, (SectionHeader) reader);
        // 下一个 chunk 是资源映射表或其他 chunk
        if ((reader = readChunkHeader()) == null) {
            return;
        }

        // 可选的资源映射表
        if (reader.major == 384) {
            // The item count is the body size in 4-byte IDs: a total of 40 and header of 8 give 8
            // IDs. The bound check stops a corrupt size from allocating more than the buffer could
            // hold.
            int itemCount = (reader.hash - reader.minor) / 4;
            if (itemCount < 0 || itemCount > buffer.remaining() / 4) {
                throw new ChunkFormatException("Invalid resource map size:" + reader.hash);
            }
            // 资源 ID 列表
            long[] resourceIds = new long[itemCount];
            // 读取项目
            for (int i = 0; i < itemCount; i++) {
                resourceIds[i] = BitFlags.readUInt32(buffer);
            }
            attrNames = new String[itemCount];
            // 以属性 ID 作为属性名
            for (int i = 0; i < itemCount; i++) {
                // attrNames is indexed by the same string index as attribute names. It is used
                // only when the pooled name is empty.
                attrNames[i] = "AttrId:0x" + Long.toHexString(resourceIds[i]);
            }
            // 下一个 chunk 是其他标签 chunk
            reader = readChunkHeader();
        }

        // 依次处理其余块
        while (reader != null) {
            // 此 chunk 数据部分的起始位置
            long offset = buffer.position();
            short headerSize = reader.minor;
            int totalSize = reader.hash;
            short type = reader.major;

            // 此 chunk 可以为命名空间/标签/标签结束/文本
            switch (type) {
                case 256:
                    // 命名空间开始
                    int nsPrefixIndex1 = buffer.getInt();
                    int nsUriIndex1 = buffer.getInt();
                    // Only positive indexes are looked up. Index 0 and negatives are treated as
                    // absent, and the looked-up strings are discarded.
                    if (nsPrefixIndex1 > 0) {
                        stringPool.getArrayItem(nsPrefixIndex1);
                    }
                    if (nsUriIndex1 > 0) {
                        stringPool.getArrayItem(nsUriIndex1);
                    }
                    // 回调命名空间开始
                    if (listener != null) {
                        listener.onStartNamespace();
                    }
                    break;
                case 257:
                    // 命名空间结束
                    int nsPrefixIndex2 = buffer.getInt();
                    int nsUriIndex2 = buffer.getInt();
                    if (nsPrefixIndex2 > 0) {
                        stringPool.getArrayItem(nsPrefixIndex2);
                    }
                    if (nsUriIndex2 > 0) {
                        stringPool.getArrayItem(nsUriIndex2);
                    }
                    // 回调命名空间结束
                    if (listener != null) {
                        listener.onEndNamespace();
                    }
                    break;
                case 258:
                    // 标签开始
                    int nsIndex3 = buffer.getInt();
                    int nameIndex3 = buffer.getInt();
                    ChunkReader tagReader = new ChunkReader();
                    if (nsIndex3 > 0) {
                        tagReader.namespace = stringPool.getArrayItem(nsIndex3);
                    }
                    tagReader.buffer = stringPool.getArrayItem(nameIndex3);
                    // The attribute start and size fields are ignored. Attributes are read as
                    // directly following the id, class and style indexes.
                    buffer.getShort();
                    buffer.getShort();
                    // 属性数量
                    int attrCount3 = buffer.getShort() & 0xffff;
                    buffer.getShort();
                    buffer.getShort();
                    buffer.getShort();
                    // 读取属性
                    TypedAttributes attrs3 = new TypedAttributes(attrCount3, 2);
                    for (int i = 0; i < attrCount3; i++) {
                        // 属性命名空间索引
                        int attrNsIndex3 = buffer.getInt();
                        // 属性名称字符串索引
                        int attrNameIndex3 = buffer.getInt();
                        Attribute attr3 = new Attribute();
                        if (attrNsIndex3 > 0 && attrNsIndex3 < ((String[]) stringPool.data).length) {
                            // 索引在字符串池范围内才读取命名空间
                            attr3.namespace = stringPool.getArrayItem(attrNsIndex3);
                        }
                        attr3.name = stringPool.getArrayItem(attrNameIndex3);
                        if (attr3.name.isEmpty() && attrNames != null && attrNameIndex3 >= 0 && attrNameIndex3 < attrNames.length) {
                            // 名称为空时使用资源映射中的属性 ID
                            attr3.name = attrNames[attrNameIndex3];
                        }
                        // 属性原始值字符串索引
                        int attrValueIndex3 = buffer.getInt();
                        if (attrValueIndex3 > 0) {
                            attr3.prefix = stringPool.getArrayItem(attrValueIndex3);
                        }
                        // 类型化的属性值
                        Property attrResValue3 = ValueReader.readValue(buffer, stringPool);
                        attr3.value = attrResValue3;
                        // 有回调时才解析可读值并保存属性
                        if (listener != null) {
                            Locale locale = this.locale;
                            String value = attr3.prefix;
                            // A raw string value takes precedence. Otherwise the typed value is
                            // resolved against `locale`.
                            if (value == null) {
                                value = attrResValue3 != null ? attrResValue3.resolve(resolver, locale) : "";
                            }
                            attr3.extra = value;
                            ((Attribute[]) attrs3.data)[i] = attr3;
                        }
                    }
                    tagReader.payload = attrs3;
                    if (listener != null) {
                        listener.onStartTag(tagReader);
                    }
                    break;
                case 259:
                    // 标签结束
                    int nsIndex2 = buffer.getInt();
                    int nameIndex2 = buffer.getInt();
                    if (nsIndex2 > 0) {
                        stringPool.getArrayItem(nsIndex2);
                    }
                    stringPool.getArrayItem(nameIndex2);
                    if (listener != null) {
                        listener.onEndTag();
                    }
                    break;
                case 260:
                    // 文本块
                    int strIndex = buffer.getInt();
                    if (strIndex > 0) {
                        stringPool.getArrayItem(strIndex);
                    }
                    ValueReader.readValue(buffer, stringPool);
                    break;
                default:
                    // Unknown types in 256..383 are skipped by their size. Anything outside that
                    // range aborts.
                    if (type < 256 || type > 383) {
                        throw new ChunkFormatException("Unexpected chunk type:" + (int) type);
                    }
                    // 跳过其他块
                    buffer.position(buffer.position() + (totalSize - headerSize));
                    break;
            }
            // Realigning to the declared chunk end means unread or extra bytes inside a node
            // cannot shift the next header. For example, a header of 16 and a total of 36 give a
            // 20-byte body.
            BitFlags.seek(buffer, offset + (totalSize - headerSize));
            reader = readChunkHeader();
        }
    }

    /**
     * This reads the 8-byte common header and returns null once the buffer is exhausted.
     */
    public ChunkHeader readChunkHeader() {
        if (!buffer.hasRemaining()) {
            return null;
        }
        // 当前位置
        long now = buffer.position();
        // 块类型
        int type = buffer.getShort() & 0xffff;
        // 头部大小
        int headerSize = buffer.getShort() & 0xffff;
        // 块的总大小
        long totalSize = BitFlags.readUInt32(buffer);
        ChunkHeader chunk;
        switch (type) {
            case 0:
            case 3:
                // 不跳到头部之后，直接返回
                return new GenericChunk(type, headerSize, totalSize);
            case 1:
                // 字符串池头部
                SectionHeader sectionHeader = new SectionHeader(headerSize, totalSize);
                // The style count and styles start of the string pool header are read but
                // discarded.
                sectionHeader.count = BitFlags.toInt(BitFlags.readUInt32(buffer));
                BitFlags.toInt(BitFlags.readUInt32(buffer));
                sectionHeader.flags = BitFlags.readUInt32(buffer);
                sectionHeader.offset = BitFlags.readUInt32(buffer);
                BitFlags.readUInt32(buffer);
                chunk = sectionHeader;
                break;
            case 384:
                chunk = new ResourceMapChunk(type, headerSize, totalSize);
                break;
            case 256:
            case 257:
            case 258:
            case 259:
            case 260:
                chunk = new GenericChunk(type, headerSize, totalSize);
                // 跳过两个字段
                BitFlags.readUInt32(buffer);
                BitFlags.readUInt32(buffer);
                break;
            default:
                if (type < 256 || type > 383) {
                    throw new ChunkFormatException("Unexpected chunk type:" + type);
                }
                chunk = new GenericChunk(type, headerSize, totalSize);
                break;
        }
        // 跳到块头部之后
        BitFlags.seek(buffer, now + headerSize);
        return chunk;
    }
}
