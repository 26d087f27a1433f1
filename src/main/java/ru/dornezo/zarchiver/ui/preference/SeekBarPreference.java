/*
 * Lets the user choose an integer between minValue and maxValue with a slider in a preference
 * dialog, and persists it on a positive close. The constructor reads the bounds and key from
 * attributes, taking a dimension in pixels when integer parsing throws. The seek bar runs from 0
 * to maxValue - minValue. Progress is shifted by minValue in both directions, and
 * onProgressChanged keeps currentValue and its label in step.
 */
package ru.dornezo.zarchiver.ui.preference;

import app.task.BitFlags;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import xx.helldevs.hellarchiver.R;

public class SeekBarPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener
{
	public final int minValue;
	public final int maxValue;
	/**
	 * Passed to getPersistedInt as the value returned when nothing is stored, and set to
	 * Integer.MIN_VALUE when the attribute is absent.
	 */
	public final int key;
	public int currentValue;
	public TextView valueView;

	public SeekBarPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, BitFlags.attrsSeekBar);
		int minV = 0, maxV = 100, key = 0;
		if (a != null) {
			try {
				minV = a.getInt(2, minV);
			} catch (NumberFormatException e) {
				minV = a.getDimensionPixelSize(2, minV);
			}
			try {
				maxV = a.getInt(1, maxV);
			} catch (NumberFormatException e) {
				maxV = a.getDimensionPixelSize(1, maxV);
			}
			try {
				key = a.getInt(0, Integer.MIN_VALUE);
			} catch (NumberFormatException e) {
				key = a.getDimensionPixelSize(0, Integer.MIN_VALUE);
			}
			a.recycle();
		}
		minValue = minV;
		maxValue = maxV;
		this.key = key;
	}

	@Override
	public final View onCreateDialogView()
	{
		currentValue = getPersistedInt(key);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View dialogView = inflater.inflate(R.layout.dialog_slider, null, false);

		TextView min_value = dialogView.findViewById(R.id.min_value);
		min_value.setText(String.format(Locale.ENGLISH, "%d", minValue));
		TextView max_value = dialogView.findViewById(R.id.max_value);
		max_value.setText(String.format(Locale.ENGLISH, "%d", maxValue));
		SeekBar seekBar = dialogView.findViewById(R.id.seek_bar);
		// With min 10, max 50 and a stored 25, the bar gets max 40 and progress 15.
		seekBar.setMax(maxValue - minValue);
		seekBar.setProgress(currentValue - minValue);
		seekBar.setOnSeekBarChangeListener(this);
		valueView = dialogView.findViewById(R.id.current_value);
		valueView.setText(String.format(Locale.ENGLISH, "%d", currentValue));
		return dialogView;
	}

	@Override
	public final void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		// Cancelling drops the slider value, and the next dialog reloads the persisted one.
		if (!positiveResult)
			return;
		if (shouldPersist()) {
			persistInt(currentValue);
		}
		notifyChanged();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Progress 15 with minValue 10 gives 25.
		currentValue = minValue + progress;
		valueView.setText(String.format(Locale.ENGLISH, "%d", currentValue));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		//Not used
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		//Not used
	}
}
