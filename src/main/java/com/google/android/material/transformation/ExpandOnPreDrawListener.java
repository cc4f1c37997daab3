/*
 * Defers applying an expandable widget's state to a dependent view until the next pre-draw pass.
 * The listener runs once: it unregisters itself, checks that the widget's expanded flag still
 * matches expandedId, and only then asks the behavior to update the view without animation. It
 * cancels the draw pass it intercepts.
 */
package com.google.android.material.transformation;

import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.transformation.ExpandableBehavior;

import com.google.android.material.expandable.ExpandableWidget;

public final class ExpandOnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    public final ExpandableBehavior behavior;
    public final View view;
    public final int expandedId;
    public final ExpandableWidget child;


    public ExpandOnPreDrawListener(ExpandableBehavior behavior, View view, int expandedId, ExpandableWidget child) {
        this.behavior = behavior;
        this.view = view;
        this.expandedId = expandedId;
        this.child = child;
    }

    @Override
    public final boolean onPreDraw() {
        final View view = this.view;
        // Unregistering comes first, so a later frame cannot call this again, even when the state
        // check below fails.
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        ExpandableBehavior behavior = this.behavior;
        if ((this.child.isExpanded() ? 1 : 2) == expandedId) {
            ExpandableWidget child = this.child;
            // The widget still has the state seen at registration (expandedId: 1 expanded, 2
            // collapsed), so it is applied to view without animation.
            behavior.onExpandedStateChange((View) child, view, child.isExpanded(), false);
        }
        // Returning false cancels the current draw pass, which happens whether or not the view was
        // updated.
        return false;
    }
}
