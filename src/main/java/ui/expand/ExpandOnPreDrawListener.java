package ui.expand;

import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.transformation.ExpandableBehavior;

import expandable.ExpandableView;

public final class ExpandOnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    public final ExpandableBehavior behavior;
    public final View view;
    public final int expandedId;
    public final ExpandableView child;


    public ExpandOnPreDrawListener(ExpandableBehavior behavior, View view, int expandedId, ExpandableView child) {
        this.behavior = behavior;
        this.view = view;
        this.expandedId = expandedId;
        this.child = child;
    }

    @Override
    public final boolean onPreDraw() {
        final View view = this.view;
        // Unregisters itself first so this runs for a single pre-draw pass only.
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        ExpandableBehavior behavior = this.behavior;
        if (behavior.a == expandedId) {
            ExpandableView child = this.child;
            // child must be a FloatingActionButton, or this cast throws.
            behavior.v((View) child, view, ((FloatingActionButton) child).o.a, false);
        }
        // Returning false cancels the current frame's draw.
        return false;
    }
}
