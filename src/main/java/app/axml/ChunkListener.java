package app.axml;

/**
 * Receives the events of BinaryXmlParser. A start tag comes as a mode-1 ChunkReader: buffer holds
 * the tag name, namespace its prefix and payload the TypedAttributes of its attributes.
 */
public interface ChunkListener {
	void onStartNamespace();

	void onEndNamespace();

	void onStartTag(ChunkReader tag);

	void onEndTag();
}
