// Stand-in for androidx.drawerlayout.widget.DrawerLayout (AAR not usable from Maven): a FrameLayout whose
// children with a horizontal layout_gravity (left/right/start/end) are drawers, hidden until opened.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        closeDrawers();
    }

    /** The absolute horizontal side (Gravity.LEFT or Gravity.RIGHT) of a gravity, 0 if it names none. */
    private int side(int gravity) {
        int absolute = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return (absolute == Gravity.LEFT || absolute == Gravity.RIGHT) ? absolute : 0;
    }

    private int drawerSide(View child) {
        return side(((FrameLayout.LayoutParams) child.getLayoutParams()).gravity);
    }

    private View findDrawer(int gravity) {
        int side = side(gravity);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (side != 0 && drawerSide(child) == side) {
                return child;
            }
        }
        return null;
    }

    /**
     * Here and in closeDrawer, a gravity with no matching drawer is ignored in this stub, unlike
     * androidx DrawerLayout, which throws IllegalArgumentException.
     */
    public void openDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer != null) {
            drawer.setVisibility(View.VISIBLE);
        }
    }

    public void closeDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer != null) {
            drawer.setVisibility(View.GONE);
        }
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && drawer.getVisibility() == View.VISIBLE;
    }

    public void closeDrawers() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (drawerSide(child) != 0) {
                child.setVisibility(View.GONE);
            }
        }
    }
}
