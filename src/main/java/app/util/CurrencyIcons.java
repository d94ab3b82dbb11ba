/*
 * Resolves a currency's icon by decoding the PNG stored under its code in the app's files
 * directory; when there is none, it paints a one-colour bitmap whose hue comes from the code's
 * hash. saveIcon writes to the same path that getIcon reads, and that path is the only state
 * shared between them.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.currency.Currency;

import com.norlelor.mycurrency.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import lib.core.util.Logger;

/**
 * Currency icons: the one saveIcon stored for a code, else a plain placeholder square whose
 * colour follows the code, so that rows stay told apart.
 */
public final class CurrencyIcons {

    private static final String TAG = Logger.tag(CurrencyIcons.class);

    private CurrencyIcons() {
    }

    /**
     * The code is used directly as the file name: files/currency_icons/<code>.png.
     */
    private static File iconFile(String code, Context context) {
        return new File(new File(context.getFilesDir(), "currency_icons"), code + ".png");
    }

    public static Drawable getIcon(Currency currency, Context context) {
        // decodeFile returns null when the file is missing or cannot be decoded, and either case
        // falls through to the placeholder.
        Bitmap bitmap = BitmapFactory.decodeFile(iconFile(currency.getCode(), context).getPath());
        if (bitmap == null) {
            int width = (int) context.getResources().getDimension(R.dimen.currency_icon_width);
            int height = (int) context.getResources().getDimension(R.dimen.currency_icon_height);
            // Math.max keeps each side at 1 or more, because createBitmap refuses a width or
            // height of 0.
            bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
            // Masking clears the sign bit, because % keeps a negative hash negative. Example:
            // "USD".hashCode() is 84326, and 84326 % 360 gives hue 86; String.hashCode is fixed by
            // the language, so a code gets the same colour on every run.
            float[] hsv = {(currency.getCode().hashCode() & 0x7fffffff) % 360, 0.6f, 0.8f};
            bitmap.eraseColor(Color.HSVToColor(hsv));
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Gives exactly the result of getIcon.
     */
    public static Drawable getDrawable(Currency currency, Context context) {
        return getIcon(currency, context);
    }

    /** Stores the icon fetched for a currency; a null icon stores nothing. */
    public static void saveIcon(Currency currency, Bitmap icon, Context context) {
        if (icon == null) {
            return;
        }
        File file = iconFile(currency.getCode(), context);
        // The result of mkdirs is not checked; if the folder is still missing, FileOutputStream
        // throws an IOException, which the catch logs.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger.logError(TAG, "saveIcon: " + currency.getCode(), e);
        }
    }
}
