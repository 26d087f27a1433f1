package app.attr;

/**
 * Attribute values of one XML element, read by index as with a TypedArray.
 */
public interface AttributeSource
{
	void recycle();

	float getFloat(float defaultValue, int index);

	float getDimension(float defaultValue, int index);

	int getInt(int index, int defaultValue);

	int getColor(int index, int defaultValue);

	String getString(int index);
}
