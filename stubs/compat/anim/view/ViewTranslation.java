package compat.anim.view;

import android.view.View;

/**
 * Stand-in for the view helper of a renamed animation helper (the helper is not in this app):
 * only the members Student/QccListFragment calls, handed on to the View's own translation.
 */
public final class ViewTranslation {

    private ViewTranslation() {
    }

    public static float getTranslationY(View view) {
        return view.getTranslationY();
    }

    public static void setTranslationY(View view, float translationY) {
        view.setTranslationY(translationY);
    }
}
