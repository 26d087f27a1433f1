package app.archiveinfo;

import app.browse.ArchivePath;

/**
 * One place of the navigation lists (a storage, the root or a favourite folder): its label, its
 * location and its folder icon (FileIconCache.getFolderIconRes id, -2 root .. 12).
 */
public final class PathItem
{
	public final String name;
	public final ArchivePath path;
	public final int iconType;

	public PathItem(String name, ArchivePath path, int iconType)
	{
		this.name = name;
		this.path = path;
		this.iconType = iconType;
	}
}
