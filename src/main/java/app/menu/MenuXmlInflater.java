/*
 * Inflates menu XML resources into a Menu by walking the pull parser by hand. inflate opens the
 * resource parser, and parseMenu requires the first tag to be menu, then consumes events until
 * that menu's end tag. An item's attributes are read on its start tag, and the item is added on
 * its end tag. A nested menu turns the item read so far into a submenu and recurses with the same
 * parser, so the outer loop resumes after the inner end tag. The parser is closed even when
 * parsing throws.
 */
package app.menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.icons.ThemeUtils;

public final class MenuXmlInflater extends MenuInflater {
	public final Context context;
	public MenuXmlInflater(Context context) {
		super(context);
		this.context = context;
	}

	@SuppressWarnings({ "deprecation", "SameParameterValue" })
	public final void parseMenu(XmlResourceParser parser, AttributeSet attrs, Menu menu)
		throws IOException, XmlPullParserException
	{
		int eventType = parser.getEventType();

		// Advances to the first start tag. Any tag other than menu there throws; on menu, the
		// parser moves one event past it before the main loop begins.
		do {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();

				if (name.equals("menu"))
					eventType = parser.next();
				else
					throw new RuntimeException("Expecting menu, got " + name);
				break;
			}

			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
		boolean reachedEndOfMenu = false;
		String skippingTag = null;
		int skipDepth = 0;

		int groupId = 0;

		int iconId = 0;
		Drawable icon = null;
		int itemId = 0;
		CharSequence itemTitle = null;
		CharSequence itemTitleCondensed = null;
		boolean itemChecked = false;
		boolean itemVisible = false;
		boolean itemEnabled = false;
		boolean itemCheckable = false;
		int itemShowAsAction = 0;
		boolean itemAdded = false;

		while (!reachedEndOfMenu) {
			switch (eventType) {
				case XmlPullParser.END_DOCUMENT:
					throw new RuntimeException("Unexpected end of document");
				case XmlPullParser.START_TAG:
					// Inside an unknown tag, every start tag is ignored; skipDepth is only ever 0
					// or 1.
					if (skipDepth != 0)
						break;
					String name = parser.getName();
					//noinspection DuplicatedCode
					if (name.equals("menu")) {
						// A nested menu reuses the enclosing item's attributes, so that item
						// becomes the submenu's header instead of a plain entry; setting itemAdded
						// stops the item's end tag from adding it a second time.
						SubMenu subMenu = menu.addSubMenu(groupId, itemId, Menu.NONE, itemTitle);
						MenuItem item = subMenu.getItem();

						item.setChecked(itemChecked).
								setVisible(itemVisible).
								setEnabled(itemEnabled).
								setCheckable(itemCheckable).
								setTitleCondensed(itemTitleCondensed).
								setIcon(icon);

						// A value of -1 from getInt(8, -1) means the attribute was absent, so the
						// item keeps its default show-as-action.
						if (itemShowAsAction >= 0)
							item.setShowAsAction(itemShowAsAction);
						parseMenu(parser, attrs, subMenu);
						itemAdded = true;
					} else if (name.equals("group")) {
						TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.id});
						// Items read before the group's end tag get this id; the end tag resets it
						// to 0.
						groupId = a.getResourceId(0, Menu.NONE);
						a.recycle();
					} else if (name.equals("item")) {
						TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
							android.R.attr.icon,
							android.R.attr.enabled,
							android.R.attr.id,
							android.R.attr.checked,
							android.R.attr.visible,
							android.R.attr.title,
							android.R.attr.titleCondensed,
							android.R.attr.checkable,
							android.R.attr.showAsAction,
						});

						iconId = a.getResourceId(0, 0);
						// Cleared for every item so that an item without an icon does not inherit
						// the previous item's icon.
						icon = null;
						if (iconId != 0)
							icon = ThemeUtils.loadContextDrawable(context, iconId);

						itemId = a.getResourceId(2, 0);
						itemTitle = a.getText(5);
						itemTitleCondensed = a.getText(6);
						itemCheckable = a.hasValue(7) && a.getBoolean(7, false);
						itemChecked = a.getBoolean(3, false);
						// Visible and enabled default to true, and checked to false, when the
						// attribute is missing.
						itemVisible = a.getBoolean(4, true);
						itemEnabled = a.getBoolean(1, true);
						itemShowAsAction = a.getInt(8, -1);

						a.recycle();
						// Reset so that this item is added at its end tag, unless a nested menu
						// claims it first.
						itemAdded = false;
					} else {
						skippingTag = name;
						skipDepth = 1;
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					//noinspection DuplicatedCode
					if (skipDepth != 0 && name.equals(skippingTag)) {
						skipDepth = 0;
						skippingTag = null;
					} else if (name.equals("menu")) {
						// Ends only this level: a recursive call returns here, and the caller then
						// steps past this end tag with its own next().
						reachedEndOfMenu = true;
					} else if (name.equals("group")) {
						groupId = 0;
					} else if (name.equals("item")) {
						if (!itemAdded) {
							MenuItem item = menu.add(groupId, itemId, Menu.NONE, itemTitle).
									setChecked(itemChecked).
									setVisible(itemVisible).
									setEnabled(itemEnabled).
									setCheckable(itemCheckable).
									setTitleCondensed(itemTitleCondensed).
									setIcon(icon);
							if (itemShowAsAction >= 0)
								item.setShowAsAction(itemShowAsAction);
							itemAdded = true;
						}
					}
					break;
			}

			eventType = parser.next();
		}
	}

	@Override
	public final void inflate(int menuRes, Menu menu) {
		XmlResourceParser parser = null;
		try {
			// getLayout supplies the compiled XML parser for the menu resource, and its attributes
			// feed obtainStyledAttributes.
			parser = context.getResources().getLayout(menuRes);
			AttributeSet attrs = Xml.asAttributeSet(parser);
			parseMenu(parser, attrs, menu);
		} catch (XmlPullParserException e) {
			throw new InflateException("Error inflating menu XML", e);
		} catch (IOException e) {
			throw new InflateException("Error inflating menu XML", e);
		} finally {
			// Closing in finally releases the parser whether parsing succeeded or threw.
			if (parser != null)
				parser.close();
		}
	}
}
