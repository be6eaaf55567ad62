/*
 * Loads the user's bar colors from preferences, lets the user add and reorder them in a list, and
 * draws a preview of how the bar looks at the seek bar's current progress. colorList is the single
 * store: the same list instance is handed to ColorAdapter and returned by getColorList, so edits
 * made through the adapter change it directly. Each change goes through updateColors, which saves
 * the list, restarts the service and redraws the preview, so it must follow any edit of colorList.
 * Bar widths come from previewColor.getWidth(), so the preview is correct only after layout.
 */
package com.galnolor.juicebar.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.galnolor.juicebar.R;
import com.galnolor.juicebar.activity.MainActivity;
import com.galnolor.juicebar.support.ColorAdapter;
import com.galnolor.juicebar.support.OnStartDragListener;
import com.galnolor.juicebar.support.TouchHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user edit the ordered list of bar colors and previews them on a seek bar. The list
 * lives in the "com.galnolor.juicebar" preferences as "colorsCount" plus one "IntValue_<index>" entry
 * per color. Every change is saved and the service is restarted.
 */
public class ColorFragment extends Fragment implements OnStartDragListener {
    /**
     * Bound to colorList and given this fragment as its OnStartDragListener, so drag requests from
     * the list come back through onStartDrag.
     */
    private RecyclerView colorsRecycler;
    private ArrayList<Integer> colorList = new ArrayList<>();
    private ColorAdapter colorAdapter;
    private SharedPreferences sharedPreferences;
    private MainActivity mainActivity;
    private FloatingActionButton addColorFAB;
    private SeekBar previewSeekbar;
    private LinearLayout previewColor;
    private SwitchCompat gradientSwitch;
    private ItemTouchHelper helper;
    private LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View colorFragmentView = inflater.inflate(R.layout.fragment_color, container, false);
        mainActivity = (MainActivity) getActivity();
        sharedPreferences = mainActivity.getSharedPreferences("com.galnolor.juicebar", Context.MODE_PRIVATE);

        // Kept for the preview bars, which updatePreviewBar inflates on every change.
        this.inflater = inflater;
        gradientSwitch = colorFragmentView.findViewById(R.id.gradientSwitch);
        colorsRecycler = colorFragmentView.findViewById(R.id.colorsRecycler);
        previewSeekbar = colorFragmentView.findViewById(R.id.previewSeekbar);
        previewColor = colorFragmentView.findViewById(R.id.previewColor);
        addColorFAB = colorFragmentView.findViewById(R.id.addColorFab);

        gradientSwitch.setChecked(sharedPreferences.getBoolean("gradient", false));

        // The adapter gets the live colorList, not a copy, so it and this fragment always see the
        // same order and contents.
        colorAdapter = new ColorAdapter(mainActivity, this, colorList);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mainActivity.getApplicationContext());
        colorsRecycler.setLayoutManager(layoutManager);
        colorsRecycler.setItemAnimator(new DefaultItemAnimator());
        colorsRecycler.setAdapter(colorAdapter);

        // Insets the preview strip on each side by the thumb's intrinsic width, so the drawn bars
        // line up with the seek bar's own start and end.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewColor.getLayoutParams();
        params.setMarginStart(previewSeekbar.getThumb().getIntrinsicWidth());
        params.setMarginEnd(previewSeekbar.getThumb().getIntrinsicWidth());
        previewColor.setLayoutParams(params);

        previewSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only redraws the preview; moving the slider saves nothing and does not restart
                // the service.
                updatePreviewBar();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ItemTouchHelper.Callback callback = new TouchHelper(mainActivity, colorAdapter);
        helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(colorsRecycler);

        // Runs before layout, so a preview drawn here would use a zero width; the layout listener
        // below redraws it once widths are known.
        setupColors();

        //Hack to run a method once this Fragment has been inflated
        ViewTreeObserver vto = colorsRecycler.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Global layout fires on every layout pass, so the listener removes itself first
                // to run exactly once.
                colorsRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateColors();
                colorAdapter.notifyDataSetChanged();
            }
        });
        return colorFragmentView;
    }

    /**
     * Reads the switch itself; the fragment's view must already be created.
     */
    public boolean isGradientChecked() {
        return gradientSwitch.isChecked();
    }

    public ArrayList<Integer> getColorList() {
        return colorList;
    }

    /**
     * Without premium the gradient option is disabled and no more colors can be added.
     */
    public void setPremium(boolean premium) {
        gradientSwitch.setEnabled(premium);
        addColorFAB.setVisibility(premium ? View.VISIBLE : View.GONE);
    }

    /**
     * New entries start as green and are saved right away, which also restarts the service.
     */
    public void addColor() {
        colorList.add(Color.GREEN);
        updateColors();
        colorAdapter.notifyDataSetChanged();
    }

    /**
     * With no saved count a default palette is built and saved: red and green, plus three colors
     * between them for premium users, so the list holds 2 or 5 entries.
     */
    public void setupColors() {
        int savedColorCount = sharedPreferences.getInt("colorsCount", 0);
        Log.d("JuiceBar", "Setup colors: " + mainActivity.isPremium());
        colorList.clear();
        if (savedColorCount != 0) {
            for (int i = 0; i < savedColorCount; i++) {
                // A missing entry falls back to its own index as the color value; the read stops
                // at colorsCount.
                colorList.add(sharedPreferences.getInt("IntValue_" + i, i));
            }
        } else {
            colorList.add(Color.argb(255, 255, 0, 0));
            if (mainActivity.isPremium()) {
                colorList.add(Color.argb(255, 255, 106, 0));
                colorList.add(Color.argb(255, 255, 255, 0));
                colorList.add(Color.argb(255, 140, 255, 0));
            }
            colorList.add(Color.argb(255, 0, 255, 0));
            updateColors();
            colorAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Writes colorsCount and one "IntValue_<index>" per position in list order, so a reorder
     * overwrites every index. Keys above a smaller new count stay in storage but are never read,
     * because setupColors stops at colorsCount.
     */
    public void updateColors() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("colorsCount", colorList.size());

        int counter = 0;
        for (int color : colorList) {
            editor.putInt("IntValue_" + counter++, color);
        }
        editor.apply();
        mainActivity.restartService();
        updatePreviewBar();
    }

    private void updatePreviewBar() {
        // The filter color has zero alpha, so SRC_IN makes the seek bar's own progress track
        // transparent and leaves only the inflated bars visible.
        previewSeekbar.getProgressDrawable().setColorFilter(0x000000, PorterDuff.Mode.SRC_IN);
        previewColor.removeAllViews();
        // In gradient mode n colors give n-1 segments, each 6 px tall. Segment i covers progress
        // i/(n-1)*100 to (i+1)/(n-1)*100 and fades from color i to color i+1. With fewer than two
        // colors no bar is drawn.
        if (gradientSwitch.isChecked()) {
            List<View> barViews = new ArrayList<>();
            for (int i = 1; i < colorList.size(); i++) {
                View newBar = inflater.inflate(R.layout.juicebar, null);
                newBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 6));
                barViews.add(newBar);
                previewColor.addView(newBar);
            }
            double progress = previewSeekbar.getProgress();
            double currentMin = 0;
            int i;
            for (i = 0; i < barViews.size(); i++) {
                View barView = barViews.get(i);
                barView.setVisibility(View.VISIBLE);
                // Every visible segment starts at an equal share of the strip's width. Only the
                // segment that holds the progress is narrowed below.
                barView.getLayoutParams().width = previewColor.getWidth() / barViews.size();

                int startColor = colorList.get(i);
                int endColor = colorList.get(i + 1);

                double currentMax = ((double) (i + 1) / barViews.size()) * 100;
                if (currentMax >= progress) {
                    // Fraction of this segment covered by the progress. With 3 colors and progress
                    // 75, the first segment (max 50) is drawn full and currentMin becomes 50; the
                    // second gives (75-50)/(100-50) = 0.5, so it ends halfway between colors 1 and
                    // 2 at half its width.
                    double newPercentage = (progress - currentMin) / (currentMax - currentMin);

                    double redResult = Color.red(startColor) + (Color.red(endColor) - Color.red(startColor)) * newPercentage;
                    double greenResult = Color.green(startColor) + (Color.green(endColor) - Color.green(startColor)) * newPercentage;
                    double blueResult = Color.blue(startColor) + (Color.blue(endColor) - Color.blue(startColor)) * newPercentage;
                    endColor = Color.argb(255, (int) redResult, (int) greenResult, (int) blueResult);

                    previewSeekbar.getThumb().setColorFilter(endColor, PorterDuff.Mode.SRC_IN);
                    GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{startColor, endColor});
                    barView.setBackground(gradient);
                    // The share is divided as integers before scaling: a 301 px strip with 2
                    // segments gives 150 * 0.5 = 75 px.
                    barView.getLayoutParams().width = (int) (previewColor.getWidth() / barViews.size() * newPercentage);
                    break;
                } else {
                    currentMin = currentMax;
                    GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{startColor, endColor});
                    barView.setBackground(gradient);
                }
            }
            // Hide the bars after the one the progress ends in
            for (i++; i < barViews.size(); i++) {
                barViews.get(i).setVisibility(View.GONE);
            }
        } else {
            // Solid mode draws one bar whose width is the progress percent of the strip, filled
            // with the color at that point of the list's gradient.
            View newBar = inflater.inflate(R.layout.juicebar, null);
            newBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 6));

            double progress = previewSeekbar.getProgress();
            newBar.getLayoutParams().width = (int) (previewColor.getWidth() * (progress / 100));
            previewColor.addView(newBar);

            // Segments are visited from last to first, and each one whose upper bound reaches the
            // progress overwrites the color, so the lowest matching segment is applied last and
            // wins. With 3 colors and progress 25, segment 2 first gives a fraction of -0.5, then
            // segment 1 replaces it with 0.5. With a single color the loop does not run, so there
            // is no division by zero and the bar gets no color.
            for (int i = colorList.size() - 1; i > 0; i--) {
                int startColor = colorList.get(i - 1);
                int endColor = colorList.get(i);

                double colorMinValue = ((double) (i - 1) / (colorList.size() - 1)) * 100;
                double colorHighValue = ((double) i / (colorList.size() - 1)) * 100;
                if (colorHighValue >= progress) {
                    double newPercentage = (progress - colorMinValue) / (colorHighValue - colorMinValue);

                    double redResult = Color.red(startColor) + (Color.red(endColor) - Color.red(startColor)) * newPercentage;
                    double greenResult = Color.green(startColor) + (Color.green(endColor) - Color.green(startColor)) * newPercentage;
                    double blueResult = Color.blue(startColor) + (Color.blue(endColor) - Color.blue(startColor)) * newPercentage;
                    endColor = Color.argb(255, (int) redResult, (int) greenResult, (int) blueResult);

                    previewSeekbar.getThumb().setColorFilter(endColor, PorterDuff.Mode.SRC_IN);
                    newBar.setBackgroundColor(endColor);
                }
            }
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        helper.startDrag(viewHolder);
    }
}
