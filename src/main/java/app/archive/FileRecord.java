/*
 * Parcelable holder for one file entry (name, size, kind, path, modification time and count),
 * written to and read from a Parcel field by field.
 */
package app.archive;

import android.os.Parcel;
import android.os.Parcelable;

public final class FileRecord implements Parcelable {
    /**
     * Rebuilds records through the Parcel constructor when they are unparcelled.
     */
    public static final Creator<FileRecord> CREATOR = new Creator<FileRecord>()
    {
        @Override
        public FileRecord createFromParcel(Parcel in)
        {
            return new FileRecord(in);
        }

        @Override
        public FileRecord[] newArray(int size)
        {
            return new FileRecord[size];
        }
    };
    /**
     * File name.
     */
    public String name;
    /**
     * File size.
     */
    public long size;
    /**
     * File kind.
     */
    public int kind;
    /**
     * File path.
     */
    public String path;
    /**
     * Last modified time.
     */
    public long modifiedTime;
    public int count;

    public FileRecord() {
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them: name, size, kind, path,
     * modifiedTime, count. Reordering either side shifts every later value.
     */
    public FileRecord(Parcel parcel) {
        this.name = parcel.readString();
        this.size = parcel.readLong();
        this.kind = parcel.readInt();
        this.path = parcel.readString();
        this.modifiedTime = parcel.readLong();
        this.count = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.name);
        parcel.writeLong(this.size);
        parcel.writeInt(this.kind);
        parcel.writeString(this.path);
        parcel.writeLong(this.modifiedTime);
        parcel.writeInt(this.count);
    }
}
