/*
 * Holds one attribute's namespace, name, prefix, value and an extra string as public mutable
 * fields; toString shows only the name and namespace.
 */
package app.attribute;

import app.model.Property;

public final class Attribute {
    public String namespace;
    public String name;
    public String prefix;
    public Property value;
    public String extra;

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("Attribute{name='");
        builder.append(this.name);
        builder.append("', namespace='");
        builder.append(this.namespace);
        builder.append("'}");
        return builder.toString();
    }
}
