/*
 * SearchView that pairs the text query with filter chips. Focusing the inner text field opens a
 * drop-down popup holding a horizontally scrolling ChipsLayout seeded from the chips array. Losing
 * focus reads the selected chips back, closes the popup and posts hintUpdater, which rewrites the
 * field as a highlighted label for the chosen filters followed by the saved query. Submissions,
 * from the IME or from the SearchView callback, reach QueryListener with the text and the current
 * chips. reset and onClose dismiss the popup and clear the chips, and restoreState rebuilds the
 * query and chips without opening the popup.
 */
package ru.dornezo.zarchiver.ui.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import ru.dornezo.zarchiver.ui.layout.ChipsLayout;
import ru.dornezo.zarchiver.ui.layout.ChipsLayout.ChipInfo;

import app.device.DeviceFlags;
import ui.span.RoundedTagSpan;
import app.icons.ThemeUtils;
import app.util2.DeviceUtils;
import app.util2.TextHelper;

import xx.helldevs.hellarchiver.R;

public class ExSearchView extends android.widget.SearchView implements View.OnFocusChangeListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Each entry's name is the token stored in chips and compared in hintUpdater and submitQuery.
     * Only entries with a non-zero textRes add to the label that hintUpdater builds.
     */
    public static final ChipInfo[] FILTER_CHIPS = new ChipInfo[] {
            new ChipInfo("[SF]", R.drawable.ic_subfolder, R.drawable.ic_subfolder_off, 0, -769226),//Subfolders
            new ChipInfo("[APK]", R.drawable.ic_app, 0, R.string.SC_APK, -31433),//Android application packages
            new ChipInfo("[ARC]", R.drawable.ic_archive, 0, R.string.SC_ARCHIVE, -684283),//Archives
            new ChipInfo("[MP3]", R.drawable.ic_music, 0, R.string.SC_AUDIO, -2817799),//Audio file
            new ChipInfo("[DOC]", R.drawable.ic_document_file, 0, R.string.SC_DOCUMENT, -14059009),//Document
            new ChipInfo("[IMG]", R.drawable.ic_picture, 0, R.string.SC_IMAGE, -13130933),//Image
            new ChipInfo("[VID]", R.drawable.ic_video, 0, R.string.SC_VIDEO, -10149889),//Video
    };

    public QueryListener queryListener;
    public PopupWindow popup;
    /**
     * chipsView and popup are created together in onFocusChange and cleared together in reset,
     * onClose and on focus loss. getChips reads the live selection from chipsView while it exists.
     */
    public ChipsLayout chipsView;
    public EditText searchEditText;
    /**
     * Last saved chip selection. It is null after reset or close and is copied from chipsView when
     * the popup closes on focus loss.
     */
    public String[] chips;
    /**
     * Plain query text kept apart from the filter label, so the field can be restored to it when
     * focus returns.
     */
    public String query;
    public OnCloseListener closeListener;
    public final Runnable hintUpdater;

    public ExSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs from restoreState, or 20 ms after focus loss through the view's handler.
        hintUpdater = new Runnable() {
            @Override
            public final void run() {
                if (searchEditText == null)
                    return;
                if (chips == null)
                    searchEditText.setText(query);
                else {
                    String filtersText = null;
                    int filterCount = 0;
                    // Walks FILTER_CHIPS in order and counts the selected entries that have a
                    // label. One match gives its string, and more give "... N". For example, chips
                    // naming two labelled entries end with a count of 2 and the label "... 2". No
                    // labelled match shows the plain query.
                    for (ChipInfo chip : FILTER_CHIPS) {
                        boolean b = false;
                        if (chips != null) {
                            for (String ch : chips) {
                                if (TextHelper.equalsNullSafe(ch, chip.name)) {
                                    b = true;
                                    break;
                                }
                            }
                        }
                        if (b && chip.textRes != 0) {
                            filterCount++;
                            if (filterCount > 1)
                                filtersText = "... " + filterCount;
                            else
                                filtersText = getResources().getString(chip.textRes);
                        }
                    }
                    if (filtersText == null)
                        searchEditText.setText(query);
                    else {
                        RoundedTagSpan tagSpan = new RoundedTagSpan(ThemeUtils.getColorAttr(getContext(), R.attr.colorPrimaryDark));
                        SpannableStringBuilder ssb = new SpannableStringBuilder();
                        // The span covers only the label, so the query after the space keeps plain
                        // styling.
                        ssb.append(filtersText).append(' ').append(query).setSpan(tagSpan, 0, filtersText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        searchEditText.setText(ssb);
                    }
                }
            }
        };

        searchEditText = findEditText(this);
        if (searchEditText != null) {
            searchEditText.setOnFocusChangeListener(this);
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The IME action is always consumed. Focus is dropped only when submitQuery
                    // accepts, and that leads into the focus-loss branch that closes the popup.
                    if (submitQuery(ExSearchView.this))
                        clearFocus();
                    return true;
                }
            });
            // Replaces any IME options from the layout with only the no-extract-UI flag.
            searchEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }
        // On API 21 and later, for devices matched by DeviceUtils under a theme that is not light,
        // the text and the first icon found are forced to white.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && DeviceUtils.isSamsungDevice() && !ThemeUtils.getBooleanAttr(getContext(), R.attr.isLightTheme)) {
            if (searchEditText != null)
                searchEditText.setTextColor(0xffffffff);
            ImageView v = findImageView(this);
            if (v != null)
                v.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
        }

        setOnQueryTextListener(this);
    }

    public static boolean submitQuery(ExSearchView searchView) {
        CharSequence query = searchView.searchEditText.getText();
        String[] chips = searchView.getChips();
        // Accepts when the trimmed text is non-empty, or when any chip other than "[SF]" alone is
        // chosen. For example, blank text with {"[SF]"} is rejected, while blank text with
        // {"[SF]","[DOC]"} is accepted.
        if ((query != null && TextUtils.getTrimmedLength(query) > 0) || (chips != null && (chips.length > 1 || (chips.length == 1 && !"[SF]".equals(chips[0]))))) {
            if (searchView.queryListener != null)
                searchView.queryListener.onSubmit(query == null ? "" : query.toString(), chips);
            return true;
        }
        return false;
    }

    /**
     * The search goes depth-first through LinearLayout nesting only. The first LinearLayout child
     * it meets is searched and its result returned, even null, so siblings after it are not
     * checked.
     */
    public static EditText findEditText(LinearLayout rootLayout) {
        int chCount = rootLayout.getChildCount();
        for (int i = 0; i < chCount; i++) {
            View childView = rootLayout.getChildAt(i);
            if (childView instanceof EditText)
                return (EditText) childView;
            if (childView instanceof LinearLayout)
                return findEditText((LinearLayout) childView);
        }
        return null;
    }

    /**
     * Same walk as findEditText, returning the first ImageView instead.
     */
    public static ImageView findImageView(LinearLayout rootLayout) {
        int chCount = rootLayout.getChildCount();
        for (int i = 0; i < chCount; i++) {
            View childView = rootLayout.getChildAt(i);
            if (childView instanceof ImageView)
                return (ImageView) childView;
            if (childView instanceof LinearLayout)
                return findImageView((LinearLayout) childView);
        }
        return null;
    }

    /**
     * Shares the view's lock with the popup code. While the popup is open, the live chip selection
     * replaces the stored one.
     */
    private synchronized String[] getChips() {
        if (chipsView != null)
            chips = chipsView.getChips();
        return chips;
    }

    public final void reset() {
        // The close listener is detached so the iconify calls below do not reach onClose. It is
        // reattached at the end.
        super.setOnCloseListener(null);
        synchronized (this) {
            if (popup != null) {
                popup.dismiss();
                popup = null;
                chipsView = null;
            }
        }
        chips = null;
        if (searchEditText != null) {
            query = "";
            searchEditText.setText("");
            setIconified(true);
        } else
            for (int i = 0; !isIconified() && i < 5; i++)
                setIconified(true);
        super.setOnCloseListener(this);
    }

    public final void restoreState(String query, String[] chips) {
        if (searchEditText == null) {
            searchEditText = findEditText(this);
        }
        if (searchEditText != null) {
            // The field is hidden, disabled and unhooked from focus events while the view expands
            // and focus is cleared, so no popup opens and the restored query is not overwritten.
            searchEditText.setVisibility(INVISIBLE);
            searchEditText.setEnabled(false);
            searchEditText.setOnFocusChangeListener(null);
        }
        this.chips = chips;
        this.query = query;
        setIconified(false);
        clearFocus();
        if (searchEditText != null) {
            hintUpdater.run();
            searchEditText.setVisibility(VISIBLE);
            searchEditText.setEnabled(true);
            searchEditText.setOnFocusChangeListener(this);
        } else {
            // With no field there is no label to build, so only the plain query is set, without
            // submitting.
            setQuery(query, false);
        }
    }

    @Override
    public final boolean onClose() {
        synchronized (this) {
            if (popup != null) {
                popup.dismiss();
                popup = null;
                chipsView = null;
            }
        }
        chips = null;
        return closeListener != null && closeListener.onClose();
    }

    @Override
    public final void onFocusChange(View view, boolean focused) {
        // All popup and chip changes run under the view's lock, matching getChips.
        Handler handler = getHandler();
        synchronized (this) {
            if (focused) {
                if (handler != null)
                    handler.removeCallbacks(hintUpdater);
                if (popup == null) {
                    View contentView;
                    chipsView = new ChipsLayout(getContext());
                    chipsView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    chipsView.setChips(FILTER_CHIPS, chips);
                    HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
                    scrollView.setHorizontalScrollBarEnabled(false);
                    scrollView.addView(chipsView);
                    // Before API 21, or when DeviceFlags matches the given mask, the popup is the
                    // bare scroll view on a flat color. Otherwise it uses the background of the
                    // action bar style, elevation 25, and a frame whose minimum height is the chip
                    // row height plus 50 pixels.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || DeviceFlags.hasFlag(1536)) {
                        int c = DeviceFlags.hasFlag(768)
                                ? getContext().getResources().getColor(R.color.background_holo_dark)
                                : ThemeUtils.getColorAttr(getContext(), android.R.attr.colorBackground);
                        scrollView.setBackgroundDrawable(new ColorDrawable(c));
                        contentView = scrollView;
                    } else {
                        Drawable background;
                        Context ctx = getContext();
                        try {
                            // Resolves the theme's action bar style, then reads that style's
                            // background. Any failure leaves no background.
                            TypedArray tArr = ctx.obtainStyledAttributes(new int[]{android.R.attr.actionBarStyle});
                            int resId = tArr.getResourceId(0, 0);
                            tArr.recycle();
                            tArr = ctx.obtainStyledAttributes(resId, new int[]{android.R.attr.background});
                            background = tArr.getDrawable(0);
                            tArr.recycle();
                        } catch (Exception e) {
                            background = null;
                        }
                        scrollView.setBackground(background);
                        FrameLayout frameLayout = new FrameLayout(getContext());
                        frameLayout.addView(scrollView);
                        frameLayout.setMinimumHeight((int) getResources().getDimension(R.dimen.chips_item_height) + 50);
                        scrollView.setElevation(25);
                        contentView = frameLayout;
                    }
                    popup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    popup.setBackgroundDrawable(null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        popup.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
                    // Showing can throw BadTokenException when the window has no valid token. The
                    // popup object is kept anyway, so later focus changes treat it as open.
                    try {
                        popup.showAsDropDown(this, 0, 0);
                    } catch (WindowManager.BadTokenException e) {
                    }
                }
                // A non-empty field, which may hold the label, is replaced by the saved plain
                // query. An empty field is left empty.
                if (!TextHelper.isNullOrEmpty(searchEditText.getText().toString()))
                    searchEditText.setText(query);
            } else {
                if (popup != null) {
                    // The chip selection is saved before the popup goes, so hintUpdater and later
                    // submits see it.
                    chips = chipsView.getChips();
                    popup.dismiss();
                    popup = null;
                    chipsView = null;
                }
                // The field still holds plain text here, because the label is applied only when
                // hintUpdater runs 20 ms later.
                CharSequence query = getQuery();
                this.query = query == null ? "" : query.toString();
                if (handler != null)
                    handler.postDelayed(hintUpdater, 20);
            }
        }
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        // Returning false without a listener leaves the submit to SearchView's default handling.
        if (queryListener == null)
            return false;
        queryListener.onSubmit(query, getChips());
        return true;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public void setOnCloseListener(OnCloseListener listener) {
        // The given listener is stored for onClose to forward to, but it also replaces this view
        // as SearchView's close listener. SearchView then calls it directly, bypassing onClose,
        // until reset installs this view again.
        closeListener = listener;
        super.setOnCloseListener(listener);
    }

    public void setOnQueryListener(QueryListener queryListener) {
        this.queryListener = queryListener;
    }

    public interface QueryListener {
        void onSubmit(String query, String[] chips);
    }
}
