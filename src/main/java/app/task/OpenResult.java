package app.task;

import task.LifecycleHelper;

/**
 * A message for the user: a text, or a string resource when the text is null.
 */
public final class OpenResult implements LifecycleHelper.TaskResult {
    public final String message;
    public final int messageId;

    public OpenResult(String message) {
        this.message = message;
        this.messageId = 0;
    }

    public OpenResult(int messageId) {
        this.message = null;
        this.messageId = messageId;
    }

    @Override
    public final int getType() {
        return 4;
    }
}
