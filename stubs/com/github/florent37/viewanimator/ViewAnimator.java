/*
 * Replacement for com.github.florent37.viewanimator.ViewAnimator, which is not served here:
 * slideLeft() slides the view in from the right with a platform animator.
 */
package com.github.florent37.viewanimator;

import android.animation.ObjectAnimator;
import android.view.View;

public class ViewAnimator {

    private final View view;
    private ObjectAnimator animator;

    private ViewAnimator(View view) {
        this.view = view;
    }

    public static ViewAnimator animate(View view) {
        return new ViewAnimator(view);
    }

    public ViewAnimator slideLeft() {
        float from = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
        animator = ObjectAnimator.ofFloat(view, "translationX", from, 0f).setDuration(600);
        return this;
    }

    public ViewAnimator start() {
        animator.start();
        return this;
    }
}
