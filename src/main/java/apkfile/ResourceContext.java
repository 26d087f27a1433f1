/*
 * Turns a value of the form "@" plus a numeric id into that resource's value for Locale.US through
 * the APK's table.
 */
package apkfile;

import app.attr.ThemedResources;
import app.model.Property;
import app.resources.ResourceTable;

import java.util.Locale;

/**
 * Resolves the attribute references of an APK's own XML through that APK's resource table.
 */
public class ResourceContext extends ThemedResources {
    public final ResourceTable table;

    public ResourceContext(ResourceTable table) {
        super(null, null);
        this.table = table;
    }

    @Override
    public String resolve(String value) {
        if (value != null && value.startsWith("@")) {
            try {
                // Long.decode accepts decimal or hex, as in "@0x7f040001"; intValue keeps the low
                // 32 bits, and a non-numeric name falls through unchanged.
                return new Property.Reference(Long.decode(value.substring(1)).intValue()).resolve(table, Locale.US);
            } catch (NumberFormatException ignored) {
            }
        }
        return value;
    }
}
