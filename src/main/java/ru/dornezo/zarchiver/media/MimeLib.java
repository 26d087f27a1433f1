package ru.dornezo.zarchiver.media;

import ru.dornezo.zarchiver.archiver.C2JBridge;

/**
 * File types by content, from the native engine. Without the engine cGetType throws
 * UnsatisfiedLinkError, which FileItem expects.
 */
public final class MimeLib {
	static {
		C2JBridge.load();
	}

	/** The file-type code of the content, as BitFlags.getFileType gives for names; 0 when unknown. */
	public static native int cGetType(String path);
}
