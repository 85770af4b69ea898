/*
 * Tells registered listeners when the software keyboard appears to open or close, by comparing the
 * root view's height with a given view's height on every layout pass.
 */
package digital.layers.Portal;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class KeyboardListener {
    private boolean isOpened = false;
    private final List<Listener> listeners = new ArrayList<>();

    public KeyboardListener(final View rootView) {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // For example, a 2000 px root with the view at 1300 px gives 700, which is above 250,
            // so the keyboard counts as opened.
            int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
            setOpened(heightDiff > 250 /*THRESHOLD_AMOUNT_PIXELS*/);
        });
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    private void setOpened(boolean opened) {
        // Listeners are called only when the state changes, not on every layout pass.
        if (opened != this.isOpened) {
            for (Listener listener : listeners) {
                listener.accept(opened);
            }
        }

        this.isOpened = opened;
    }

    interface Listener {
        void accept(boolean isOpened);
    }
}
