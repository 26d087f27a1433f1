package app.archiveinfo;

import android.graphics.drawable.Drawable;

/**
 * One menu row: its action id, label, icon and an optional second ("more") icon, whose tap
 * reports id + 1.
 */
public final class MenuEntry
{
	public final int id;
	public final String title;
	public final Drawable icon;
	public final Drawable moreIcon;

	public MenuEntry(int id, String title, Drawable icon, Drawable moreIcon)
	{
		this.id = id;
		this.title = title;
		this.icon = icon;
		this.moreIcon = moreIcon;
	}

	public MenuEntry(int id, String title, Drawable icon)
	{
		this(id, title, icon, null);
	}

	/** An icon-only row (the favourite icon spinner). */
	public MenuEntry(Drawable icon)
	{
		this(0, null, icon, null);
	}
}
