package com.bravenix.campursari.mp3.populer;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Used to implement the automatic column adjustment feature of RecyclerViews.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * This mirrors the superclass span count and is kept in step by the setSpanCount override.
     */
    protected int spanCount;
    
    /**
     * Starts empty, so calculateSpanCount returns its default until the view is attached.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>( null );

    protected final class ColumnLayoutListener
                           implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recycler;

        public ColumnLayoutListener(RecyclerView recycler) {
            this.recycler = recycler;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener only exists from JELLY_BEAN; the deprecated name covers
            // older releases. The listener removes itself so it runs once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recycler.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager mgr = (GridLayoutManager) recycler.getLayoutManager();

            mgr.setSpanCount( calculateSpanCount(spanCount) );
        }
    }
    
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super( context, spanCount );
    }

    protected final int calculateSpanCount(int _default) {
        RecyclerView recycler = recyclerRef.get();
        // Avoid a null object problem, still having the chance to wait for the recycler to get a width.
        if( recycler == null ) return _default;
        // The width is 0 before the first layout pass; the listener recalculates once the layout
        // is done.
        if (recycler.getWidth() == 0) {
            // the width of the view is not yet calculated, we have to wait for it.
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recycler));
            // returning the default value, because we still have to wait for the view to finish the layout process
            return _default;
        }
        
        // Now calculate how many spans should be used, based on the width of the recycler.
        Context context = recycler.getContext();

        if( ThemeUtils.isTablet( context ) ) {
            // On tablets, pick the span count whose column width is closest to the target width.
            int width = recycler.getWidth();
            // Target column width derived from the screen width.
        	int screenWidth = ThemeUtils.getScreenWidth(context) / _default;
            int span = _default;
        	int prev = Integer.MAX_VALUE, best = Integer.MAX_VALUE;
        	for (int i = 0; i < 9; i++) {
        		int delta = Math.abs(width / (_default + i) - screenWidth);
        		if (delta < best) {
        			best = delta;
        			span = _default + i;
        		}
        		else {
        			if (delta > prev)
        				return span;
        		}
        		prev = delta;
        	}
        	return span;
        } else {
            // phone
            recycler.getWidth();
            return _default;
        }
    }
    
    @Override
    public void onAttachedToWindow( RecyclerView recycler ) {
        super.onAttachedToWindow( recycler );
        
        recyclerRef = new WeakReference<RecyclerView>(recycler);

        setSpanCount( calculateSpanCount(spanCount) );
    }
    
    @Override
    public void onDetachedFromWindow( RecyclerView recycler, RecyclerView.Recycler recyclerRecycler) {
        super.onDetachedFromWindow( recycler, recyclerRecycler);

        // Cleared on detach, so later calculations return the default.
        recyclerRef = new WeakReference<RecyclerView>( null );
    }
    
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;        
    }
}
