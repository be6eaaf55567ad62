/*
 * Connects ItemTouchHelper gestures to ColorAdapter: vertical drags swap neighbouring colours and
 * left or right swipes delete one. When a gesture ends, it asks MainActivity to refresh colours,
 * so a drag's many swaps are pushed once.
 */
package com.galnolor.juicebar.support;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;

import com.galnolor.juicebar.activity.MainActivity;

public class TouchHelper extends ItemTouchHelper.SimpleCallback {
    private ColorAdapter colorAdapter;
    private Context context;

    public TouchHelper(Context c, ColorAdapter recyclerAdapter) {
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        context = c;
        colorAdapter = recyclerAdapter;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        colorAdapter.swap(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        colorAdapter.remove(viewHolder.getAdapterPosition());
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Below three colours swiping is turned off, so a swipe can never drop the list under two
        // entries; this matches the adapter's disabled delete button.
        if(recyclerView.getAdapter().getItemCount() < 3) {
            return 0;
        }
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The idle state marks the end of a drag or swipe.
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            if (context instanceof MainActivity) {
                Log.d("Context", "Update colors");
                ((MainActivity) context).updateColors();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }
}
