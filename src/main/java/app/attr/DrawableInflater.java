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

/**
 * Draws a drawable XML without the platform's inflater: a <vector> (groups and filled or stroked
 * paths) or a <shape> (rectangle or oval, solid colour, corner radius, stroke). Other roots give
 * null.
 */
public final class DrawableInflater extends Drawable
{
	public static int mode;

	private static final int[] VECTOR = sorted(android.R.attr.width, android.R.attr.height, android.R.attr.viewportWidth, android.R.attr.viewportHeight);
	private static final int[] GROUP = sorted(android.R.attr.rotation, android.R.attr.pivotX, android.R.attr.pivotY, android.R.attr.scaleX, android.R.attr.scaleY, android.R.attr.translateX, android.R.attr.translateY);
	private static final int[] PATH = sorted(android.R.attr.pathData, android.R.attr.fillColor, android.R.attr.strokeColor, android.R.attr.strokeWidth, android.R.attr.fillAlpha, android.R.attr.strokeAlpha, android.R.attr.fillType);
	private static final int[] SHAPE = sorted(android.R.attr.shape);
	private static final int[] SHAPE_ITEM = sorted(android.R.attr.color, android.R.attr.radius, android.R.attr.width, android.R.attr.height);

	// A vector's paths in viewport units with one paint each; a shape keeps its kind and paints.
	private final ArrayList<Path> paths = new ArrayList<>();
	private final ArrayList<Paint> paints = new ArrayList<>();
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
		if(res == null)
			res = new ThemedResources(null, null);
		DrawableInflater d = new DrawableInflater();
		String root = parser.getName();
		AttributeSource a;
		if("vector".equals(root))
		{
			a = res.obtainAttributes(attrs, VECTOR);
			d.width = (int) a.getDimension2(-1, at(VECTOR, android.R.attr.width));
			d.height = (int) a.getDimension2(-1, at(VECTOR, android.R.attr.height));
			d.viewportWidth = a.getFloat2(d.width, at(VECTOR, android.R.attr.viewportWidth));
			d.viewportHeight = a.getFloat2(d.height, at(VECTOR, android.R.attr.viewportHeight));
			a.recycle2();
		}
		else if("shape".equals(root))
		{
			a = res.obtainAttributes(attrs, SHAPE);
			d.shape = a.getInt2(0, 0);
			a.recycle2();
		}
		else
			return null;

		ArrayList<Matrix> groups = new ArrayList<>();
		groups.add(new Matrix());
		int depth = parser.getDepth(), type;
		while((type = parser.next()) != XmlPullParser.END_DOCUMENT && (type != XmlPullParser.END_TAG || parser.getDepth() > depth))
		{
			String name = parser.getName();
			if(type == XmlPullParser.END_TAG && "group".equals(name))
				groups.remove(groups.size() - 1);
			if(type != XmlPullParser.START_TAG)
				continue;
			if(d.shape < 0 && "group".equals(name))
			{
				a = res.obtainAttributes(attrs, GROUP);
				float px = a.getFloat2(0, at(GROUP, android.R.attr.pivotX));
				float py = a.getFloat2(0, at(GROUP, android.R.attr.pivotY));
				Matrix m = new Matrix();
				m.postTranslate(-px, -py);
				m.postScale(a.getFloat2(1, at(GROUP, android.R.attr.scaleX)), a.getFloat2(1, at(GROUP, android.R.attr.scaleY)));
				m.postRotate(a.getFloat2(0, at(GROUP, android.R.attr.rotation)));
				m.postTranslate(a.getFloat2(0, at(GROUP, android.R.attr.translateX)) + px, a.getFloat2(0, at(GROUP, android.R.attr.translateY)) + py);
				m.postConcat(groups.get(groups.size() - 1));
				groups.add(m);
				a.recycle2();
			}
			else if(d.shape < 0 && "path".equals(name))
			{
				a = res.obtainAttributes(attrs, PATH);
				Path path = parsePath(a.getString(at(PATH, android.R.attr.pathData)));
				path.transform(groups.get(groups.size() - 1));
				path.setFillType(a.getInt2(at(PATH, android.R.attr.fillType), 0) == 1 ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
				d.addPaint(path, Paint.Style.FILL, a.getColor2(at(PATH, android.R.attr.fillColor), 0), a.getFloat2(1, at(PATH, android.R.attr.fillAlpha)), 0);
				d.addPaint(path, Paint.Style.STROKE, a.getColor2(at(PATH, android.R.attr.strokeColor), 0), a.getFloat2(1, at(PATH, android.R.attr.strokeAlpha)), a.getFloat2(0, at(PATH, android.R.attr.strokeWidth)));
				a.recycle2();
			}
			else if(d.shape >= 0)
			{
				a = res.obtainAttributes(attrs, SHAPE_ITEM);
				int color = a.getColor2(at(SHAPE_ITEM, android.R.attr.color), 0);
				if("solid".equals(name))
					d.addPaint(null, Paint.Style.FILL, color, 1, 0);
				else if("stroke".equals(name))
					d.addPaint(null, Paint.Style.STROKE, color, 1, a.getDimension2(0, at(SHAPE_ITEM, android.R.attr.width)));
				else if("corners".equals(name))
					d.radius = a.getDimension2(0, at(SHAPE_ITEM, android.R.attr.radius));
				else if("size".equals(name))
				{
					d.width = (int) a.getDimension2(-1, at(SHAPE_ITEM, android.R.attr.width));
					d.height = (int) a.getDimension2(-1, at(SHAPE_ITEM, android.R.attr.height));
				}
				a.recycle2();
			}
		}
		return d;
	}

	private void addPaint(Path path, Paint.Style style, int color, float alpha, float strokeWidth)
	{
		if(color == 0 || (style == Paint.Style.STROKE && strokeWidth <= 0))
			return;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(style);
		paint.setColor(color);
		paint.setAlpha((int) (Color.alpha(color) * alpha));
		paint.setStrokeWidth(strokeWidth);
		paths.add(path);
		paints.add(paint);
	}

	@Override
	public void draw(Canvas canvas)
	{
		RectF bounds = new RectF(getBounds());
		canvas.save();
		if(shape < 0)
		{
			canvas.translate(bounds.left, bounds.top);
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
		for(Paint paint : paints)
			paint.setAlpha(alpha);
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
	 * Builds a Path from SVG path data (M L H V C S Q T A Z, absolute and relative).
	 */
	static Path parsePath(String data)
	{
		Path path = new Path();
		if(data == null)
			return path;
		ArrayList<Float> args = new ArrayList<>();
		float[] state = new float[6]; // current x, y; subpath start x, y; last control x, y
		char command = 0, previous = 0;
		int i = 0, length = data.length();
		while(i < length)
		{
			char c = data.charAt(i);
			boolean arcFlag = (command == 'a' || command == 'A') && (args.size() % 7 == 3 || args.size() % 7 == 4);
			if(arcFlag && (c == '0' || c == '1'))
			{
				args.add((float) (c - '0'));
				i++;
			}
			else if(Character.isDigit(c) || c == '-' || c == '+' || c == '.')
			{
				int j = i + 1;
				boolean dot = c == '.', exponent = false;
				for(;j < length;j++)
				{
					char n = data.charAt(j);
					if(n == '.' && !dot && !exponent)
						dot = true;
					else if((n == 'e' || n == 'E') && !exponent)
						exponent = true;
					else if(!Character.isDigit(n) && !((n == '-' || n == '+') && (data.charAt(j - 1) == 'e' || data.charAt(j - 1) == 'E')))
						break;
				}
				args.add(Float.parseFloat(data.substring(i, j)));
				i = j;
			}
			else
			{
				if(Character.isLetter(c))
				{
					if(command != 0)
						previous = applyCommands(path, command, previous, args, state);
					args.clear();
					command = c;
				}
				i++;
			}
		}
		if(command != 0)
			applyCommands(path, command, previous, args, state);
		return path;
	}

	private static char applyCommands(Path path, char command, char previous, ArrayList<Float> args, float[] s)
	{
		char lower = Character.toLowerCase(command);
		boolean relative = command == lower;
		int count = "mlhvcsqtaz".indexOf(lower) < 0 ? 0 : new int[]{2, 2, 1, 1, 6, 4, 4, 2, 7, 0}["mlhvcsqtaz".indexOf(lower)];
		if(count == 0)
		{
			if(lower == 'z')
			{
				path.close();
				s[0] = s[2];
				s[1] = s[3];
			}
			return command;
		}
		for(int k = 0;k + count <= args.size();k += count)
		{
			float[] a = new float[count];
			for(int n = 0;n < count;n++)
				a[n] = args.get(k + n);
			float x0 = s[0], y0 = s[1], dx = relative ? x0 : 0, dy = relative ? y0 : 0;
			char prevLower = Character.toLowerCase(previous);
			switch(lower)
			{
			case 'm':
				s[0] = a[0] + dx;
				s[1] = a[1] + dy;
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
				s[4] = smooth ? 2 * x0 - s[4] : x0;
				s[5] = smooth ? 2 * y0 - s[5] : y0;
				path.quadTo(s[4], s[5], s[0] = a[0] + dx, s[1] = a[1] + dy);
				break;
			}
			case 'a':
				arcTo(path, x0, y0, s[0] = a[5] + dx, s[1] = a[6] + dy, a[0], a[1], a[2], a[3] != 0, a[4] != 0);
				break;
			}
			previous = command;
		}
		return previous;
	}

	/**
	 * An elliptical arc as cubic curves, from the endpoint form of SVG (centre found as in the
	 * SVG specification, appendix F.6.5).
	 */
	private static void arcTo(Path path, float x1, float y1, float x2, float y2, float rx, float ry, float angle, boolean large, boolean sweep)
	{
		rx = Math.abs(rx);
		ry = Math.abs(ry);
		if(rx == 0 || ry == 0 || (x1 == x2 && y1 == y2))
		{
			path.lineTo(x2, y2);
			return;
		}
		double phi = Math.toRadians(angle), cos = Math.cos(phi), sin = Math.sin(phi);
		double xp = cos * (x1 - x2) / 2 + sin * (y1 - y2) / 2, yp = -sin * (x1 - x2) / 2 + cos * (y1 - y2) / 2;
		double lambda = xp * xp / (rx * rx) + yp * yp / (ry * ry);
		if(lambda > 1)
		{
			rx *= Math.sqrt(lambda);
			ry *= Math.sqrt(lambda);
		}
		double num = rx * rx * ry * ry - rx * rx * yp * yp - ry * ry * xp * xp, den = rx * rx * yp * yp + ry * ry * xp * xp;
		double coef = (large != sweep ? 1 : -1) * Math.sqrt(Math.max(0, num / den));
		double cxp = coef * rx * yp / ry, cyp = -coef * ry * xp / rx;
		double cx = cos * cxp - sin * cyp + (x1 + x2) / 2.0, cy = sin * cxp + cos * cyp + (y1 + y2) / 2.0;
		double start = Math.atan2((yp - cyp) / ry, (xp - cxp) / rx);
		double delta = Math.atan2((-yp - cyp) / ry, (-xp - cxp) / rx) - start;
		if(sweep && delta < 0)
			delta += 2 * Math.PI;
		else if(!sweep && delta > 0)
			delta -= 2 * Math.PI;
		int segments = (int) Math.ceil(Math.abs(delta) / (Math.PI / 2) - 1e-6);
		double step = delta / segments, k = 4.0 / 3.0 * Math.tan(step / 4);
		double t = start;
		for(int i = 0;i < segments;i++)
		{
			double c1 = Math.cos(t), s1 = Math.sin(t), c2 = Math.cos(t + step), s2 = Math.sin(t + step);
			double ax = cx + rx * cos * c1 - ry * sin * s1, ay = cy + rx * sin * c1 + ry * cos * s1;
			double bx = cx + rx * cos * c2 - ry * sin * s2, by = cy + rx * sin * c2 + ry * cos * s2;
			double dax = -rx * cos * s1 - ry * sin * c1, day = -rx * sin * s1 + ry * cos * c1;
			double dbx = -rx * cos * s2 - ry * sin * c2, dby = -rx * sin * s2 + ry * cos * c2;
			path.cubicTo((float) (ax + k * dax), (float) (ay + k * day), (float) (bx - k * dbx), (float) (by - k * dby), (float) bx, (float) by);
			t += step;
		}
	}
}
