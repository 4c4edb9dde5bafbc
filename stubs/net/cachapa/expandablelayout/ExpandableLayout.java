/*
 * Stand-in for net.cachapa.expandablelayout.ExpandableLayout (the "expandable-layout" library,
 * not on the class path): a FrameLayout whose height follows an expansion fraction from 0
 * (collapsed) to 1 (expanded), animated over setDuration milliseconds. Only the members the app
 * calls are here. Listener states are the library's: 0 collapsed, 1 collapsing, 2 expanding,
 * 3 expanded.
 */
package net.cachapa.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {

    public interface OnExpansionUpdateListener {
        void onExpansionUpdate(float expansionFraction, int state);
    }

    private static final int COLLAPSED = 0;
    private static final int COLLAPSING = 1;
    private static final int EXPANDING = 2;
    private static final int EXPANDED = 3;

    private int duration = 300;
    private float expansion;
    private int state = COLLAPSED;
    private ValueAnimator animator;
    private OnExpansionUpdateListener listener;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    /**
     * Ignores attrs, unlike the library, which reads its el_ attributes here, so XML duration and
     * initial expansion have no effect and it always starts collapsed.
     */
    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
        this.listener = listener;
    }

    public void expand() {
        setExpanded(true, true);
    }

    public void collapse() {
        setExpanded(false, true);
    }

    public void setExpanded(boolean expand, boolean animate) {
        float target = expand ? 1f : 0f;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!animate || target == expansion) {
            setExpansion(target);
            return;
        }
        // No interpolator is set, so this uses the platform default rather than the library's
        // fast-out-slow-in.
        animator = ValueAnimator.ofFloat(expansion, target);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> setExpansion((float) a.getAnimatedValue(), expand ? EXPANDING : COLLAPSING));
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!canceled) setExpansion(target);
            }
        });
        animator.start();
    }

    private void setExpansion(float fraction) {
        setExpansion(fraction, fraction == 0f ? COLLAPSED : fraction == 1f ? EXPANDED : state);
    }

    private void setExpansion(float fraction, int newState) {
        expansion = fraction;
        state = newState;
        setVisibility(fraction == 0f && newState == COLLAPSED ? View.GONE : View.VISIBLE);
        if (listener != null) listener.onExpansionUpdate(fraction, newState);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        // Scales only height; the library can scale width for horizontal orientation.
        setMeasuredDimension(getMeasuredWidth(), Math.round(height * expansion));
    }
}
