/*
 * A RecyclerView that lets go of its adapter each time it is detached from its window.
 */
package com.ixlerel.dev552575.app750368;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Passing true to swapAdapter also removes and recycles the current item views, and the super
     * call runs first so RecyclerView finishes its own detach work.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drop the adapter so it does not outlive the detached view.
        swapAdapter(null, true);
    }
}
