/*
 * Opens the file named by the intent's Uri, reads all of its bytes, detects the charset, strips
 * and keeps the byte order mark, turns CR LF into LF and shows the text; save reverses each of
 * these steps. The view's modified flag drives the title star, whether the save item is enabled
 * and the prompt on leaving. Unsaved text survives a configuration change:
 * onRetainNonConfigurationInstance hands it over, and load puts it back marked as modified.
 */
package ru.dornezo.zarchiver;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import app.icons.ThemeUtils;
import app.task.EditorRefreshRunnable;
import charset.CharsetDetector;
import ru.dornezo.zarchiver.ui.editor.EditableView;
import syntax.KeywordTokenScheme;
import syntax.TokenScheme;

import xx.helldevs.hellarchiver.R;

/**
 * The text editor: opens the file of the intent's data (a file path or content Uri), detects its
 * encoding, shows and edits it in an {@link EditableView} and saves it back in the same encoding,
 * byte order mark and line breaks. Leaving with unsaved changes asks first.
 */
public class ZTextEditor extends Activity {
    /** Read by EditorRefreshRunnable; holds nothing. */
    public static int[] reflectMethods;

    /**
     * Item id shared by onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected.
     */
    private static final int MENU_SAVE = 1;

    public EditableView editView;
    public Uri uri;
    public String name;
    public String charsetName = "UTF-8";
    /** The byte order mark the file started with (written back on save). */
    public byte[] bom = new byte[0];
    /** The file used CR LF line breaks; the text holds LF only. */
    public boolean crlf;
    /**
     * The modified state the title last showed, so refresh(false) can skip work when nothing
     * changed.
     */
    private boolean shownModified;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the views are built with
        // it.
        ThemeUtils.applyActivityTheme(this, false);
        super.onCreate(savedInstanceState);
        // The view must exist before load, which sets its token scheme, text and modified flag.
        editView = new EditableView(this);
        setContentView(editView);
        final ActionBar bar = getActionBar();
        if (bar != null) bar.setDisplayHomeAsUpEnabled(true);

        uri = getIntent().getData();
        // A missing Uri or an unreadable file shows an error and closes the activity, and the
        // return skips the rest of setup.
        if (uri == null || !load()) {
            ZApp.showMessage(R.string.EDT_ERR_OPEN);
            finish();
            return;
        }
        // The listener is attached only after load has filled the view, and refresh(true) then
        // draws the title, subtitle and menu once.
        editView.onTextChanged = new EditorRefreshRunnable(this);
        editView.requestFocus();
        refresh(true);
    }

    private InputStream openInput() throws IOException {
        // A Uri with no scheme (a bare path) or with the file scheme is opened as a path; any
        // other scheme goes through the ContentResolver.
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) return new FileInputStream(uri.getPath());
        return getContentResolver().openInputStream(uri);
    }

    private OutputStream openOutput() throws IOException {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) return new FileOutputStream(uri.getPath());
        // Mode "wt" truncates, so a shorter text leaves none of the old bytes at the end.
        return getContentResolver().openOutputStream(uri, "wt");
    }

    /** Reads and decodes the file; false when it can't be read. */
    public boolean load() {
        final byte[] data;
        try (InputStream in = openInput()) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[65536];
            // Reads in 64 KiB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            data = out.toByteArray();
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, for example a SecurityException from the
            // resolver; returning false makes onCreate close the editor.
            ZApp.log("ZTextEditor: " + e);
            return false;
        }
        charsetName = CharsetDetector.detect(data, data.length);
        // The mark's bytes are skipped when decoding and kept for save: a 3-byte mark on a
        // 100-byte file leaves 97 bytes to decode.
        final int bomLength = CharsetDetector.bomLength(data, data.length);
        bom = java.util.Arrays.copyOf(data, bomLength);
        String text = new String(data, bomLength, data.length - bomLength, Charset.forName(charsetName));
        // One CR LF anywhere marks the whole file, so save writes every line break as CR LF.
        crlf = text.contains("\r\n");
        if (crlf) text = text.replace("\r\n", "\n");

        name = uri.getLastPathSegment();
        // The extension is taken after the last dot, so "a.tar.gz" gives "gz"; with no dot only
        // the MIME type chooses the language.
        final int dot = name != null ? name.lastIndexOf('.') : -1;
        final int language = TokenScheme.getLanguageFor(dot >= 0 ? name.substring(dot + 1) : null, getIntent().getType());
        try {
            editView.setTokenScheme(new KeywordTokenScheme(language));
        } catch (IllegalArgumentException e) {
            // no highlighting for this kind of text
        }
        // Text kept from before a configuration change replaces the file content and counts as
        // modified.
        final Object kept = getLastNonConfigurationInstance();
        editView.setText(kept != null ? (CharSequence) kept : text);
        editView.modified = kept != null;
        return true;
    }

    /** Writes the text back in the encoding, byte order mark and line breaks it was read with. */
    public boolean save() {
        String text = editView.getEditable().toString();
        // Every LF gains a CR, so a file that mixed both endings is written back all CR LF.
        if (crlf) text = text.replace("\n", "\r\n");
        try (OutputStream out = openOutput()) {
            // The mark goes first; an empty array writes nothing.
            out.write(bom);
            out.write(text.getBytes(Charset.forName(charsetName)));
        } catch (IOException | RuntimeException e) {
            ZApp.log("ZTextEditor: " + e);
            ZApp.showMessage(R.string.EDT_ERR_SAVE);
            return false;
        }
        // Reached only after the stream has closed without error, because try-with-resources
        // closes it and a failure on close is caught above.
        editView.modified = false;
        ZApp.showMessage(R.string.EDT_SAVED);
        refresh(true);
        return true;
    }

    /** Shows the file name (with a star while modified) and the save item's state. */
    public void refresh(boolean force) {
        final boolean modified = editView.modified;
        // Unforced calls stop here when the shown state already matches; load and save force a
        // redraw to set the subtitle and menu.
        if (!force && modified == shownModified) return;
        shownModified = modified;
        setTitle(modified ? "*" + name : name);
        final ActionBar bar = getActionBar();
        if (bar != null) bar.setSubtitle(charsetName);
        // Makes onPrepareOptionsMenu run again, which updates the save item.
        invalidateOptionsMenu();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Only modified text is kept; null makes load read the file again.
        return editView != null && editView.modified ? editView.getEditable().toString() : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_SAVE, 0, R.string.EDT_SAVE).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem save = menu.findItem(MENU_SAVE);
        if (save != null) save.setEnabled(editView != null && editView.modified);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SAVE) {
            save();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed so it gets the same unsaved-changes prompt.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (editView == null || !editView.modified) {
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(name)
                .setMessage(R.string.EDT_ASK_SAVE)
                .setPositiveButton(R.string.EDT_SAVE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The editor closes only when the save succeeds; after a failure it stays
                        // open with save's error message.
                        if (save()) finish();
                    }
                })
                .setNegativeButton(R.string.EDT_DISCARD, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Discard closes without writing, and the changes are lost.
                        finish();
                    }
                })
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }
}
