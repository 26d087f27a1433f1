/*
 * Shows a bottom-sheet list of apps that can open one file and launches the one the user picks.
 * onCreate reads the candidate intents from EXTRA_INITIAL_INTENTS, cuts the file name down to its
 * extension and starts a ResolveTask on taskManager. ResolveTask turns each launchable intent into
 * an Item, flags a saved default and sorts the list. onTaskResult receives the ResolveResult,
 * starts a PreloadTask to score every item and builds the list, sliding panel and buttons. A
 * button click launches the selected intent and may store the choice through SaveAssociationTask.
 * Results only reach onTaskResult between onResume's attach and onPause's detach.
 */
package ru.dornezo.zarchiver.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListView;

import app.activity.OpenAsItemClickListener;
import app.activity.OpenAsPanelListener;
import sheet.OpenAsPreDrawListener;
import app.activity.OpenAsTouchListener;
import adapter.OpenAsAdapter;
import adapter.OpenAsAdapter.Item;
import app.db.ActivityTarget;
import app.device.DeviceFlags;
import app.util2.IntentHelper;
import app.icons.RunnableEndListener;
import app.icons.ThemeUtils;
import app.task.BitFlags;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Collections;

import task.BackgroundTask;
import task.LifecycleHelper;

import xx.helldevs.hellarchiver.R;

public class OpenAsDlg extends Activity implements LifecycleHelper.LifecycleListener
{
	public static final int NONE = 0;

	/**
	 * Holds the file name; onCreate reduces it to its extension, which keys both the
	 * saved-association lookup and the association written on click.
	 */
	static final String EXTRA_FILE_NAME = "OpenAsDlg.EXTRA_FILE_NAME";
	/**
	 * Bundle copied into the chosen intent just before it is launched.
	 */
	public static final String EXTRA_EXTRA = "OpenAsDlg.EXTRA_EXTRA";

	/**
	 * Stays -1 from onCreate until a row is chosen; the button listener indexes adapter.items with
	 * it, so a row must be selected before either button is clicked.
	 */
	public int selectedPosition;
	public OpenAsAdapter adapter;
	/**
	 * Extension only, or null when EXTRA_FILE_NAME is absent; null skips both the default-app
	 * lookup and saving the choice.
	 */
	public String fileName;

	public final LifecycleHelper taskManager = new LifecycleHelper();

	public static final class PreloadTask extends BackgroundTask
	{
		public final ArrayList<Item> list;

		public PreloadTask(ArrayList<Item> list) {
			this.list = list;
		}

		@Override
		public final LifecycleHelper.TaskResult doInBackground() {
			// Scores every item, including the first four that ResolveTask already scored.
			for (Item item : list)
				item.updateScore();
			return null;
		}

		@Override
		public final int getTaskId() {
			return 1;
		}

	}

	public static final class ResolveTask extends BackgroundTask
	{
		public final Parcelable[] intents;
		public final String fileName;
		public final PackageManager packageManager;

		public ResolveTask(Parcelable[] intents, String fileName, PackageManager packageManager) {
			this.intents = intents;
			this.fileName = fileName;
			this.packageManager = packageManager;
		}

		@Override
		public final LifecycleHelper.TaskResult doInBackground() {
			// The thread's priority is raised for the resolution loop and put back to its old
			// value before the result is returned.
			final Thread thread = Thread.currentThread();
			final int priority = thread.getPriority();

			thread.setPriority(Thread.MAX_PRIORITY);
			ArrayList<Item> items = null;

			// A saved association is looked up only when a file name is known; otherwise no item
			// can be flagged as default.
			final ActivityTarget saved = (fileName != null) ? BitFlags.findAssociation(1000, fileName) : null;

			// A null intents array leaves items null, and onTaskResult then closes the sheet
			// without showing it.
			if (intents != null) {
				items = new ArrayList<>(intents.length);

				for (Parcelable intent1 : intents) {

					// Every element must be an Intent, or the cast throws.
					Intent intent = (Intent) intent1;

					ComponentName cn = intent.getComponent();
					ResolveInfo resolveInfo = null;
					ActivityInfo activityInfo = null;
					try {
						// An explicit component is looked up directly; NameNotFoundException
						// leaves activityInfo null, so the intent still gets the resolveActivity
						// fallback below.
						if (cn != null) {
							activityInfo = packageManager.getActivityInfo(cn, 0);
							resolveInfo = new ResolveInfo();
							resolveInfo.activityInfo = activityInfo;
						}

					} catch (PackageManager.NameNotFoundException ignored) {
					}
					if (activityInfo == null) {
						// Fallback for implicit intents, and for components that were not found,
						// limited to activities in the default category.
						resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

						if (resolveInfo != null)
							activityInfo = resolveInfo.activityInfo;

					}
					if (activityInfo == null) {
						// Intents that resolve to no activity are dropped, so the list can be
						// shorter than the input array.
						Log.w("TaskResolve", "No activity found for " + intent);
					} else {
						Item obj = new Item(intent, resolveInfo, packageManager);

						// Only intents that carry a data URI can be marked as the saved default.
						if (saved != null && intent.getData() != null) {
							if (checkDefaultApp(saved, intent, resolveInfo))
								obj.isDefault = true;
						}

						items.add(obj);
					}
				}
				// Sorted by Item's own ordering, then at most the first four are scored here; with
				// 2 items the loop stops at i = 2.
				Collections.sort(items);
				for (int i = 0, size = items.size(); i < 4 && i < size; i++) {
					items.get(i).updateScore();
				}
			}

			thread.setPriority(priority);

			return new ResolveResult(items);
		}

		// Scheme 1 marks a non-file URI
		private static boolean checkDefaultApp(ActivityTarget saved, Intent intent, ResolveInfo resolveInfo)
		{
			// A content URI, or one with no scheme, gives true and matches a saved scheme of 1; a
			// file URI gives false and matches any other saved value.
			final boolean scheme = !"file".equals(intent.getData().getScheme());

			String packageName = saved.packageName;
			return (packageName != null
					&& saved.className != null
					&& packageName.equals(resolveInfo.activityInfo.packageName)
					&& saved.className.equals(resolveInfo.activityInfo.name)
					&& scheme == (saved.scheme == 1));
		}

		@Override
		public final int getTaskId() {
			return 0;
		}

	}

	/**
	 * Type 0 is the only case that onTaskResult handles.
	 */
	public static final class ResolveResult implements LifecycleHelper.TaskResult
	{
		public final ArrayList<Item> items;

		public ResolveResult(ArrayList<Item> items) {
			this.items = items;
		}

		@Override
		public final int getType() {
			return 0;
		}
	}

	public final ButtonClickListener buttonListener = new ButtonClickListener();

	public final class ButtonClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(final View v) {

			Intent intent = OpenAsDlg.this.adapter.items.get(selectedPosition).intent;

			if (intent != null) {
				// Extras come from the intent that started this dialog, not from the candidate
				// intent.
				final Intent self = OpenAsDlg.this.getIntent();
				if (self != null) {
					final Bundle extra = self.getBundleExtra(OpenAsDlg.EXTRA_EXTRA);
					if (extra != null)
						intent.putExtras(extra);
				}

				// The association is saved only when startActivitySafely returns 0, a clicked view
				// is given and an extension is known.
				if (IntentHelper.startActivitySafely(OpenAsDlg.this, intent) == 0 && v != null && fileName != null) {
					Item item = adapter.items.get(selectedPosition);
					ActivityTarget target = new ActivityTarget(item.info);
					Uri data = item.intent.getData();
					if (data != null)
						target.scheme = "file".equals(data.getScheme()) ? 0 : 1;
					else
						target.scheme = 1;
					target.extension = fileName;
					// Type 0 for the Always button and 1 for any other view, such as Once.
					target.type = (v.getId() == R.id.btn_always) ? 0 : 1;
					// Written on the shared executor so the database work stays off the UI thread.
					BackgroundTask.EXECUTOR.execute(new SaveAssociationTask(target));
				}
			}

			// The dialog reports RESULT_OK and closes whether or not anything was launched.
			OpenAsDlg.this.setResult(RESULT_OK);
			OpenAsDlg.this.finish();
		}
	}

	/**
	 * With animation, the content slides down over 500 ms before cancelling. For example, a parent
	 * bottom of 1920 and a content top of 600 move it 1320 px, just off the parent. Without
	 * animation it cancels at once.
	 */
	public final void dismissSheet(boolean animate)
	{
		if (animate) {
			final View target = findViewById(android.R.id.content);
			final Runnable end = new Runnable() {

				@Override
				public void run() {
					setResult(RESULT_CANCELED);
					finishAndRemoveTask();
				}
			};
			target.animate()
					.translationY(((View) target.getParent()).getBottom() - target.getTop())
					.setInterpolator(new DecelerateInterpolator(2))
					.setDuration(500) // ms
					.setListener(new RunnableEndListener(end));
		} else {
			setResult(RESULT_CANCELED);
			finishAndRemoveTask();
		}
	}

	@Override
	public final void onTaskResult(LifecycleHelper.TaskResult r) {
		// Results of any other type are ignored.
		switch (r.getType()) {
			case 0: {
				final ResolveResult resolveResult = (ResolveResult) r;

				// A null list closes the sheet at once; an empty but non-null list still builds
				// the sheet.
				if (resolveResult.items == null) {
					dismissSheet(false);
				} else {
					new PreloadTask(resolveResult.items).start(this, taskManager);

					this.adapter = new OpenAsAdapter(this, resolveResult.items);

					// The layout is only set once items exist, so no list is ever shown for a
					// failed resolve.
					setContentView(R.layout.dlg_open_as);

					final View view = findViewById(android.R.id.content);

					view.getViewTreeObserver().addOnPreDrawListener(new OpenAsPreDrawListener(view));

					final ListView lv = (ListView) findViewById(android.R.id.list);
					lv.setAdapter(this.adapter);
					lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					lv.setOnItemClickListener(new OpenAsItemClickListener(this));

					final SlidingUpPanelLayout layout = (SlidingUpPanelLayout) findViewById(R.id.sup_sliding);
					layout.addPanelSlideListener(new OpenAsPanelListener(this));
					layout.setScrollableView(lv);

					final View outside = findViewById(R.id.outside);
					outside.setOnTouchListener(new OpenAsTouchListener(this));

					// Both buttons start disabled, since no row is selected yet.
					setButtonsEnabled(false);

					findViewById(R.id.btn_always).setOnClickListener(this.buttonListener);
					findViewById(R.id.btn_once).setOnClickListener(this.buttonListener);
				}

			}
			break;
		}
	}

	/**
	 * Disabled buttons are drawn at 40% opacity and enabled ones fully opaque.
	 */
	public final void setButtonsEnabled(boolean enabled) {
		final View b1 = findViewById(R.id.btn_always);
		b1.setEnabled(enabled);
		b1.setAlpha(enabled ? 1.0f : 0.4f);

		final View b2 = findViewById(R.id.btn_once);
		b2.setEnabled(enabled);
		b2.setAlpha(!enabled ? 0.4f : 1.0f);
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		ThemeUtils.applyActivityTheme(this, false);
		ThemeUtils.setAppLocale(this, DeviceFlags.locale);
		// Window features must be requested before any content is set, so this runs before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = getWindow();
		// Transparent window background and status bar, so only the sheet and the dim show.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setStatusBarColor(0);
		// On Android M and later, small screens colour the navigation bar to match the light or
		// dark action bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ThemeUtils.isSmallScreen(this, true, null))
			window.setNavigationBarColor(getColor(ThemeUtils.getBooleanAttr(this, R.attr.isLightActionBar)
					? R.color.ab_background_material_light
					: R.color.ab_background_material_dark));

		final WindowManager.LayoutParams attrs = window.getAttributes();
		// No window animations, centred horizontally, with the area behind dimmed to 75%.
		attrs.windowAnimations = 0;
		attrs.gravity |= Gravity.CENTER_HORIZONTAL;
		attrs.dimAmount = 0.75f;
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		int windowWidth = getResources().getDimensionPixelSize(R.dimen.bottomsheet_width);
		// A positive sheet width fixes the window width and turns on outside-touch reporting; zero
		// keeps the default width.
		if (windowWidth > 0) {
			attrs.width = windowWidth;
			window.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		}

		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();

		// A missing intent or a missing intent list closes the dialog without resolving anything.
		if (intent == null) {
			dismissSheet(false);
		} else {
			final Parcelable[] intentList = intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);

			if (intentList == null)
				dismissSheet(false);
			else {
				this.fileName = intent.getStringExtra(EXTRA_FILE_NAME);
				if (this.fileName != null)
					this.fileName = BitFlags.getExtension(this.fileName);

				new ResolveTask(intentList, this.fileName, getPackageManager()).start(this, taskManager);
			}
		}

		// -1 means no row is selected.
		selectedPosition = -1;
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Detaching here and re-attaching in onResume keeps task results from reaching a paused
		// activity.
		taskManager.detach(this);
	}

	@Override
	public final void onResume() {
		super.onResume();
		taskManager.attach(this, this);
	}

	@Override
	public final void onStop() {
		super.onStop();
		taskManager.cancelTasks(1000, 1, -1);
	}

	@Override
	public final boolean onTouchEvent(final MotionEvent event) {
		final int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			// Any touch-down that reaches the activity itself closes the sheet with the slide
			// animation.
			dismissSheet(true);
		}
		return false;
	}
}
