/*
 * Clears the RecyclerView's adapter whenever the view leaves its window, by swapping in a null
 * adapter after the normal detach work; the three constructors only pass their arguments to
 * RecyclerView.
 */
package com.bravenix.campursari.mp3.populer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that detaches its Adapter when the view is detached from
 * a Window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the views already shown, so no item views stay bound
        // once the adapter is gone.
        swapAdapter(null, true);
    }
}
