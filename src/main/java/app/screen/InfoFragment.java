/*
 * Builds the about screen as a list of rows. onStart() fills a shared list of maps with an icon, a
 * label and a value for each row. onResume() wraps that list in InfoAdapter and installs it, and
 * onItemClick turns a row position into an action such as opening a web page, a mail chooser, a
 * store page or another fragment. onCreateView must run first, because onStart() uses the inflater
 * it stores to add a footer. Builds whose package name contains "lite" get an eighth row for
 * buying the full version, and other builds get seven.
 */
package app.screen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norlelor.mycurrency.R;

import java.util.HashMap;
import java.util.LinkedList;

import lib.core.util.Logger;

/**
 * The info screen list. A row's position selects both its icon in onStart() and its action in
 * onItemClick, so the name order, the icon switch and the click switch have to stay aligned.
 */
public class InfoFragment extends ListFragment implements AdapterView.OnItemClickListener {

    /**
     * Also serves as the back stack entry name when the imprint and web view fragments replace
     * this one.
     */
    private static final String TAG = Logger.makeLogTag(InfoFragment.class);

    /**
     * The order is icon, name, value. The view ids in onResume() and the indices 0 to 2 in getView depend on
     * this order.
     */
    private static final String[] KEYS = new String[]{
            "icon",
            "name",
            "value"};

    /**
     * Set in onCreateView and used later by onStart() to inflate the footer, so it is null until
     * the view has been created.
     */
    private LayoutInflater inflater;
    /**
     * One list instance for the fragment's lifetime. onStart() clears and refills it in place, and
     * InfoAdapter holds the same reference, so the adapter sees the refilled rows.
     */
    private LinkedList<HashMap<String, Object>> items = new LinkedList<>();

    /**
     * Static, so the count starts at 10 once per process and carries over between fragment
     * instances; each tap on the first row lowers it by one.
     */
    private static int easterEggCount = 10;

    /**
     * Caches the three child views in the row view's tag, so recycled rows skip findViewById.
     */
    private static class InfoViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView valueView;
    }

    /**
     * Hands its arguments to SimpleAdapter but replaces getView entirely. It reads the map keys
     * and view ids by their index in the arrays instead of letting SimpleAdapter pair them up.
     */
    private class InfoAdapter extends SimpleAdapter {

        final LayoutInflater inflater;
        final LinkedList<HashMap<String, Object>> items;
        final String[] keys;
        /**
         * Needs at least three entries, matched index by index with keys: the icon view, the name
         * view and the value view.
         */
        final int[] viewIds;
        final int layoutRes;

        InfoAdapter(Context context,
                    LinkedList<HashMap<String, Object>> items,
                    int layoutRes,
                    String[] keys,
                    int[] viewIds) {
            super(context, items, layoutRes, keys, viewIds);
            this.inflater = LayoutInflater.from(context);
            this.items = items;
            this.layoutRes = layoutRes;
            this.keys = keys;
            this.viewIds = viewIds;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            InfoViewHolder holder;

            // A null convertView means no recycled row is available, so the layout is inflated and
            // its views are looked up once. Otherwise the holder stored in the tag is reused.
            if (convertView == null) {
                holder = new InfoViewHolder();

                // Inflate the layout according to the view type
                convertView = inflater.inflate(layoutRes, parent, false);
                holder.iconView = convertView.findViewById(viewIds[0]);
                holder.nameView = convertView.findViewById(viewIds[1]);
                holder.valueView = convertView.findViewById(viewIds[2]);

                // The tag is what lets the else branch recover the holder when this view is
                // recycled.
                convertView.setTag(holder);
            } else {
                holder = (InfoViewHolder) convertView.getTag();
            }

            // count taps on the first item
            if (position == 0) {
                // The tap only counts while the fragment returns a non-null activity from getActivity().
                convertView.setOnClickListener(v -> {
                    // Skips the count while the fragment is not attached to an activity.
                    if (getActivity() == null)
                        return;

                    easterEggCount--;
                });
            }

            // Rows are looked up by adapter position, which stays below items.size(). The footer
            // added in onStart() is supplied by the ListView and does not come through this
            // method.
            HashMap<String, Object> map = items.get(position);

            // Every row built in onStart() gets an icon from its switch, so the cast reads a
            // drawable stored there. Wrapping lets the tint below apply on all API levels.
            Drawable icon = DrawableCompat.wrap((Drawable) map.get(keys[0]));

            // The first row keeps the launcher icon's own colours. Every later row, for example
            // the version row at position 1, is tinted with the primary colour.
            if (position > 0)
                DrawableCompat.setTint(icon, ContextCompat.getColor(convertView.getContext(), R.color.primary));

            holder.iconView.setImageDrawable(icon);
            // The casts match the String values onStart() stores under keys 1 and 2. The value is
            // an empty string for most rows.
            holder.nameView.setText((String) map.get(keys[1]));
            holder.valueView.setText((String) map.get(keys[2]));
            return convertView;
        }
    }

    /**
     * Runs after onStart() in the lifecycle, so the adapter is created over a list that is already
     * filled for this start.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The id array must follow the KEYS order, because getView reads viewIds[0], [1] and [2]
        // as the icon, name and value views.
        final ListAdapter adapter = new InfoAdapter(
                getActivity(),
                items,
                R.layout.infoview_list_item,
                KEYS,
                new int[]{
                        R.id.list_item_icon,
                        R.id.infoview_list_item_name,
                        R.id.infoview_list_item_value});

        // A new adapter is set on every resume, but the list it holds is always the same items
        // field.
        getListView().setAdapter(adapter);
        // The fragment itself handles row clicks and dispatches them by position in onItemClick.
        getListView().setOnItemClickListener(this);
    }

    /** Fill info list */
    @Override
    public void onStart() {
        super.onStart();

        // Clearing first keeps a repeated start, such as coming back from another screen, from
        // appending a second copy of the rows.
        items.clear();

        final Activity activity = getActivity();
        // Without an activity, the list stays empty and no footer is added.
        if (activity == null) return;

        final Resources res = getResources();
        String[] itemsName;

        // The package name test picks the row set. Only the lite set has an eighth row, at index
        // 7, which maps to the cart icon and the buy action.
        if (activity.getPackageName().contains("lite")) {
            itemsName = new String[]{
                    res.getString(R.string.app_name),
                    res.getString(R.string.strg_version),
                    res.getString(R.string.strg_website),
                    res.getString(R.string.strg_support),
                    res.getString(R.string.strg_imprint),
                    res.getString(R.string.strg_rate_app),
                    res.getString(R.string.privacy_policy),
                    res.getString(R.string.strg_buy_full_version)
            };
        } else {
            itemsName = new String[]{
                    res.getString(R.string.app_name),
                    res.getString(R.string.strg_version),
                    res.getString(R.string.strg_website),
                    res.getString(R.string.strg_support),
                    res.getString(R.string.strg_imprint),
                    res.getString(R.string.strg_rate_app),
                    res.getString(R.string.privacy_policy)
            };
        }

        // Indexed by the same row index as itemsName and sized for the longer lite set, so both
        // row sets find a value. Only the version and website rows show text.
        String[] itemsValue = new String[]{
                "",
                res.getString(R.string.app_version),
                FirebaseRemoteConfig.getInstance().getString("website_name"),
                "",
                "",
                "",
                "",
                ""
        };

        Drawable loadIcon;

        // For row i, the icon comes from the switch, the label from itemsName[i] and the value
        // from itemsValue[i]. The default branch is not reached, because there are at most eight
        // rows.
        for (int i = 0; i < itemsName.length; i++) {
            final HashMap<String, Object> map = new HashMap<>();


            switch (i) {
                case 0:
                    loadIcon = ContextCompat.getDrawable(activity, R.mipmap.ic_launcher);
                    break;
                case 1:
                    loadIcon = ContextCompat.getDrawable(activity, R.drawable.ic_info_outline_36dp);
                    break;
                case 2:
                    loadIcon = ContextCompat.getDrawable(activity, R.drawable.ic_web_36dp);
                    break;
                case 3:
                    loadIcon = ContextCompat.getDrawable(activity, R.drawable.ic_mail_outline_36dp);
                    break;
                case 4:
                    loadIcon = ContextCompat.getDrawable(activity, R.drawable.ic_impressum_36dp);
                    break;
                case 5:
                    loadIcon = ContextCompat.getDrawable(activity, R.drawable.ic_star_outline_36dp);
                    break;
                case 6:
                    loadIcon = ContextCompat.getDrawable(activity, R.drawable.ic_security_black_36dp);
                    break;
                case 7:
                    loadIcon = ContextCompat.getDrawable(activity, R.drawable.ic_add_shopping_cart_36dp);
                    break;
                default:
                    loadIcon = null;
                    break;
            }

            map.put(KEYS[0], loadIcon);
            map.put(KEYS[1], itemsName[i]);
            map.put(KEYS[2], itemsValue[i]);
            items.add(map);
        }

        /* add footer to listview */
        if (getListView().getFooterViewsCount() == 0) {
            // The footer count check stops onStart() from adding another footer each time the
            // fragment starts again on the same list view. Passing false as the last argument
            // makes the footer unselectable, so it never reaches onItemClick.
            final View footerView = inflater.inflate(R.layout.infoview_list_footer, getListView(), false);
            getListView().addFooterView(footerView, null, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {
        // Stored for onStart(), which runs after this method and inflates the footer with it.
        this.inflater = inflater;
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the row order built in onStart(): 0 app name, 1 version, 2 website, 3
        // support, 4 imprint, 5 rate, 6 privacy policy, 7 buy full version (lite only).
        switch (position) {
            case 2:
                try {
                    // The address opened is read from remote config, separately from the
                    // website_name shown in the row. If no app can open it, a toast is shown
                    // instead.
                    final String website = FirebaseRemoteConfig.getInstance().getString("website_url");
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(website));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "Cannot open a browser on your device!", Toast.LENGTH_LONG).show();
                }
                break;

            case 3:
                // The mail goes through a chooser so the user picks the app. With no mail app
                // installed, startActivity throws and a toast reports it.
                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");

                final String toAdress = "support@mail.example";
                final String subject = "My Currency (android)";
                final String text = "Your Text";
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{toAdress});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                try {
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.strg_send_mail_with)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
                break;

            case 4:
                // Putting the transaction on the back stack lets the back button return to this
                // list. With no fragment manager, nothing happens.
                final FragmentManager manager = getFragmentManager();
                if (manager != null) {
                    final FragmentTransaction transaction = manager.beginTransaction();
                    transaction.replace(R.id.container, new ImprintFragment());
                    transaction.addToBackStack(TAG);
                    transaction.commit();
                }
                break;

            case 5:
                final Uri uri = Uri.parse(getString(R.string.market_link));
                final Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);

                // The resolve check runs before the start, so a device with no app for the store
                // link gets a toast and no analytics event.
                if ((getActivity() == null) || marketIntent.resolveActivity(getActivity().getPackageManager()) == null) {

                    Toast.makeText(getActivity(), "No Google Play Store installed on device!", Toast.LENGTH_LONG).show();
                    break;
                }

                startActivity(marketIntent);

                // Send an event to Firebase
                final Bundle params = new Bundle();
                params.putString("rating_source", "info_view");
                // The event is logged only after the store page has been started, and its source
                // is set to this screen.
                FirebaseAnalytics.getInstance(getActivity()).logEvent("rate_app", params);

                break;

            case 6:
                // The same replace-and-back-stack step as the imprint row, but here the break sits
                // inside the null check.
                final FragmentManager manager2 = getFragmentManager();
                if (manager2 != null) {
                    final FragmentTransaction transaction2 = manager2.beginTransaction();
                    transaction2.replace(R.id.container, new WebViewFragment());
                    transaction2.addToBackStack(TAG);
                    transaction2.commit();
                    break;
                }
                // without a fragment manager this falls through to the next case

            case 7:
                // Unlike the rate row, this link is written in code rather than read from a string
                // resource. The same resolve check guards the start.
                final Uri buyUri = Uri.parse("market://details?id=com.norlelor.mycurrency");
                Intent buyIntent = new Intent(Intent.ACTION_VIEW, buyUri);

                if ((getActivity() == null) || buyIntent.resolveActivity(getActivity().getPackageManager()) == null) {
                    Toast.makeText(getActivity(), "No Google Play Store installed on device!", Toast.LENGTH_LONG).show();
                    break;
                } else {
                    startActivity(buyIntent);
                    break;
                }

            // The name and version rows have no click action. Taps on row 0 are counted by the
            // listener set in getView.
            case 0:
            case 1:
                break;
        }
    }


}
