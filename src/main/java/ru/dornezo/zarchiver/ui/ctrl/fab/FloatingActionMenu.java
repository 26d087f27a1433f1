package ru.dornezo.zarchiver.ui.ctrl.fab;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.icons.ThemeUtils;
import app.icons.ViewAnimations;

/**
 * Floating action button with an optional menu. The round menu button is always the last child;
 * any other child (from the layout or added later) is a menu item, shown only while the menu is
 * open. Up to mode 2 the button is a single action (its click listener acts on the tag); above,
 * a click opens or closes the menu, and the toggle listener hears each change.
 */
public class FloatingActionMenu extends LinearLayout
{
    public interface FabListener
    {
        void onMenuStateChanged(boolean opened);
    }

    public int mode;
    public boolean animate = true;
    public boolean opened;
    public boolean closedOnTouchOutside;
    public FabListener toggleListener;
    public final ImageButton menuButton;

    public FloatingActionMenu(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);

        int color = ThemeUtils.getAccentColor(context);
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(color != 0 ? color : 0xFF1E88E5);

        final int size = ThemeUtils.dpToPx(56);
        menuButton = new ImageButton(context);
        menuButton.setBackground(circle);
        menuButton.setElevation(ThemeUtils.dpToPx(6));
        LayoutParams lp = new LayoutParams(size, size);
        lp.gravity = Gravity.END;
        addView(menuButton, lp);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        // Menu items always go above the menu button and start hidden while the menu is closed.
        if (menuButton != null && child != menuButton)
        {
            int last = indexOfChild(menuButton);
            if (index < 0 || index > last)
                index = last;
            if (!opened)
                child.setVisibility(GONE);
        }
        super.addView(child, index, params);
    }

    public boolean isOpened()
    {
        return opened;
    }

    public void setOpened(boolean open, boolean animated)
    {
        if (open == opened)
            return;
        opened = open;
        for (int i = 0; i < getChildCount(); i++)
        {
            View item = getChildAt(i);
            if (item == menuButton)
                continue;
            if (animated)
            {
                if (open)
                    ViewAnimations.fadeIn(item);
                else
                    ViewAnimations.fadeOut(item);
            }
            else
                item.setVisibility(open ? VISIBLE : GONE);
        }
        // The button's icon turns by 45 degrees while the menu is open (a plus becomes a cross).
        float rotation = open ? 45f : 0f;
        if (animated)
            menuButton.animate().rotation(rotation).setDuration(200);
        else
            menuButton.setRotation(rotation);
        if (toggleListener != null)
            toggleListener.onMenuStateChanged(open);
    }

    public void setMenuButtonImageResource(int resId)
    {
        menuButton.setImageResource(resId);
    }

    public void setTransparent(boolean transparent)
    {
        menuButton.setAlpha(transparent ? 0.6f : 1f);
    }

    public void setAnimated(boolean animated)
    {
        animate = animated;
    }

    public void setClosedOnTouchOutside(boolean close)
    {
        closedOnTouchOutside = close;
    }

    public void setOnMenuButtonClickListener(View.OnClickListener listener)
    {
        menuButton.setOnClickListener(listener);
    }

    public void setOnMenuToggleListener(FabListener listener)
    {
        toggleListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // A touch that reaches the menu itself missed the button and the items.
        if (opened && closedOnTouchOutside)
        {
            if (event.getActionMasked() == MotionEvent.ACTION_UP)
                setOpened(false, animate);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
