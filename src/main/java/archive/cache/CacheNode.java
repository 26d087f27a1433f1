/*
 * One node of the archive tree, holding a name, flag bits, attributes, a size and a parent link.
 * Flag bit 1 makes it a directory, and only directories get a children list. findChild scans that
 * list in order and returns the first exact name match, or null for files.
 */
package archive.cache;

import java.util.ArrayList;

public final class CacheNode {
    public final String name;
    public final int flags;
    public int attributes;
    public long size;

    public CacheNode parent;
    public final ArrayList<CacheNode> children;

    public CacheNode(String name, int flags) {
        this.name = name;
        this.size = 0L;
        this.attributes = 0;

        this.flags = flags;

        if (isDirectory()) {
            this.children = new ArrayList<>();
        } else {
            this.children = null;
        }

        this.parent = null;
    }

    public final CacheNode findChild(String childName) {
        if (children == null) {
            return null;
        }

        for (CacheNode child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }

        return null;
    }

    // Flag bit 1 marks a directory node
    public final boolean isDirectory() {
        return (flags & 1) != 0;
    }
}
