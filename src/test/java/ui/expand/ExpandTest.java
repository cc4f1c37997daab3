package ui.expand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.expandable.ExpandableWidget;
import com.google.android.material.transformation.ExpandOnPreDrawListener;
import com.google.android.material.transformation.ExpandableBehavior;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpandTest {
    private final Context context = RuntimeEnvironment.getApplication();

    static class Widget extends View implements ExpandableWidget {
        boolean expanded;

        Widget(Context context) {
            super(context);
        }

        @Override
        public boolean isExpanded() {
            return expanded;
        }

        @Override
        public boolean setExpanded(boolean expanded) {
            this.expanded = expanded;
            return true;
        }
    }

    static class Behavior extends ExpandableBehavior {
        final List<List<Object>> changes = new ArrayList<>();

        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
            return false;
        }

        @Override
        protected boolean onExpandedStateChange(View dependency, View child, boolean expanded, boolean animated) {
            changes.add(Arrays.asList(dependency, child, expanded, animated));
            return true;
        }
    }

    @Test
    public void visibilityIsSwappedAtTheStartWhenShowingAndAtTheEndWhenHiding() {
        View sheet = new View(context);
        View fab = new View(context);
        sheet.setVisibility(View.INVISIBLE);
        new VisibilityAnimatorListener(sheet, fab, true).onAnimationStart(null);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        assertEquals(View.INVISIBLE, fab.getVisibility());
        assertEquals(0f, fab.getAlpha(), 0f);
        new VisibilityAnimatorListener(sheet, fab, false).onAnimationEnd(null);
        assertEquals(View.INVISIBLE, sheet.getVisibility());
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals(1f, fab.getAlpha(), 0f);
    }

    @Test
    public void preDrawAppliesAnUnchangedStateOnceWithoutAnimation() {
        Widget widget = new Widget(context);
        widget.expanded = true;
        View child = new View(context);
        Behavior behavior = new Behavior();
        ViewTreeObserver observer = child.getViewTreeObserver();
        observer.addOnPreDrawListener(new ExpandOnPreDrawListener(behavior, child, 1, widget));
        assertTrue(observer.dispatchOnPreDraw());
        observer.dispatchOnPreDraw();
        assertEquals(Arrays.asList(Arrays.asList(widget, child, true, false)), behavior.changes);

        // the widget collapsed after the expanded state (1) was seen: nothing is applied
        widget.expanded = false;
        observer.addOnPreDrawListener(new ExpandOnPreDrawListener(behavior, child, 1, widget));
        observer.dispatchOnPreDraw();
        assertEquals(1, behavior.changes.size());
    }
}
