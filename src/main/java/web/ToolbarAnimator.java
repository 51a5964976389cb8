/*
 * Making one starts the animation once; hiding moves the header up by its own height plus top.
 */
package web;

import android.view.View;

/**
 * Slides the header into view, or up out of it, as soon as it is made.
 */
public final class ToolbarAnimator {

    public ToolbarAnimator(Boolean show, View header, int top) {
        header.animate().translationY(show ? 0 : -(header.getHeight() + top)).start();
    }
}
