/*
 * Shows one symbol's rate history as an MPAndroidChart line chart, and lets a surrounding
 * LockableViewPager stop swiping while the chart is being dragged. onCreate() reads the arguments
 * written by newInstance() and builds the marker, description and fill that setupChart() and
 * showData() apply later. Each onResume() starts a TimeSeriesLoader, which reports back through
 * setLoading(), showData() and showError(), and onPause() stops it. The last plotted series is
 * kept so that onConfigurationChanged() can rebuild the view and plot it again.
 */
package com.norlelor.mycurrency.chart;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.model.remote.ChartDataPoint;
import com.norlelor.mycurrency.model.remote.TimeSeriesData;
import com.norlelor.ui.LockableViewPager;

import lib.core.util.AppUtils;
import lib.core.util.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Plots the time series of one symbol and receives load results through ChartCallback. The loader
 * is created in onResume() and dropped in onPause().
 */
public class ChartFragment extends Fragment implements ChartCallback {

    private static final String TAG = Logger.tag(ChartFragment.class);
    /**
     * Bundle keys that newInstance() writes and onCreate() reads back.
     */
    private static final String ARG_SYMBOL = "chart_symbol";
    private static final String ARG_TIME_RANGE = "time_range";

    private Drawable fillDrawable;

    /**
     * Replaced each time setupChart() runs; not private, so package classes that are handed this
     * fragment can reach it.
     */
    LineChart chart;
    private Description description;
    private ProgressBar progressBar;

    /**
     * Optional; while it is null, onChartTouched() and onChartLongClick() do nothing.
     */
    private LockableViewPager viewPager;

    private String symbol;
    /**
     * This default applies only when no arguments bundle is set. When a bundle exists but lacks
     * the key, onCreate() sets it to null.
     */
    private String timeRange = "1y";
    /**
     * Chosen again on every showData() call from timeRange; package-visible, and the
     * DateAxisFormatter built there receives this fragment.
     */
    SimpleDateFormat dateFormat;

    /**
     * Non-null only between onResume() and onPause(), and only if an activity was attached at
     * resume.
     */
    private ChartLoader loader;
    private TooltipMarker marker;
    /** The last series shown, plotted again on the chart that a configuration change rebuilds. */
    private TimeSeriesData timeSeries;

    /**
     * Both values travel in the arguments bundle, so the framework can restore them when it
     * recreates the fragment.
     */
    public static ChartFragment newInstance(String symbol, String timeRange) {
        Bundle args = new Bundle();
        args.putString(ARG_SYMBOL, symbol);
        args.putString(ARG_TIME_RANGE, timeRange);

        ChartFragment chartFragment = new ChartFragment();
        chartFragment.setArguments(args);

        return chartFragment;
    }

    /**
     * Replaces whatever the container holds, so it can also run again on configuration change. The
     * marker and description must already have been built in onCreate() by then.
     */
    private void setupChart(ViewGroup container, LayoutInflater inflater) {
        // Clearing first keeps a single chart in the container when this runs again from
        // onConfigurationChanged(); the removal requests no layout, but the addView() at the end
        // does.
        container.removeAllViewsInLayout();

        // attachToRoot is false so the container's layout params apply, but the view is attached
        // only after it is configured.
        View root = inflater.inflate(R.layout.currency_chart, container, false);

        progressBar = root.findViewById(R.id.progress_bar);

        chart = root.findViewById(R.id.chartview_xy_plot);
        chart.setDescription(description);
        // The same marker instance is moved onto every chart that a rebuild creates, so it always
        // points at the current chart.
        marker.setChartView(chart);
        chart.setMarker(marker);

        // zoom and highlight behaviour
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setHighlightPerTapEnabled(true);
        chart.setHighlightPerDragEnabled(true);

        // Each listener is given the fragment itself; the fragment exposes onChartLongClick() and
        // onChartTouched() for the pager lock.
        chart.setOnChartGestureListener(new ChartGestureListener(this));
        chart.setOnLongClickListener(new ChartLongClickListener(this));
        chart.setOnTouchListener(new ChartTouchListener(this));

        container.addView(root);
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause() can run when no loader was created, because onResume() returns early without an activity.
        // Clearing the field makes a second call do nothing.
        if (loader != null) {
            loader.pause();
            loader = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Start loading the time series data for this chart
        loader = new TimeSeriesLoader(this);
        // getContext() returns the same application context, so pause() unregisters from the same
        // LocalBroadcastManager that load() registers with.
        loader.load(activity.getApplicationContext(), symbol, timeRange);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getActivity() == null) {
            return null;
        }

        // A plain FrameLayout is the root, so setupChart() can swap its only child without
        // replacing the view returned here.
        FrameLayout fragment = new FrameLayout(getActivity());

        setupChart(fragment, inflater);

        return fragment;
    }

    @Override
    public void showData(TimeSeriesData timeSeries) {
        // Kept for onConfigurationChanged(); showError() clears it.
        this.timeSeries = timeSeries;
        List<Entry> entries = new ArrayList<>();

        for (ChartDataPoint item : timeSeries.dataPoints) {
            // x is the epoch-millisecond timestamp stored as a float, which TooltipMarker turns
            // back into a Date; y is the rate narrowed from double.
            float x = item.timestamp.getTimeInMillis();
            float y = (float) item.rate;
            entries.add(new Entry(x, y));
        }

        // A null label is enough because the legend is disabled below.
        LineDataSet dataSet = new LineDataSet(entries, null);
        dataSet.setDrawIcons(false);
        dataSet.setDrawValues(false);
        dataSet.setDrawCircles(false);

        dataSet.setColor(ContextCompat.getColor(chart.getContext(), R.color.primary));
        dataSet.setDrawCircleHole(true);
        dataSet.setHighLightColor(ContextCompat.getColor(chart.getContext(), R.color.accent));

        dataSet.setDrawHorizontalHighlightIndicator(false);
        dataSet.setDrawFilled(true);
        // fillDrawable is loaded in onCreate(); the plain colour fill is used when that drawable is null.
        if (fillDrawable != null) {
            dataSet.setFillDrawable(fillDrawable);
        } else {
            dataSet.setFillColor(ContextCompat.getColor(chart.getContext(), R.color.chart_fill));
        }

        // Customize the label format for x axis (date and time), based on the plotted time range
        if ("1y".equalsIgnoreCase(timeRange) || "2y".equalsIgnoreCase(timeRange)) {
            // The checks start from the literal, so a null timeRange falls to the final dd.MMM
            // branch; for example "2Y" selects this month-year pattern and "1w" selects day.month.
            dateFormat = new SimpleDateFormat("MMM yy", Locale.getDefault());
        } else if ("1d".equalsIgnoreCase(timeRange)) {
            dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            dateFormat = new SimpleDateFormat("dd.MMM", Locale.getDefault());
        }

        XAxis xaxis = chart.getXAxis();
        xaxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xaxis.setTextSize(10f);
        xaxis.setDrawGridLines(true);
        xaxis.setGranularityEnabled(true);
        xaxis.enableGridDashedLine(4, 4, 0);
        xaxis.setDrawAxisLine(false);
        xaxis.setValueFormatter(new DateAxisFormatter(this));

        YAxis yleft = chart.getAxisLeft();
        // Left-axis labels are drawn inside the plot area, shifted by setYOffset(-9), and the
        // topmost one is left out; the right axis is switched off, so this is the only value
        // scale.
        yleft.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        yleft.setDrawGridLines(true);
        yleft.setGranularityEnabled(true);
        yleft.enableGridDashedLine(4, 4, 0);
        yleft.setDrawTopYLabelEntry(false);
        yleft.setYOffset(-9);

        YAxis yright = chart.getAxisRight();
        yright.setEnabled(false);

        Legend legend = chart.getLegend();
        legend.setEnabled(false);

        LineData lineData = new LineData(dataSet);
        // Setting the data replaces anything plotted before; the chart is then made visible again
        // because showError() hides it.
        chart.setData(lineData);
        chart.invalidate();

        chart.setVisibility(View.VISIBLE);
    }

    public void setViewPager(LockableViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void showError(String errorMessage) {
        // Dropping the series stops onConfigurationChanged() from plotting again the data that the
        // error replaced.
        timeSeries = null;
        chart.clear();
        chart.invalidate();
        // INVISIBLE rather than GONE keeps the chart's space in the layout.
        chart.setVisibility(View.INVISIBLE);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // errorMessage is null when the broadcast carried no message.
            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void setLoading(boolean loading) {
        if (loading) {
            // progressBar belongs to the layout that setupChart() inflated most recently.
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Always returns false, so the chart still handles the event. On ACTION_UP it unlocks what
     * onChartLongClick() locked: after a long press, dragging the highlight leaves the pager still
     * until the finger lifts.
     */
    public boolean onChartTouched(View view, MotionEvent event) {
        if (viewPager == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                viewPager.setSwipeLocked(false);
                break;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            timeRange = args.getString(ARG_TIME_RANGE);
            symbol = args.getString(ARG_SYMBOL);
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Sets up the chart library's display metrics from the activity before onCreateView()
        // inflates any chart.
        Utils.init(activity);

        fillDrawable = ContextCompat.getDrawable(activity, R.drawable.chart_gradient_fill);

        // Only "1d" gives an hour:minute tooltip; every other range, null included, uses the
        // default locale's date-only format, independent of the axis pattern that showData()
        // picks.
        if ("1d".equalsIgnoreCase(timeRange)) {
            // Show the time of day for intraday data
            marker = new TooltipMarker(activity, R.layout.tooltip_info, new SimpleDateFormat("HH:mm", Locale.getDefault()));
        } else {
            marker = new TooltipMarker(activity, R.layout.tooltip_info, DateFormat.getDateInstance());
        }

        // One description object is shared by every chart that setupChart() builds.
        description = new Description();
        description.setText("by chart-app.example");
        description.setTextColor(ContextCompat.getColor(activity, R.color.chart_description));
    }

    /**
     * Locks pager swiping on a long press; returning false leaves the long click unconsumed.
     */
    public boolean onChartLongClick(View view) {
        if (viewPager == null) {
            return false;
        }
        viewPager.setSwipeLocked(true);
        return false;
    }

    @Override
    public Context getContext() {
        // Inside this fragment, getContext() therefore yields the application context, or null
        // once no activity is attached.
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        return activity.getApplicationContext();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // This callback arrives only when the host activity handles the change itself instead of
        // being recreated, so the root FrameLayout is reused and only its child is inflated again
        // with the new configuration's resources.
        super.onConfigurationChanged(newConfig);

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        // The fresh chart starts empty and is given the series already shown, if any.
        setupChart((ViewGroup) getView(), layoutInflater);
        if (timeSeries != null) {
            showData(timeSeries);
        }
    }

    /**
     * Tooltip marker for the x/y chart
     */
    private static class TooltipMarker extends MarkerView {

        private final TextView dateText;

        private final TextView valueText;

        private final DateFormat dateFormat;

        /**
         * The marker layout must contain text_date and text_value for these lookups.
         */
        public TooltipMarker(Context context, int layoutResource, DateFormat dateFormat) {
            super(context, layoutResource);

            this.dateFormat = dateFormat;
            dateText = findViewById(R.id.text_date);
            valueText = findViewById(R.id.text_value);
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            super.refreshContent(e, highlight);

            // The float x is cast back to epoch milliseconds; y uses Float's default string form,
            // for example 1.2345f gives "1.2345".
            Date date = new Date((long) e.getX());
            dateText.setText(dateFormat.format(date));
            valueText.setText(String.valueOf(e.getY()));
        }

        /**
         * Relative to the touched point: a 200×80 px marker and a 32 px result from dpToPx(16)
         * give (-100, -112), so the marker's bottom edge sits 32 px above the point.
         */
        @Override
        public MPPointF getOffset() {
            // Center the marker horizontally above the selected value
            return new MPPointF(-(getWidth() / 2.0f), -getHeight() - AppUtils.dpToPx(16));
        }
    }
}
