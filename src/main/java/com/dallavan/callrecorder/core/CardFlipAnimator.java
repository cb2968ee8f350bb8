/*
 * Runs a card-flip animation between two views using four animator resources. Each call reloads
 * all four animators into the static fields, pairs left-in and right-out on the show and hide
 * views as the front flip and right-in and left-out as the back flip, then starts only the pair
 * flipFront selects. The static fields keep just the last loaded animators, so a later call
 * targets fresh instances while earlier ones may still be running.
 */
package com.dallavan.callrecorder.core;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.view.View;

import com.media.callrecorder.auto.R;

public class CardFlipAnimator {
    private static String TAG = "d";
    private static AnimatorSet leftInAnimator = null;
    private static AnimatorSet leftOutAnimator = null;
    private static AnimatorSet rightInAnimator = null;
    private static AnimatorSet rightOutAnimator = null;

    public static void flipCards(Context context, View showCardView, View hideCardView, boolean flipFront) {
        leftInAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_left_in);
        rightOutAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_right_out);
        leftOutAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_left_out);
        rightInAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_right_in);
        AnimatorSet flipFrontAnimatorSet = new AnimatorSet();
        AnimatorSet flipBackAnimatorSet = new AnimatorSet();
        leftInAnimator.setTarget(showCardView);
        rightOutAnimator.setTarget(hideCardView);
        flipFrontAnimatorSet.playTogether(leftInAnimator, rightOutAnimator);
        leftOutAnimator.setTarget(showCardView);
        rightInAnimator.setTarget(hideCardView);
        flipBackAnimatorSet.playTogether(rightInAnimator, leftOutAnimator);
        if (flipFront) {
            flipFrontAnimatorSet.start();
        } else {
            flipBackAnimatorSet.start();
        }
    }
}
