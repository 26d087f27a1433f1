/*
 * Parses a drawable XML once in inflate and then draws it itself. inflate walks the root's child
 * tags, keeping a stack of group matrices; each path's data becomes a Path already moved into
 * viewport units, stored with one Paint for its fill and one for its stroke. For a shape, paints
 * are stored with null paths and draw fills the whole bounds as an oval or rounded rectangle. draw
 * scales viewport units to the bounds, and alphas keeps each paint's base alpha so setAlpha always
 * scales from it.
 */
package app.attr;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import app.path.PathParser;

/**
 * Draws a drawable XML without the platform's inflater: a <vector> (groups and filled or stroked
 * paths) or a <shape> (rectangle or oval, solid colour, corner radius, stroke). Other roots give
 * null.
 */
public final class DrawableInflater extends Drawable
{
	public static int mode;

	/**
	 * Each id list is sorted, so at() returns the id's position in that sorted list, the index its
	 * value is read by.
	 */
	private static final int[] VECTOR = sorted(android.R.attr.width, android.R.attr.height, android.R.attr.viewportWidth, android.R.attr.viewportHeight);
	private static final int[] GROUP = sorted(android.R.attr.rotation, android.R.attr.pivotX, android.R.attr.pivotY, android.R.attr.scaleX, android.R.attr.scaleY, android.R.attr.translateX, android.R.attr.translateY);
	private static final int[] PATH = sorted(android.R.attr.pathData, android.R.attr.fillColor, android.R.attr.strokeColor, android.R.attr.strokeWidth, android.R.attr.fillAlpha, android.R.attr.strokeAlpha, android.R.attr.fillType);
	private static final int[] SHAPE = sorted(android.R.attr.shape);
	private static final int[] SHAPE_ITEM = sorted(android.R.attr.color, android.R.attr.radius, android.R.attr.width, android.R.attr.height);
	/**
	 * One number with optional leading spaces or commas, sign, fraction and exponent.
	 */
	private static final String NUMBER = "[\\s,]*[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?";
	/**
	 * An arc command with all its arguments, up to the next command letter; e and E are left out
	 * of the stop set so exponents stay inside.
	 */
	private static final Pattern ARC = Pattern.compile("[aA][^A-DF-Za-df-z]*");
	/**
	 * Groups: the three leading numbers, the large-arc flag, the sweep flag, then the end x and y.
	 */
	private static final Pattern ARC_FLAGS = Pattern.compile("((?:" + NUMBER + "){3})[\\s,]*([01])[\\s,]*([01])((?:" + NUMBER + "){2})");

	// A vector's paths in viewport units with one paint each; a shape keeps its kind and paints.
	private final ArrayList<Path> paths = new ArrayList<>();
	private final ArrayList<Paint> paints = new ArrayList<>();
	private final ArrayList<Integer> alphas = new ArrayList<>();
	/**
	 * Defaults: width or height -1 reports no intrinsic size, and shape -1 marks a vector.
	 */
	private float viewportWidth = 1, viewportHeight = 1, radius;
	private int width = -1, height = -1, shape = -1;

	private static int[] sorted(int... ids)
	{
		Arrays.sort(ids);
		return ids;
	}

	private static int at(int[] ids, int attr)
	{
		return Arrays.binarySearch(ids, attr);
	}

	public static DrawableInflater inflate(ThemedResources res, XmlPullParser parser, AttributeSet attrs) throws XmlPullParserException, IOException
	{
		// A missing resources object is replaced so the attribute reads below always have one.
		if(res == null)
			res = new ThemedResources(null, null);
		DrawableInflater d = new DrawableInflater();
		String root = parser.getName();
		AttributeSource a;
		if("vector".equals(root))
		{
			a = res.obtainAttributes(attrs, VECTOR);
			d.width = (int) a.getDimension(-1, at(VECTOR, android.R.attr.width));
			d.height = (int) a.getDimension(-1, at(VECTOR, android.R.attr.height));
			// A missing viewport falls back to the vector's width and height.
			d.viewportWidth = a.getFloat(d.width, at(VECTOR, android.R.attr.viewportWidth));
			d.viewportHeight = a.getFloat(d.height, at(VECTOR, android.R.attr.viewportHeight));
			a.recycle();
		}
		else if("shape".equals(root))
		{
			a = res.obtainAttributes(attrs, SHAPE);
			// Index 0 is the only entry of SHAPE; 0 is a rectangle, 1 an oval.
			d.shape = a.getInt(0, 0);
			a.recycle();
		}
		else
			return null;

		// Stack of group transforms, each already combined with its parents; the bottom identity
		// matrix serves paths outside any group.
		ArrayList<Matrix> groups = new ArrayList<>();
		groups.add(new Matrix());
		int depth = parser.getDepth(), type;
		// Stops at the end of the document or at the root's own end tag, found by its depth.
		while((type = parser.next()) != XmlPullParser.END_DOCUMENT && (type != XmlPullParser.END_TAG || parser.getDepth() > depth))
		{
			String name = parser.getName();
			// A closing group pops its matrix before the start-tag filter, so later siblings use
			// the parent's transform.
			if(type == XmlPullParser.END_TAG && "group".equals(name))
				groups.remove(groups.size() - 1);
			if(type != XmlPullParser.START_TAG)
				continue;
			if(d.shape < 0 && "group".equals(name))
			{
				a = res.obtainAttributes(attrs, GROUP);
				float px = a.getFloat(0, at(GROUP, android.R.attr.pivotX));
				float py = a.getFloat(0, at(GROUP, android.R.attr.pivotY));
				Matrix m = new Matrix();
				m.postTranslate(-px, -py);
				m.postScale(a.getFloat(1, at(GROUP, android.R.attr.scaleX)), a.getFloat(1, at(GROUP, android.R.attr.scaleY)));
				m.postRotate(a.getFloat(0, at(GROUP, android.R.attr.rotation)));
				// Applied in order: move the pivot to the origin, scale, rotate, move back plus
				// the translation. With pivot (12,12) and rotation 90, point (24,12) becomes
				// (12,0), then (0,12), then (12,24).
				m.postTranslate(a.getFloat(0, at(GROUP, android.R.attr.translateX)) + px, a.getFloat(0, at(GROUP, android.R.attr.translateY)) + py);
				// The parent's matrix comes last, so a nested group's own transform acts first.
				m.postConcat(groups.get(groups.size() - 1));
				groups.add(m);
				a.recycle();
			}
			else if(d.shape < 0 && "path".equals(name))
			{
				a = res.obtainAttributes(attrs, PATH);
				Path path = parsePath(a.getString(at(PATH, android.R.attr.pathData)));
				// The group transform is baked into the path here, so draw needs only the viewport
				// scale.
				path.transform(groups.get(groups.size() - 1));
				path.setFillType(a.getInt(at(PATH, android.R.attr.fillType), 0) == 1 ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
				d.addPaint(path, Paint.Style.FILL, a.getColor(at(PATH, android.R.attr.fillColor), 0), a.getFloat(1, at(PATH, android.R.attr.fillAlpha)), 0);
				// Stroke is added after fill, so it is drawn on top.
				d.addPaint(path, Paint.Style.STROKE, a.getColor(at(PATH, android.R.attr.strokeColor), 0), a.getFloat(1, at(PATH, android.R.attr.strokeAlpha)), a.getFloat(0, at(PATH, android.R.attr.strokeWidth)));
				a.recycle();
			}
			else if(d.shape >= 0)
			{
				a = res.obtainAttributes(attrs, SHAPE_ITEM);
				int color = a.getColor(at(SHAPE_ITEM, android.R.attr.color), 0);
				if("solid".equals(name))
					d.addPaint(null, Paint.Style.FILL, color, 1, 0);
				else if("stroke".equals(name))
					d.addPaint(null, Paint.Style.STROKE, color, 1, a.getDimension(0, at(SHAPE_ITEM, android.R.attr.width)));
				else if("corners".equals(name))
					d.radius = a.getDimension(0, at(SHAPE_ITEM, android.R.attr.radius));
				else if("size".equals(name))
				{
					d.width = (int) a.getDimension(-1, at(SHAPE_ITEM, android.R.attr.width));
					d.height = (int) a.getDimension(-1, at(SHAPE_ITEM, android.R.attr.height));
				}
				a.recycle();
			}
		}
		return d;
	}

	private void addPaint(Path path, Paint.Style style, int color, float alpha, float strokeWidth)
	{
		// No paint is kept for a colour of 0 or a stroke without width, so such a path draws
		// nothing.
		if(color == 0 || (style == Paint.Style.STROKE && strokeWidth <= 0))
			return;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(style);
		paint.setColor(color);
		// The colour's alpha times the XML alpha: 255 with fillAlpha 0.5 gives 127.
		paint.setAlpha((int) (Color.alpha(color) * alpha));
		paint.setStrokeWidth(strokeWidth);
		paths.add(path);
		paints.add(paint);
		alphas.add(paint.getAlpha());
	}

	@Override
	public void draw(Canvas canvas)
	{
		RectF bounds = new RectF(getBounds());
		canvas.save();
		if(shape < 0)
		{
			canvas.translate(bounds.left, bounds.top);
			// Viewport 24 drawn in 48-pixel bounds scales by 2.
			canvas.scale(bounds.width() / viewportWidth, bounds.height() / viewportHeight);
		}
		for(int i = 0;i < paths.size();i++)
		{
			Paint paint = paints.get(i);
			if(shape < 0)
				canvas.drawPath(paths.get(i), paint);
			else if(shape == 1)
				canvas.drawOval(bounds, paint);
			else
				canvas.drawRoundRect(bounds, radius, radius, paint);
		}
		canvas.restore();
	}

	@Override
	public int getIntrinsicWidth()
	{
		return width;
	}

	@Override
	public int getIntrinsicHeight()
	{
		return height;
	}

	@Override
	public void setAlpha(int alpha)
	{
		for(int i = 0;i < paints.size();i++)
			paints.get(i).setAlpha(alphas.get(i) * alpha / 255);
	}

	@Override
	public void setColorFilter(ColorFilter filter)
	{
		for(Paint paint : paints)
			paint.setColorFilter(filter);
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * Builds a Path from SVG path data (M L H V C S Q T A Z, absolute and relative) through
	 * PathParser; an arc's flags may stand without separators ("a5 5 0 0110 10"), so they are spaced
	 * first.
	 */
	static Path parsePath(String data)
	{
		Path path = new Path();
		if(data == null)
			return path;
		float[] state = new float[6]; // current x, y; subpath start x, y; last control x, y
		char previous = 0;
		// Only the two flags are spaced: "a5 5 0 0110 10" becomes "a5 5 0 0 1 10 10".
		data = ARC.matcher(data).replaceAll(m -> ARC_FLAGS.matcher(m.group()).replaceAll("$1 $2 $3 $4"));
		for(PathParser.PathDataNode node : PathParser.parsePathData(data))
			previous = applyCommands(path, node.type, previous, node.params, state);
		return path;
	}

	private static char applyCommands(Path path, char command, char previous, float[] args, float[] s)
	{
		char lower = Character.toLowerCase(command);
		boolean relative = command == lower;
		// Arguments each command takes per repetition; a command outside the table counts 0 and is
		// ignored.
		int count = "mlhvcsqtaz".indexOf(lower) < 0 ? 0 : new int[]{2, 2, 1, 1, 6, 4, 4, 2, 7, 0}["mlhvcsqtaz".indexOf(lower)];
		if(count == 0)
		{
			if(lower == 'z')
			{
				path.close();
				// Closing returns the current point to the subpath's start, the base for a
				// relative command after z.
				s[0] = s[2];
				s[1] = s[3];
			}
			return command;
		}
		// Extra argument groups repeat the command; a trailing incomplete group is dropped.
		for(int k = 0;k + count <= args.length;k += count)
		{
			float[] a = Arrays.copyOfRange(args, k, k + count);
			// Relative commands add the current point, which each repetition updates.
			float x0 = s[0], y0 = s[1], dx = relative ? x0 : 0, dy = relative ? y0 : 0;
			char prevLower = Character.toLowerCase(previous);
			switch(lower)
			{
			case 'm':
				s[0] = a[0] + dx;
				s[1] = a[1] + dy;
				// Only the first pair of a move starts a subpath; later pairs draw lines.
				if(k == 0)
				{
					path.moveTo(s[0], s[1]);
					s[2] = s[0];
					s[3] = s[1];
				}
				else
					path.lineTo(s[0], s[1]);
				break;
			case 'l':
				path.lineTo(s[0] = a[0] + dx, s[1] = a[1] + dy);
				break;
			case 'h':
				path.lineTo(s[0] = a[0] + dx, y0);
				break;
			case 'v':
				path.lineTo(x0, s[1] = a[0] + dy);
				break;
			case 'c':
				path.cubicTo(a[0] + dx, a[1] + dy, s[4] = a[2] + dx, s[5] = a[3] + dy, s[0] = a[4] + dx, s[1] = a[5] + dy);
				break;
			case 's':
			{
				boolean smooth = prevLower == 'c' || prevLower == 's';
				// After c or s the first control point mirrors the last one: current (10,10) and
				// last control (8,6) give (12,14); otherwise it is the current point.
				float cx = smooth ? 2 * x0 - s[4] : x0, cy = smooth ? 2 * y0 - s[5] : y0;
				path.cubicTo(cx, cy, s[4] = a[0] + dx, s[5] = a[1] + dy, s[0] = a[2] + dx, s[1] = a[3] + dy);
				break;
			}
			case 'q':
				path.quadTo(s[4] = a[0] + dx, s[5] = a[1] + dy, s[0] = a[2] + dx, s[1] = a[3] + dy);
				break;
			case 't':
			{
				boolean smooth = prevLower == 'q' || prevLower == 't';
				// Same mirroring for quadratics after q or t; the result is also kept as the last
				// control.
				s[4] = smooth ? 2 * x0 - s[4] : x0;
				s[5] = smooth ? 2 * y0 - s[5] : y0;
				path.quadTo(s[4], s[5], s[0] = a[0] + dx, s[1] = a[1] + dy);
				break;
			}
			case 'a':
				// Arc arguments: radius x, radius y, rotation, large-arc flag, sweep flag, end x,
				// end y.
				PathParser.PathDataNode.drawArc(path, x0, y0, s[0] = a[5] + dx, s[1] = a[6] + dy, a[0], a[1], a[2], a[3] != 0, a[4] != 0);
				break;
			}
			// Repeated groups see the command itself as previous, so a chain of s or t keeps
			// mirroring.
			previous = command;
		}
		return previous;
	}
}
