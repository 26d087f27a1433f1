/*
 * Lazily created, process-wide holder for one archive name, a string value and a state, with every
 * method synchronized. set stores all three and marks state 1. The queries match when the stored
 * name ends with the given one. reset clears the name and value but leaves state unchanged.
 */
package app.archive;

import app.util2.TextHelper;

public final class ArchiveState
{
	public static ArchiveState instance;
	public String archiveName;
	public String value;
	public int state;

	public ArchiveState()
	{
		reset();
	}

	public static synchronized ArchiveState getInstance()
	{
		if (instance == null) instance = new ArchiveState();
		return instance;
	}

	public synchronized void reset()
	{
		archiveName = null;
		value = null;
	}

	public synchronized  String getValueFor(String archiveName, boolean forcmd)
	{
		if (archiveName == null) return "";
		// Suffix match: a stored "/sdcard/a.zip" matches "a.zip"; forcmd doubles backslashes,
		// turning a\b into a\\b.
		if (this.archiveName != null && this.archiveName.endsWith(archiveName) && value != null)
			return forcmd ? value.replace("\\", "\\\\") : value;
		else return "";
	}

	public synchronized  String getValue(boolean forcmd)
	{
		if (archiveName != null && value != null) return forcmd ? value.replace("\\", "\\\\") : value;
		else return "";
	}

	public synchronized boolean hasValueFor(String archiveName)
	{
		if (archiveName == null) return false;
		// An empty value counts as absent here, whereas the getters return "" in that case.
		return this.archiveName != null && this.archiveName.endsWith(archiveName) && !TextHelper.isNullOrEmpty(value);
	}

	public synchronized boolean isActiveFor(String archiveName)
	{
		if (archiveName == null) return false;
		// state stays 1 after reset, but the cleared name makes this return false.
		return this.archiveName != null && this.archiveName.endsWith(archiveName) && (1 == state);
	}


	public synchronized void set(String archiveName, String value)
	{
		this.archiveName = archiveName;
		this.value = value;
		this.state = 1;
	}
}
