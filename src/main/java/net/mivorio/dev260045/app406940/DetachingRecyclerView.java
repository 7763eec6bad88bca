package net.mivorio.dev260045.app406940;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/*
 * When a view is detached, sever the link from the adapter to the data.
 */
public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context) {

        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Detaching drops the adapter so it no longer holds the data; true also removes and
        // recycles the views already shown.
        swapAdapter(null, true);
    }

}
