package app.sheet;

/**
 * Told of the sheet's state: 1 closed (the sheet dismisses itself), 2 dragged, 3 fully open,
 * 4 open at its peek height.
 */
public interface SheetListener {
	void onSheetStateChanged(BottomSheetDialog dialog, int newState);
}
