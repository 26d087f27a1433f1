/*
 * Handler callback that, for messages whose what is 1, resets the view's long-press count and
 * performs its long click between the view's before and after hooks; it reports every message as
 * handled.
 */
package app.input;

import android.os.Handler;
import android.os.Message;
import android.view.View;

public final class LongPressHandler implements Handler.Callback {
	public final LongPressView view;

	public LongPressHandler(LongPressView view) {
		this.view = view;
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 1) {
			LongPressView v = view;
			View.OnLongClickListener listener = v.longClickListener;
			if (listener != null) {
				v.longPressCount = 0;
				LongPressView.beforeLongClick(v, listener);
				v.performLongClick();
				LongPressView.afterLongClick(v);
			}
		}
		return true;
	}
}
