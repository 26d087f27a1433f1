/*
 * Deletes or renames a document through DocumentsContract on a background task. It then returns a
 * result that identifies what to show next. Any exception turns the result into null.
 */
package ru.dornezo.zarchiver;

import android.content.ContentResolver;
import android.provider.DocumentsContract;

import app.browse.ArchivePath;
import app.task.BitFlags;
import app.task.ConstantLimitSource;
import core.PathResult;

import task.BackgroundTask;
import task.LifecycleHelper;

public final class DocumentRenameTask extends BackgroundTask {
    @Override
    public final LifecycleHelper.TaskResult doInBackground() {
        ContentResolver contentResolver = this.resolver;
        int operation = this.op;
        ArchiveTask.RenameEntry renameEntry = this.entry;
        try {
            // Op 109 deletes entry.documentId; every other op renames it to entry.name.
            if (operation == 109) {
                DocumentsContract.deleteDocument(contentResolver, renameEntry.documentId);
            } else {
                DocumentsContract.renameDocument(contentResolver, renameEntry.documentId, renameEntry.name);
            }
            // Ops 109 and 110 return newParentId wrapped in a ConstantLimitSource. Otherwise the
            // result is a PathResult for an ArchivePath built from "file" and entry.path joined
            // with the new name.
            if (operation == 109 || operation == 110) return new ConstantLimitSource(this.newParentId);
            return new PathResult(new ArchivePath("file", BitFlags.joinPath(renameEntry.path, renameEntry.name)));
        }
        catch (Exception exception) {
            return null;
        }
    }

    @Override
    public final int getTaskId() {
        // A fixed id of 112 for this task.
        return 112;
    }

    public DocumentRenameTask(ContentResolver contentResolver, ArchiveTask.RenameEntry renameEntry, int op, int newParentId) {
        this.resolver = contentResolver;
        this.entry = renameEntry;
        this.op = op;
        this.newParentId = newParentId;
    }

    public final ContentResolver resolver;
    public final ArchiveTask.RenameEntry entry;
    public final int op;
    public final int newParentId;
}
