/*
 * Wraps the material BottomSheetBehavior so that one flag, set through setLocked, decides whether
 * touch and nested-scroll gestures reach the superclass. While locked, each override answers false
 * without calling super, so no gesture can start a drag. State changes made in code through the
 * inherited setState are not overridden here and still apply.
 */
package digital.layers.Portal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * A BottomSheetBehavior whose sheet the user cannot drag while it is locked; the code still moves
 * it with setState. Named in activity_portal's app:layout_behavior, so from(view) returns it.
 */
public class LockableBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
    /**
     * Starts unlocked, so the sheet drags normally until setLocked(true) is called.
     */
    private boolean locked = false;

    public LockableBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        // The && short-circuits: while locked, super never sees the event, so no gesture can begin
        // from an intercept.
        return !locked && super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        return !locked && super.onTouchEvent(parent, child, event);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child,
                                       @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        // Declining the nested scroll keeps a scrolling child inside the sheet from moving the
        // sheet while locked.
        return !locked && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }
}
