/*
 * Abstract base for filling a container with FrameLayout items and reporting their count; barrier
 * waits until no other thread holds this object's monitor.
 */
package ui.layout;

import android.database.DataSetObservable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class ContainerAdapter {
    public ContainerAdapter() {
        new DataSetObservable();
    }

    // Acquires and releases this object's monitor
    public final void barrier() {
        synchronized (this) { }
    }

    public abstract int getCount();

    public abstract void instantiateItem(ViewGroup container, FrameLayout item);
}
