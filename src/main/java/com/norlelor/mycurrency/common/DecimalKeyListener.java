/*
 * Keeps numeric input to digits plus at most one decimal separator of the default locale.
 * NumberKeyListener first strips characters that are not accepted. This filter then removes any
 * incoming separator that would make a second one.
 */
package com.norlelor.mycurrency.common;

import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

import java.text.DecimalFormatSymbols;

/**
 * Key listener that accepts digits and at most one decimal separator
 */
public class DecimalKeyListener extends NumberKeyListener {

    private final char[] acceptedChars;
    private final char separator;

    public DecimalKeyListener() {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        separator = symbols.getDecimalSeparator();
        acceptedChars = ("0123456789" + symbols.getDecimalSeparator()).toCharArray();
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // super.filter() returns null when it changes nothing; otherwise its result becomes the
        // range to check, indexed from 0.
        CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);
        if (filtered != null) {
            source = filtered;
            start = 0;
            end = filtered.length();
        }

        int destLen = dest.length();
        int separatorPos = -1;

        // find the existing separator
        for (int i = 0; i < dstart; i++) {
            if (dest.charAt(i) == separator) {
                separatorPos = i;
            }
        }
        for (int i = dend; i < destLen; i++) {
            if (dest.charAt(i) == separator) {
                separatorPos = i;
            }
        }

        SpannableStringBuilder filteredStringBuilder = null;
        // Scanning from the end keeps the rightmost incoming separator and keeps lower builder
        // indexes valid while deleting; pasting "1.2.3" into an empty field gives "12.3".
        for (int i = end - 1; i >= start; i--) {
            boolean delete = false;
            char current = source.charAt(i);
            if (current == separator) {
                if (separatorPos >= 0) {
                    // already have a separator, remove new one
                    delete = true;
                } else {
                    separatorPos = i;
                }
            }

            if (delete) {
                // A lone rejected separator, such as "." typed into "12.5", is refused with an
                // empty string.
                if (end == start + 1) {
                    return "";
                } else {
                    if (filteredStringBuilder == null) {
                        filteredStringBuilder = new SpannableStringBuilder(source, start, end);
                    }
                    filteredStringBuilder.delete(i - start, i + 1 - start);
                }
            }
        }

        if (filteredStringBuilder != null) {
            return filteredStringBuilder;
        } else if (filtered != null) {
            return filtered;
        } else {
            // Null means the input is accepted unchanged.
            return null;
        }
    }

    @Override
    protected char[] getAcceptedChars() {
        return acceptedChars;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_NULL;
    }
}
