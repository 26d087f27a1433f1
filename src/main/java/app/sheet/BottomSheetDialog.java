package app.sheet;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import xx.helldevs.hellarchiver.R;

/**
 * A dialog whose view slides up from the bottom in the panel of dlg_bottom_sheet. It opens at
 * peekHeight when the view is taller (fully otherwise), may be dragged up to full height, and
 * closes when dragged down, on back or on a tap above it; the listener hears each state.
 */
public final class BottomSheetDialog extends Dialog implements SlidingUpPanelLayout.PanelSlideListener {

	public static final class BottomSheetParams {
		public View view;
		/** Height shown at first; 0 opens the whole view. */
		public int peekHeight;
		public int offset;
		/** 1 for a peeked sheet, else the horizontal gravity of the window. */
		public int state;
		public boolean smallScreen;
		public boolean draggable;
		public SheetListener listener;
	}

	public final BottomSheetParams params;
	public final SlidingUpPanelLayout panel;
	public boolean closed;

	public BottomSheetDialog(Context context, int themeResId, BottomSheetParams params) {
		super(context, themeResId);
		this.params = params;
		setContentView(R.layout.dlg_bottom_sheet);

		panel = findViewById(R.id.sup_sliding);
		ViewGroup container = findViewById(R.id.sup_container);
		container.addView(params.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ViewGroup.LayoutParams lp = panel.getLayoutParams();
		if (lp != null) lp.width = getPanelWidth(context);

		View list = params.view.findViewById(android.R.id.list);
		if (list != null) panel.setScrollableView(list);
		panel.setTouchEnabled(params.draggable);
		panel.addPanelSlideListener(this);
		findViewById(R.id.outside).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		Window w = getWindow();
		if (w != null) {
			w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			w.setGravity(Gravity.BOTTOM | params.state);
		}
	}

	/** The sheet's width: the whole screen, or 560dp on wider screens. */
	public static int getPanelWidth(Context context) {
		Configuration conf = context.getResources().getConfiguration();
		if (conf.screenWidthDp > 560)
			return (int) (560 * context.getResources().getDisplayMetrics().density);
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs before the first layout, so the panel takes its opening state without sliding.
		int peek = params.peekHeight;
		if (peek > 0) {
			DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
			View container = findViewById(R.id.sup_container);
			int width = panel.getLayoutParams() != null && panel.getLayoutParams().width > 0 ? panel.getLayoutParams().width : dm.widthPixels;
			container.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
			int height = container.getMeasuredHeight();
			if (height > peek) {
				panel.setAnchorPoint(peek / (float) height);
				panel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
				return;
			}
		}
		panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
	}

	@Override
	public void cancel() {
		report(1);
		super.cancel();
	}

	public final void report(int state) {
		if (closed) return;
		if (state == 1) closed = true;
		if (params.listener != null) params.listener.onSheetStateChanged(this, state);
	}

	@Override
	public void onPanelSlide(View panel, float slideOffset) {
	}

	@Override
	public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
		switch (newState) {
			case COLLAPSED:
			case HIDDEN:
				// dragged down: the sheet closes
				cancel();
				break;
			case DRAGGING:
				report(2);
				break;
			case EXPANDED:
				report(3);
				break;
			case ANCHORED:
				report(4);
				break;
		}
	}
}
