/*
 * Callback the adapter uses to ask its owner to start dragging a row.
 */
package com.galnolor.juicebar.support;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
