/*
 * Launches the app under Robolectric with the local RatesServer running, lays the window out at a
 * phone's pixel size, prints the base currency, the amount and each visible converter row, and
 * saves a PNG of the drawn screen. The server is started first and stopped in the finally block
 * whatever happens in between.
 */
package com.norlelor.mycurrency;

import static com.norlelor.mycurrency.AppTestSupport.waitUntil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.currency.Currency;

import com.norlelor.mycurrency.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stub.server.RatesServer;

/**
 * The README's start command (not one of the tests): runs the app as Android would, under
 * Robolectric, with the server stand-in up. It prints what the converter shows and saves a
 * screenshot to target/converter.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server URL is published before the providers and the activity start, and the finally
        // block releases the port even if a step fails.
        RatesServer server = AppTestSupport.startServer();
        try {
            AppTestSupport.startProviders();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.converter_list);
            // The adapter is set asynchronously, so the rows exist only after this wait.
            waitUntil("the converter list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);

            View screen = activity.getWindow().getDecorView();
            // 1233 × 2673 px is the configured w411dp-h891dp at xxhdpi, since 411 × 3 = 1233 and
            // 891 × 3 = 2673; an exact measure and layout give every view a size before rows are
            // read or drawn.
            screen.measure(View.MeasureSpec.makeMeasureSpec(1233, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2673, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 1233, 2673);

            Spinner spinner = activity.findViewById(R.id.spinner_base_currency);
            TextView amount = activity.findViewById(R.id.listconvert_numberfield);
            Currency base = (Currency) spinner.getSelectedItem();
            System.out.println("Base currency: " + base.getCode() + "  " + base.name);
            System.out.println("Amount: " + amount.getText());
            // Only bound children are printed, meaning the rows that fit in the laid-out height.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                TextView code = row.findViewById(R.id.tf_currency_code);
                TextView name = row.findViewById(R.id.tf_currency_name);
                TextView rate = row.findViewById(R.id.tf_currency_rate);
                TextView footer = row.findViewById(R.id.tf_footer);
                // The name and rate views are read only when the code view exists; a child with
                // neither a code nor a footer view is skipped.
                if (code != null) {
                    System.out.println("  " + code.getText() + "  " + name.getText() + "  " + rate.getText());
                } else if (footer != null) {
                    System.out.println("Footer: " + footer.getText());
                }
            }

            // The bitmap takes the laid-out decor size, and the NATIVE graphics mode makes draw
            // render real pixels into it.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and FileOutputStream throws if the
            // target directory does not exist.
            File png = new File("target/converter.png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
