/*
 * One query an implementer answers to report whether it was cancelled.
 */
package app.util2;

public interface Cancellable {
    boolean isCancelled();
}
