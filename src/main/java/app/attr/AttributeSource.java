package app.attr;

/**
 * Attribute values of one XML element, read by index as with a TypedArray.
 */
public interface AttributeSource
{
	void recycle2();

	float getFloat2(float defaultValue, int index);

	float getDimension2(float defaultValue, int index);

	int getInt2(int index, int defaultValue);

	int getColor2(int index, int defaultValue);

	String getString(int index);
}
