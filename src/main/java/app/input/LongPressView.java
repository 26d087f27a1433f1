package app.input;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A view whose long press LongPressHandler times: a touch held for the long-press timeout runs
 * longClickListener; a touch released before it is a click.
 */
public class LongPressView extends View {
	public View.OnLongClickListener longClickListener;
	/** Touches since the last long click; a release counts as a click only while it is above 0. */
	public int longPressCount;
	public final Handler handler = new Handler(Looper.getMainLooper(), new LongPressHandler(this));

	public LongPressView(Context context) {
		super(context);
	}

	public LongPressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Hands the listener to the view for performLongClick. */
	public static void beforeLongClick(LongPressView v, View.OnLongClickListener listener) {
		v.setOnLongClickListener(listener);
	}

	public static void afterLongClick(LongPressView v) {
		v.setOnLongClickListener(null);
		v.setPressed(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			longPressCount++;
			setPressed(true);
			handler.sendEmptyMessageDelayed(1, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_UP:
			handler.removeMessages(1);
			setPressed(false);
			if (longPressCount > 0)
				performClick();
			break;
		case MotionEvent.ACTION_CANCEL:
			handler.removeMessages(1);
			setPressed(false);
			break;
		}
		return true;
	}
}
