/*
 * Formats an item count as a localized plural string such as "N items". A count of zero gives the
 * empty message instead, and an empty string is returned when no application instance exists.
 */
package app.apk;

import android.content.Context;
import android.content.res.Resources;

import ru.dornezo.zarchiver.ZApp;

import xx.helldevs.hellarchiver.R;

public final class ItemCountLabel {
    public final int count;

    public ItemCountLabel(int count) {
        this.count = count;
    }

    @Override
    public final String toString() {
        Context context = ZApp.instance;
        if (context == null) {
            return "";
        }
        if (this.count == 0) {
            return context.getString(R.string.MES_EMPTY);
        }
        Resources res = context.getResources();
        int i = this.count;
        return res.getQuantityString(R.plurals.FINFO_ITEM_COUNT, i, Integer.valueOf(i));
    }
}
