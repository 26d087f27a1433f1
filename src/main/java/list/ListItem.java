package list;

import android.os.Parcelable;

/** An entry of the lists the archive service hands over; type tells the kind of entry. */
public interface ListItem extends Parcelable {
    int type();
}
