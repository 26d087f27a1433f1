package app.axml;

import app.attr.TypedAttributes;
import app.attribute.Attribute;

/**
 * Keeps the drawable of the last <foreground> and <background> tags. A <bitmap> src overrides the
 * value of whichever of the two was opened most recently.
 */
public final class DrawableTagHandler implements ChunkListener {

    public String foreground, background;
    public boolean inForeground, inBackground;

    public static String findAttrValue(ChunkReader reader, String name) {
        final TypedAttributes typed = (TypedAttributes) reader.payload;
        // extra holds the resolved text, which the parser fills only when a listener is set. The
        // method returns null when no attribute has the name.
        for (Attribute attr : (Attribute[]) typed.data) {
            if (attr.name.equals(name)) return attr.extra;
        }
        return null;
    }


    @Override
    public void onStartTag(ChunkReader reader) {
        if (reader.buffer.equals("background")) {
            // The flags are never cleared on end tags, so a later <bitmap> binds to the last
            // opened side.
            inBackground = true;
            inForeground = false;
            background = findAttrValue(reader, "drawable");
        } else if (reader.buffer.equals("foreground")) {
            inForeground = true;
            inBackground = false;
            foreground = findAttrValue(reader, "drawable");
        } else if (reader.buffer.equals("bitmap")) {
            if (inForeground) {
                foreground = findAttrValue(reader, "src");
            } else if (inBackground) {
                background = findAttrValue(reader, "src");
            }
        }
    }

    @Override
    public void onEndTag() {

    }

    @Override
    public void onStartNamespace() {

    }

    @Override
    public void onEndNamespace() {

    }
}
