/*
 * A view that always measures 0 by 0, draws nothing and ignores setVisibility calls, so it takes
 * no space on screen.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public final class EmptyView extends View {

    public EmptyView(Context context) {
        super(context);
    }

    @Override
    public final void onMeasure(int w, int h) {
        setMeasuredDimension(0, 0);
    }

    @Override
    public final void draw(Canvas canvas) {
    }

    @Override
    public void setVisibility(int visibility) {
    }
}
