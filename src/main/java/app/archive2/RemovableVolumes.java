package app.archive2;

import app.browse.ArchivePath;

import storage.ApkInfoReader;

/**
 * Entries written by the root shell onto a removable volume get their source's time afterwards
 * (BitFlags.setTimestamp, "Keep the file time"); this tells whether the folder lies on such a volume.
 */
public final class RemovableVolumes
{
	public static boolean contains(ArchivePath folder)
	{
		ApkInfoReader.VolumeInfo volume = ApkInfoReader.findByPath(folder.getRealPath());
		return volume != null && (volume.flags & 2) != 0;
	}
}
