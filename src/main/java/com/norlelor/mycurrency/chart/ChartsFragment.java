/*
 * Shows a currency pair with a swap button above a tabbed pager of charts, one page per period in
 * PERIODS. The currency codes come from the arguments set by newInstance and live in two
 * TextViews. The pager adapter reads those views every time it builds a page, joining them into
 * one pair string (for example, "EUR" and "USD" give "EURUSD") and passing it with the period to
 * ChartFragment. Swapping the texts and calling notifyDataSetChanged makes every page rebuild,
 * because getItemPosition returns POSITION_NONE. The adapter is recreated in onResume and on
 * configuration change, and each time it is re-linked to the TabLayout, which belongs to the
 * activity.
 */
package com.norlelor.mycurrency.chart;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import lib.core.util.Logger;

import com.google.android.material.tabs.TabLayout;
import com.norlelor.mycurrency.R;
import com.norlelor.ui.LockableViewPager;

public class ChartsFragment extends Fragment {

    private static final String TAG = Logger.tagFor(ChartsFragment.class);
    /**
     * Period codes indexed by tab position. Their order must match the titles in getPageTitle; for
     * example, index 3 is "1y".
     */
    private static final String[] PERIODS = new String[]{"1d", "1m", "3m", "1y", "2y"};
    private RotateAnimation rotateAnimation;
    private RotateAnimation reverseRotateAnimation;
    private RotateAnimation currentRotation;
    private TextView firstCurrencyView;
    private TextView secondCurrencyView;
    private LockableViewPager viewPager;
    private TabLayout tabLayout;

    public ChartsFragment() {
    }

    public static ChartsFragment newInstance(String firstCurrency, String secondCurrency) {

        final Bundle args = new Bundle();
        args.putString("first_currency", firstCurrency);
        args.putString("second_currency", secondCurrency);

        final ChartsFragment fragment = new ChartsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Empties the root and inflates the layout into it, so the same method serves the first
     * creation and the rebuild on configuration change. The view fields are reassigned to the new
     * views, and text in the old views is lost unless the caller saves it first.
     */
    private void setupViews(final ViewGroup root, final LayoutInflater inflater) {

        root.removeAllViews();

        View mainContent = inflater.inflate(
                R.layout.fragment_charts, root, true);

        firstCurrencyView = mainContent.findViewById(R.id.text_first_currency);
        secondCurrencyView = mainContent.findViewById(R.id.text_second_currency);
        viewPager = mainContent.findViewById(R.id.view_pager_container);

        final View currencySwitchBtn = mainContent.findViewById(R.id.switch_currencies_btn);
        currencySwitchBtn.setOnClickListener(new SwitchCurrenciesListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new adapter on each resume rebuilds the pages from the current texts. Position 3
        // selects the one-year tab, and an offscreen limit of 1 keeps one neighbouring page on
        // each side alive.
        viewPager.setAdapter(new ChartPagerAdapter(getChildFragmentManager()));
        viewPager.setCurrentItem(3, false);
        viewPager.setOffscreenPageLimit(1);

        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without an attached activity no view is built, and returning null means the fragment has
        // no view.
        final Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        // The FrameLayout is a stable wrapper root that setupViews can empty and refill without
        // replacing the fragment's view.
        final FrameLayout mainContent = new FrameLayout(activity);

        setupViews(mainContent, inflater);

        // The tabs are in the activity's layout, not the fragment's, so they are looked up on the
        // activity.
        tabLayout = activity.findViewById(R.id.tabs);

        return mainContent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle args = getArguments();

        // Without arguments, the currency texts stay as inflated and only a warning is logged.
        if (args == null) {
            Logger.warn(TAG, "onActivityCreated: Arguments null!");
            return;
        }

        firstCurrencyView.setText(args.getString("first_currency"));
        secondCurrencyView.setText(args.getString("second_currency"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // As a retained instance, the fragment keeps these animation fields when the host activity
        // is recreated.
        setRetainInstance(true);

        rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(getActivity(),
                R.anim.rotate_180_deg);

        reverseRotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(getActivity(),
                R.anim.rotate_180_deg_reverse);

        // Starting from the reverse animation makes the first swap play the forward rotation.
        currentRotation = reverseRotateAnimation;
    }

    /**
     * Alternates between the two 180-degree rotations, so the button turns one way on one tap and
     * back on the next, and then swaps the two currency texts.
     */
    public void swapCurrencies(View switchButton) {

        currentRotation = (currentRotation == rotateAnimation) ? reverseRotateAnimation : rotateAnimation;
        switchButton.startAnimation(currentRotation);

        CharSequence firstCurrency = firstCurrencyView.getText();
        CharSequence secondCurrency = secondCurrencyView.getText();

        firstCurrencyView.setText(secondCurrency);
        secondCurrencyView.setText(firstCurrency);

        //reset the charts on data change
        if (viewPager.getAdapter() != null) {
            viewPager.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Saves the tab position and the texts before setupViews replaces the views, then puts
        // them back on the new views. For example, from the "3m" tab the pager reopens at position
        // 2 instead of the default 3.
        int currentTabItem = viewPager.getCurrentItem();
        String firstCurrency = firstCurrencyView.getText().toString();
        String secondCurrency = secondCurrencyView.getText().toString();

        setupViews((ViewGroup) getView(), LayoutInflater.from(getContext()));

        //restore values
        firstCurrencyView.setText(firstCurrency);
        secondCurrencyView.setText(secondCurrency);

        viewPager.setAdapter(new ChartPagerAdapter(getChildFragmentManager()));
        viewPager.setCurrentItem(currentTabItem, false);
        viewPager.setOffscreenPageLimit(1);

        tabLayout.setupWithViewPager(viewPager);
    }

    private class ChartPagerAdapter extends FragmentStatePagerAdapter {

        ChartPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return PERIODS.length;
        }

        @Override
        public int getItemPosition(Object object) {

            /*
              Position none: forces each fragment to update.
             */
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0 to 4 fall back to the one-year title.
            switch (position) {
                case 0:
                    return ChartsFragment.this.getString(R.string.strg_chart_1d);
                case 1:
                    return ChartsFragment.this.getString(R.string.strg_chart_1m);
                case 2:
                    return ChartsFragment.this.getString(R.string.strg_chart_3m);
                case 3:
                    return ChartsFragment.this.getString(R.string.strg_chart_1y);
                case 4:
                    return ChartsFragment.this.getString(R.string.strg_chart_2y);
                default:
                    return ChartsFragment.this.getString(R.string.strg_chart_1y);
            }
        }

        @Override
        public Fragment getItem(int position) {

            // position stays within PERIODS because getCount returns its length.
            String period = PERIODS[position];

            final String currencyPair = firstCurrencyView.getText().toString()
                    + secondCurrencyView.getText().toString();

            ChartFragment chartFragment = ChartFragment.newInstance(
                    currencyPair,
                    period);

            //add reference to LockableViewPager
            chartFragment.setViewPager(viewPager);

            return chartFragment;
        }
    }
}
