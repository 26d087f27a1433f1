/*
 * Immutable holder pairing an icon path string with an integer density, with a readable toString.
 */
package app.icon;

public final class IconPath {
    public final String path;
    public final int density;

    /**
     * Density comes first, unlike field order.
     */
    public IconPath(int density, String path) {
        this.path = path;
        this.density = density;
    }

    @Override
    public final String toString() {
        return "IconPath{" + "path='" + path + '\'' + ", density=" + density + '}';
    }
}
