/*
 * Swaps visibility between two views around an animation. When showing, the start makes fromView
 * visible and hides toView at alpha 0; when hiding, the end hides fromView and shows toView at
 * full alpha. 4 and 0 are View.INVISIBLE and View.VISIBLE, so a hidden view keeps its layout
 * space.
 */
package ui.expand;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class VisibilityAnimatorListener extends AnimatorListenerAdapter {
    public final boolean showing;
    public final View fromView;
    public final View toView;


    public VisibilityAnimatorListener(View fromView, View toView, boolean showing) {
        super();
        this.showing = showing;
        this.fromView = fromView;
        this.toView = toView;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        if (!showing) {
            fromView.setVisibility(4);
            View view = this.toView;
            view.setAlpha(1.0f);
            view.setVisibility(0);
        }
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        if (showing) {
            fromView.setVisibility(0);
            View view = this.toView;
            view.setAlpha(0.0f);
            view.setVisibility(4);
        }
    }
}
