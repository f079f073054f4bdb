// Stand-in for FlycoAnimation's com.flyco.animation.BaseAnimatorSet (not served by any registry):
// a subclass puts its animators into animatorSet for a view; playOn runs them.
package com.flyco.animation;

import android.animation.AnimatorSet;
import android.view.View;

public abstract class BaseAnimatorSet {
    protected AnimatorSet animatorSet = new AnimatorSet();
    protected long duration = 500;

    public abstract void setAnimation(View view);

    public void playOn(View view) {
        setAnimation(view);
        animatorSet.setDuration(duration);
        animatorSet.start();
    }
}
