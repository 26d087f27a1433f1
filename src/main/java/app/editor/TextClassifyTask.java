/*
 * Runs classification of the selection on a worker thread while this same object, posted to the
 * view, acts as the timeout. Whichever path finishes first opens the floating menu: onPostExecute
 * with the result, or run with none. Both paths remove the posted callback so the other does not
 * fire.
 */
package app.editor;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.textclassifier.TextClassification;
import android.view.textclassifier.TextClassificationManager;

import ru.dornezo.zarchiver.ui.editor.EditableView;

/**
 * Classifies the selected text of an {@link EditableView} in the background
 * and opens the floating action mode with the result.
 *
 * <p>If the classification takes longer than the delay, {@link #run()} opens
 * the action mode without a result and cancels the task.
 */
public final class TextClassifyTask extends AsyncTask<Void, Void, TextClassification> implements Runnable {
	public final TextClassificationManager classifierManager;
	public final EditableView view;
	public final int delayMillis;

	public TextClassifyTask(Context context, EditableView view) {
		classifierManager = (TextClassificationManager) context
				.getSystemService(Context.TEXT_CLASSIFICATION_SERVICE);
		this.view = view;
		delayMillis = 1000;
	}

	@SuppressWarnings("deprecation")
	@Override
	public TextClassification doInBackground(Void... params) {
		// The timeout is posted before classification starts, so a slow classifier cannot hold the
		// menu back longer than delayMillis.
		view.postDelayed(this, delayMillis);
		LocaleList locales = LocaleList.getDefault();
		TextClassification result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			String sentence = view.getSelectedText();
			// An empty selection skips classification, and the null result still reaches
			// onPostExecute, which then opens the menu without a classification.
			if (TextUtils.isEmpty(sentence)) {
				view.removeCallbacks(this);
				return null;
			}
			// From API level P the selected text is classified as a standalone string spanning 0
			// to its length. Older levels classify the selection range inside the whole editable.
			TextClassification.Request request = new TextClassification.Request.Builder(
					sentence, 0, sentence.length()).setDefaultLocales(locales).build();
			result = classifierManager.getTextClassifier().classifyText(request);
		} else {
			result = classifierManager.getTextClassifier().classifyText(
					view.getEditable(), view.getSelectionStart(), view.getSelectionEnd(), locales);
		}
		view.removeCallbacks(this);
		return result;
	}

	@Override
	public void onPostExecute(TextClassification result) {
		view.actionMode = view.startActionMode(view.new ClassifyMenu(0, result), ActionMode.TYPE_FLOATING);
	}

	@Override
	public void run() {
		view.actionMode = view.startActionMode(view.new ClassifyMenu(0, null), ActionMode.TYPE_FLOATING);
		// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so the menu is
		// not opened a second time.
		cancel(true);
		view.removeCallbacks(this);
	}
}
