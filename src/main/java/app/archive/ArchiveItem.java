/*
 * Parcelable record for one archive entry: name, path, comment, type, timestamp and flags. The
 * Parcel constructor reads the fields back in the same order that writeToParcel writes them.
 */
package app.archive;

import android.os.Parcel;
import android.os.Parcelable;

public final class ArchiveItem implements Parcelable
{
	public final String name;
	public String comment;
	public String path;
	public int flags;
	public int type;
	public long timestamp;

	public ArchiveItem(String name)
	{
		this.name = name;
		comment = null;
		path = null;
		flags = 0;
		type = 0;
		timestamp = 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(name);
		dest.writeString(path);
		dest.writeString(comment);
		dest.writeInt(type);
		dest.writeLong(timestamp);
		// this.flags is needed because the parameter named flags shadows the field.
		dest.writeInt(this.flags);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public ArchiveItem(Parcel src)
	{
		// Must match writeToParcel's order exactly; reordering either side assigns values to the
		// wrong fields.
		name = src.readString();
		path = src.readString();
		comment = src.readString();
		type = src.readInt();
		timestamp = src.readLong();
		flags = src.readInt();
	}

	/**
	 * Android calls this to rebuild items and arrays from a parcel.
	 */
	public static final Parcelable.Creator<ArchiveItem> CREATOR = new Parcelable.Creator()
	{
		@Override
		public ArchiveItem createFromParcel(Parcel in)
		{
			return new ArchiveItem(in);
		}

		@Override
		public ArchiveItem[] newArray(int size)
		{
			return new ArchiveItem[size];
		}
	};
}
