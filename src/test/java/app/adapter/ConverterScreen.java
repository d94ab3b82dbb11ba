package app.adapter;

import static com.norlelor.mycurrency.AppTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.activities.MainActivity;
import com.norlelor.mycurrency.model.database.CurrencyDBContract;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the converter screen tests share (not a test). */
public final class ConverterScreen {

    private ConverterScreen() {
    }

    /** Starts the converter and waits for its list. */
    public static ActivityController<MainActivity> open() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.converter_list);
        waitUntil("the converter list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        return controller;
    }

    /** The rows the list shows now, as "CODE amount". */
    public static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.converter_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView code = list.getChildAt(i).findViewById(R.id.tf_currency_code);
            if (code != null) {
                rows.add(code.getText() + " " + ((TextView) list.getChildAt(i).findViewById(R.id.tf_currency_rate)).getText());
            }
        }
        return rows;
    }

    /** The stored currencies that match, as "CODE display_order, ". */
    public static String stored(Activity activity, String selection, String order) {
        StringBuilder rows = new StringBuilder();
        try (Cursor c = activity.getContentResolver().query(CurrencyDBContract.CurrencyEntry.CONTENT_URI,
                new String[]{"code", "display_order"}, selection, null, order)) {
            while (c.moveToNext()) {
                rows.append(c.getString(0)).append(' ').append(c.getInt(1)).append(", ");
            }
        }
        return rows.toString();
    }

    /** A finger drawn across a row of the list, sideways by dx, in half a second. */
    public static void swipe(Activity activity, int row, int dx) {
        RecyclerView list = activity.findViewById(R.id.converter_list);
        rows(activity);
        View view = list.getChildAt(row);
        float y = (view.getTop() + view.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 540, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, 540 + dx * i / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 550, MotionEvent.ACTION_UP, 540 + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
