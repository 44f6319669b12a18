/*
 * Holds a view's last animated position and its reusable animator; animEngine is not kept.
 */
package com.velvatra.superexplorer2.common.gui.lists.anim;

import android.animation.Animator;

/*package*/
 class AnimationInfo {
    public Animator animator;
    public int position;

    public AnimationInfo(AdapterAnimator animEngine, int position, Animator animator) {

        this.position = position;
        this.animator = animator;
    }
}
