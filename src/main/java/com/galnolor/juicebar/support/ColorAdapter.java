/*
 * Backs a RecyclerView of colour rows with the list passed in, editing that same ArrayList in
 * place so the caller sees every change. Each row's colour button opens a picker dialog, its move
 * handle asks the OnStartDragListener to begin a drag, and its duplicate and delete buttons insert
 * or remove entries. After an edit, updateColors tells MainActivity to refresh when the context is
 * one. TouchHelper also calls swap and remove for drags and swipes.
 */
package com.galnolor.juicebar.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.galnolor.juicebar.R;
import com.galnolor.juicebar.activity.MainActivity;
import com.rarepebble.colorpicker.ColorPickerView;

import java.util.ArrayList;
import java.util.Collections;

public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.RowHolder> {
    private ArrayList<Integer> list;
    private Context context;
    private final OnStartDragListener dragStartListener;

    class RowHolder extends RecyclerView.ViewHolder {
        Button colorButton;
        ImageButton moveButton;
        ImageButton duplicateButton;
        ImageButton deleteButton;

        RowHolder(View row) {
            super(row);
            colorButton = row.findViewById(R.id.colorButton);
            moveButton = row.findViewById(R.id.moveButton);
            duplicateButton = row.findViewById(R.id.duplicateButton);
            deleteButton = row.findViewById(R.id.deleteButton);
        }
    }

    public ColorAdapter(Context c, OnStartDragListener dragStartListener, ArrayList<Integer> colorsList) {
        context = c;
        this.dragStartListener = dragStartListener;
        list = colorsList;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.color_row, parent, false);

        return new RowHolder(v);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        // Position captured at bind time; most click handlers re-read getAdapterPosition when they
        // run.
        final int rowPosition = holder.getAdapterPosition();

        holder.colorButton.setBackgroundColor(list.get(rowPosition));
        holder.colorButton.setTag(rowPosition);
        holder.colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorDialog(holder).show();
            }
        });

        holder.moveButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEventCompat.getActionMasked(event) ==
                        MotionEvent.ACTION_DOWN) {
                    dragStartListener.onStartDrag(holder);
                }
                // Returning false leaves the touch unconsumed, so the handle's other touch
                // handling still runs.
                return false;
            }
        });

        holder.duplicateButton.setTag(rowPosition);
        holder.duplicateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Inserts the copy at the row's position, shifting the original down; duplicating
                // B in [A, B] gives [A, B, B].
                list.add(holder.getAdapterPosition(), list.get(rowPosition));
                notifyDataSetChanged();
                updateColors();
            }
        });

        int drawableIcon;
        // With exactly two rows the delete button is disabled and shows the cancel icon, so at
        // least two colours remain; full rebinds after each edit refresh this state on every row.
        if (getItemCount() == 2) {
            drawableIcon = android.R.drawable.ic_menu_close_clear_cancel;
        } else {
            drawableIcon = android.R.drawable.ic_delete;
        }

        holder.deleteButton.setTag(rowPosition);
        holder.deleteButton.setEnabled(getItemCount() != 2);
        holder.deleteButton.setImageResource(drawableIcon);
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                remove(holder.getAdapterPosition());
            }
        });
    }

    /**
     * Does nothing unless the context is a MainActivity; the rebind then updates positions, tags
     * and delete buttons on all rows.
     */
    private void updateColors() {
        if(context instanceof MainActivity) {
            ((MainActivity)context).updateColors();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Count limits are enforced by callers: the disabled delete button and
     * TouchHelper.getSwipeDirs.
     */
    void remove(int position) {
        list.remove(position);
        notifyItemRemoved(position);
        updateColors();
    }

    /**
     * Called once per step during a drag; activity updates wait until TouchHelper sees the drag
     * end.
     */
    void swap(int firstPosition, int secondPosition) {
        Collections.swap(list, firstPosition, secondPosition);
        notifyItemMoved(firstPosition, secondPosition);
    }

    private Dialog colorDialog(final RowHolder holder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = ((Activity)context).getLayoutInflater().inflate(R.layout.color_picker, null);
        builder.setView(dialogView);

        final ColorPickerView picker = dialogView.findViewById(R.id.colorPicker);
        // The picker starts at the row's current colour.
        picker.setColor(list.get(holder.getAdapterPosition()));

        builder.setTitle("Pick a Color")
                .setPositiveButton("Apply", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Replaces the entry by removing it and inserting the new colour at the
                        // same index; Cancel leaves the list untouched.
                        list.remove(holder.getAdapterPosition());
                        list.add(holder.getAdapterPosition(), picker.getColor());
                        holder.colorButton.setBackgroundColor(list.get(holder.getAdapterPosition()));
                        notifyDataSetChanged();
                        updateColors();
                    }
                })
                .setNegativeButton("Cancel", null);

        return builder.create();
    }
}
