package app.errors;

/**
 * Thrown when binary XML or resources.arsc data breaks the chunk layout.
 */
public class ChunkFormatException extends RuntimeException {
    public ChunkFormatException(String message) {
        super(message);
    }
}
