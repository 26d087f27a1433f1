/*
 * Serializable type built from a zoom, point and page; it declares no fields.
 */
package app.input;

import android.graphics.PointF;

import java.io.Serializable;

public final class ZoomAnchor implements Serializable {
	public ZoomAnchor(float zoom, PointF pos, int page) {
		float x = pos.x;
	}
}
