/*
 * Animates the floating menu items in and out together. show and hide each cancel any running set,
 * build a fresh AnimatorSet with one ObjectAnimator per item, and start it. Every per-item
 * animator runs for 100 ms with the same interpolator, moving, spinning, scaling and fading its
 * view at once. The list from the last show or hide is kept so that resetViews, called from the
 * inherited listeners when a set ends, can return every view to zero translation and rotation and
 * to full scale and alpha.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Point;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.menu.FloatingMenuView.FloatingItem;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class ScaleAnimator extends FloatingAnimator {

    private AnimatorSet showAnimator;
    private AnimatorSet hideAnimator;
    private List<FloatingItem> items;

    private AnimatorSet createShowAnimator(Point center, List<FloatingItem> items) {
        AnimatorSet animatorSet = new AnimatorSet();
        Collection<Animator> animators = new HashSet<>();
        int views = items.size();
        for (int i = 0; i < views; i++) {
            // The view starts invisible and collapsed; each single-value ObjectAnimator reads its
            // start value from the property when it starts, so the item grows from nothing.
            items.get(i).view.setScaleX(0);
            items.get(i).view.setScaleY(0);
            items.get(i).view.setAlpha(0);
            // The target offset is the item's left edge minus the centre plus half its width; for
            // left 100, width 40 and centre x 80 this gives 100 - 80 + 20 = 40.
            PropertyValuesHolder trX = PropertyValuesHolder
                    .ofFloat(View.TRANSLATION_X, items.get(i).left - center.x + items.get(i).width / 2);
            PropertyValuesHolder trY = PropertyValuesHolder
                    .ofFloat(View.TRANSLATION_Y, items.get(i).top - center.y + items.get(i).height / 2);

            // 3600 / 5 is integer arithmetic, giving 720 degrees, which is two full turns.
            PropertyValuesHolder rot = PropertyValuesHolder
                    .ofFloat(View.ROTATION, 3600 / 5);
            PropertyValuesHolder scx = PropertyValuesHolder
                    .ofFloat(View.SCALE_X, 1f);
            PropertyValuesHolder scy = PropertyValuesHolder
                    .ofFloat(View.SCALE_Y, 1f);
            PropertyValuesHolder alpha = PropertyValuesHolder
                    .ofFloat(View.ALPHA, 1f);

            ObjectAnimator animator =ObjectAnimator.ofPropertyValuesHolder(items.get(i).view,  trX, trY, rot, scx,scy,alpha);
            animator.setDuration(100);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animators.add(animator);
        }
        // The animators sit in a HashSet, which playTogether accepts because order does not matter
        // when they all start at once.
        animatorSet.playTogether(animators);
        animatorSet.addListener(new ShowListener());
        return animatorSet;
    }

    private AnimatorSet createHideAnimator(Point center, List<FloatingItem> items) {
        AnimatorSet animatorSet = new AnimatorSet();
        Collection<Animator> animators = new HashSet<>();
        int views = items.size();
        for (int i = 0; i < views; i++) {
            PropertyValuesHolder trX = PropertyValuesHolder
                    .ofFloat(View.TRANSLATION_X, -(items.get(i).left - center.x + items.get(i).width / 2));
            PropertyValuesHolder trY = PropertyValuesHolder
                    .ofFloat(View.TRANSLATION_Y, -(items.get(i).top - center.y + items.get(i).height / 2));
            PropertyValuesHolder rot = PropertyValuesHolder
                    .ofFloat(View.ROTATION, -3600.0f / 5);
            PropertyValuesHolder scx = PropertyValuesHolder
                    .ofFloat(View.SCALE_X, 0f);
            PropertyValuesHolder scy = PropertyValuesHolder
                    .ofFloat(View.SCALE_Y, 0f);
            PropertyValuesHolder alpha = PropertyValuesHolder
                    .ofFloat(View.ALPHA, 0f);

            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(items.get(i).view, trX, trY, rot, scx,scy,alpha);
            animator.setDuration(100);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animators.add(animator);
        }
        animatorSet.playTogether(animators);
        animatorSet.addListener(new HideListener());
        return animatorSet;
    }

    @Override
    public void show(Point center, List<FloatingItem> items) {
        this.items = items;
        // Cancelling a started AnimatorSet still fires its listeners' end callback, so the views
        // are reset using the list just stored, and the opened or closed callback fires before the
        // new set begins.
        if (hideAnimator != null) {
            hideAnimator.cancel();
        }
        if (showAnimator != null) {
            showAnimator.cancel();
        }
        showAnimator = createShowAnimator(center, items);
        showAnimator.start();
    }

    @Override
    public void hide(Point center, List<FloatingItem> items) {
        this.items = items;
        if (hideAnimator != null) {
            hideAnimator.cancel();
        }
        if (showAnimator != null) {
            showAnimator.cancel();
        }
        hideAnimator = createHideAnimator(center, items);
        hideAnimator.start();
    }

    @Override
    protected void resetViews() {
        for (int i = 0; i < items.size(); i++) {
            final View item = items.get(i).view;
            item.setTranslationX(0);
            item.setTranslationY(0);
            item.setRotation(0);
            item.setScaleX(1);
            item.setScaleY(1);
            item.setAlpha(1);
        }
    }
}
