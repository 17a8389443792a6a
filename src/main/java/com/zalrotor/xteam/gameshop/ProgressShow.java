package com.zalrotor.xteam.gameshop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;

/**
 * Switches between a progress view and a base view; the base is dimmed, not hidden.
 */
public class ProgressShow {

    private Context context;
    private View progress;
    private View base;

    /**
     * progress is the spinner view; base is the content dimmed while it shows.
     */
    public ProgressShow(Context c, View p, View b){
        this.context=c;
        this.progress=p;
        this.base=b;
    }

    /**
     * Shows the progress UI and dims the base view.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void show(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        float HIGH_ALPHA=1f;
        // Resting alpha of the base while progress shows; 1 otherwise.
        float LOW_ALPHA=0.35f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
            // The end listener sets the final alpha, so the base rests at 0.35 or 1.
            base.setAlpha(show ? LOW_ALPHA : HIGH_ALPHA);
            base.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? LOW_ALPHA : HIGH_ALPHA)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            base.setAlpha(show ? LOW_ALPHA : HIGH_ALPHA);
                        }
                    });

            // Made visible before the fade so the fade-in can be seen; the end listener sets GONE
            // after the fade-out.
            progress.setVisibility(show ? View.VISIBLE : View.GONE);
            progress.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            progress.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progress.setVisibility(show ? View.VISIBLE : View.GONE);
            // Same end state as the animated path, applied at once.
            base.setAlpha(show ? LOW_ALPHA : HIGH_ALPHA);
        }
    }

}
