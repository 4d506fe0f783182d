/*
 * Turns amounts, units, dates and arrays into display text, and styles shopping-list rows. Every
 * decimal path uses one shared DecimalFormat that initDecimalFormat builds from the separator
 * preference, so that call must come first. formatAmount picks a recipe path or a shop-group path
 * from the list mode. Both paths test units through convertAmount or canConvert, then read the
 * fraction preference to choose fraction or decimal text. The strike-through helpers toggle a
 * paint flag and switch the text appearance between two gray styles.
 */
package com.torsavo.miasmat.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.dao.Ingredient;
import com.torsavo.miasmat.dao.shoppinglist.ShoppingListManager;
import com.torsavo.miasmat.preferences.AppPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;

public class TextFormatter {

    /**
     * Shared by every decimal path, formatFraction included. It stays null until initDecimalFormat
     * runs, and a formatting call before then throws NullPointerException.
     */
    private static DecimalFormat decimalFormat;

    public static String formatAmount(Context context, float amount, ShoppingListManager.ListMode listMode, Ingredient ingredient) {

        String text = null;

        // Recipe modes convert to the base unit when they can; shop-group modes print the amount
        // as passed in. Any mode not listed here leaves text null.
        switch (listMode) {

            case BY_RECIPE_ASCENDING:
            case BY_RECIPE_DESCENDING:
                text = formatByRecipe(context, amount, ingredient);
                break;
            case BY_SHOP_GROUP:
            case BY_SHOP_GROUP_SUMMING:
                text = formatByShopGroup(context, amount, ingredient);
                break;
        }
        return text;
    }

    private static String formatByShopGroup(Context context, float amount, Ingredient ingredient) {

        String unit;

        // Only the unit label depends on canConvert; the amount is printed unconverted. For
        // example, amount 2 with a convertible unit prints "2 " followed by the base unit.
        if (canConvert(ingredient)) {
            unit = ingredient.getBaseUnit();
        } else {
            unit = ingredient.getUnit();
        }

        // The preference is read on every call, so a changed fraction setting applies to the next
        // line without reinitialising anything.
        if (AppPreferences.isNumbersAsFractions(context)) {
            return formatFraction(amount) + " " + unit;
        } else {
            return decimalFormat.format(amount) + " " + unit;
        }
    }

    /**
     * If convertAmount returns NaN, the original amount is shown with the getUnit unit.
     * Otherwise the converted amount is shown with the getBaseUnit unit.
     */
    private static String formatByRecipe(Context context, float amount, Ingredient ingredient) {

        // When the unit already equals the base unit, convertAmount returns the amount unchanged
        // rather than NaN, so the base-unit branch is taken.
        float converted = convertAmount(amount,
                ingredient.getUnit(),
                ingredient.getBaseUnit(),
                ingredient.getGramsPerDeciliter(),
                ingredient.getGramsPerDimensionless()
        );

        if (Float.isNaN(converted)) {

            if (AppPreferences.isNumbersAsFractions(context)) {
                return formatFraction(amount) + " " + ingredient.getUnit();
            } else {
                return decimalFormat.format(amount) + " " + ingredient.getUnit();
            }
        } else {

            if (AppPreferences.isNumbersAsFractions(context)) {
                return formatFraction(converted) + " " + ingredient.getBaseUnit();
            } else {
                return decimalFormat.format(converted) + " " + ingredient.getBaseUnit();
            }
        }
    }

    public static String formatScaledAmount(Activity activity, int newServings, float defaultServings, float amount, String uom) {
        // A missing unit, including the literal text "null", yields null rather than a bare
        // number.
        if (uom == null || uom.isEmpty() || uom.equals("null")) {
            return null;
        } else if (AppPreferences.isNumbersAsFractions(activity)) {
            if (newServings == 0) {
                // no scaling:
                return formatFraction(amount) + " " + uom;
            } else {
                // Scaling is linear: 4 servings from a default of 2 with amount 0.25 gives 0.5,
                // which prints as "1/2".
                return formatFraction(newServings * amount / defaultServings) + " " + uom;
            }
        } else {
            if (newServings == 0) {
                // no scaling:
                return decimalFormat.format(amount) + " " + uom;
            } else {
                // For example, 3 servings from a default of 2 with amount 1.5 gives 2.25, which
                // prints as "2.25" (or "2,25").
                return decimalFormat.format(newServings * amount / defaultServings) + " " + uom;
            }
        }
    }

    public static String formatFraction(float amount) {
        // Amounts of one or more stay decimal, so 1.5 prints "1.5" and never a mixed fraction.
        if (amount >= 1.0f) {
            return decimalFormat.format(amount);
        } else if (isApproximately(amount, 0.5f)) {
            return "1/2";
        } else if (isApproximately(amount, 0.25f)) {
            return "1/4";
        } else if (isApproximately(amount, 0.33f)) {
            return "1/3";
        } else if (isApproximately(amount, 0.75f)) {
            return "3/4";
        } else if (isApproximately(amount, 0.67f)) {
            return "2/3";
        } else {
            return decimalFormat.format(amount);
        }
    }

    public static float convertAmount(float amount, String fromUnit, String toUnit, float gramsPerDeciliter, float gramsPerDimensionless) {

        // Identical unit strings skip the lookup. Otherwise a NaN factor marks the pair as not
        // convertible and is passed on, so callers fall back to the original unit.
        if (fromUnit.compareTo(toUnit) != 0) {

            float factor = UnitConverter.getConversionFactor(fromUnit, toUnit, gramsPerDeciliter, gramsPerDimensionless);
            if (Float.isNaN(factor)) {
                return Float.NaN;
            } else {
                return factor * amount;
            }
        }
        return amount;
    }

    public static boolean canConvert(Ingredient ingredient) {
        // Uses the same test as convertAmount: the units are identical, or the converter gives a
        // factor that is not NaN.
        return ingredient.getUnit().compareTo(ingredient.getBaseUnit()) == 0 || !Float.isNaN(UnitConverter.getConversionFactor(
                ingredient.getUnit(),
                ingredient.getBaseUnit(),
                ingredient.getGramsPerDeciliter(),
                ingredient.getGramsPerDimensionless()));
    }

    /**
     * Always decimal, whatever the fraction preference; for example, 1.25 with "dl" gives "1.25
     * dl".
     */
    public static String formatWithUnit(float amount, String unit) {
        return decimalFormat.format(amount) + " " + unit;
    }

    public static String capitalize(String text) {

        // Upper-cases only the first character. An empty string throws
        // StringIndexOutOfBoundsException from substring.
        return text.substring(0, 1).toUpperCase() + text.substring(1);

    }

    private static boolean isApproximately(float amount, float fraction) {

        // The band is inclusive: 0.255 matches 0.25, but 0.27 does not.
        return amount <= fraction + 0.01f && amount >= fraction - 0.01f;

    }

    public static void initDecimalFormat(Context context) {

        // The symbols are built from scratch on every call, so calling again after the preference
        // changes switches the separator.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();

        if (AppPreferences.isCommaDecimalSeparator(context)) {
            symbols.setDecimalSeparator(',');
        } else {
            symbols.setDecimalSeparator('.');
        }

        symbols.setGroupingSeparator(' ');

        // The pattern "#.##" keeps at most two decimals and drops trailing zeros: 2.0 prints "2",
        // 0.333 prints "0.33", and 1.5 prints "1,5" when the comma is preferred.
        decimalFormat = new DecimalFormat("#.##", symbols);
    }

    /**
     * Lets callers check whether initDecimalFormat has run before they call any formatting method.
     */
    public static boolean isDecimalFormatReady() {
        return decimalFormat != null;
    }

    /**
     * Strikes through and greys both texts; the two-argument form below does the same for a single
     * TextView.
     */
    public static void applyStrikeThrough(TextView name, TextView countAndUnit, View layout) {

        applyStrikeThroughStyle(name);
        applyStrikeThroughStyle(countAndUnit);
        applyStrikeThroughView(layout);
    }

    public static void applyStrikeThrough(TextView text, View layout) {

        applyStrikeThroughStyle(text);
        applyStrikeThroughView(layout);
    }

    public static void removeStrikeThrough(TextView name, TextView countAndUnit, View layout) {

        removeStrikeThroughStyle(name);
        removeStrikeThroughStyle(countAndUnit);
        removeStrikeThroughView(layout);
    }

    public static void removeStrikeThrough(TextView text, View layout) {

        removeStrikeThroughStyle(text);
        removeStrikeThroughView(layout);
    }

    private static void applyStrikeThroughView(View view) {

    }

    private static void removeStrikeThroughView(View view) {

    }

    private static void applyStrikeThroughStyle(TextView textView) {

        // OR adds the strike-through bit and keeps every other paint flag;
        // removeStrikeThroughStyle clears the same bit with AND-NOT.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // Below API 23 only the setTextAppearance overload that takes a Context exists; the
        // single-argument form arrived in M.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            textView.setTextAppearance(textView.getContext(), R.style.MiasMatTheme_TextColorSelectedItemGray);
        } else {
            textView.setTextAppearance(R.style.MiasMatTheme_TextColorSelectedItemGray);
        }
    }

    private static void removeStrikeThroughStyle(TextView textView) {

        // Clears only the strike-through bit, then restores the dark gray style that is the
        // counterpart of the selected-item gray.
        textView.setPaintFlags(textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            textView.setTextAppearance(textView.getContext(), R.style.MiasMatTheme_TextColorDarkGray);
        } else {
            textView.setTextAppearance(R.style.MiasMatTheme_TextColorDarkGray);
        }
    }


    public static String currentDateTime() {

        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int seconds = cal.get(Calendar.SECOND);
        // Builds a zero-padded 24-hour timestamp of the form YYYY-MM-DD HH:MM:SS; for example,
        // month 3 and minute 7 become "03" and "07".
        return String.format("%04d", year) + '-' + String.format("%02d", month) + '-' + String.format("%02d", day) + ' ' + String.format("%02d", hour) + ':' + String.format("%02d", minute) + ':' + String.format("%02d", seconds);
    }

    public static String currentDateText() {

        Calendar cal = Calendar.getInstance();
        int month = cal.get(Calendar.MONTH);
        String monthText = null;
        // Maps the month to a lower-case Norwegian name. The default prints the raw zero-based
        // MONTH value if the month falls outside January to December.
        switch (month) {
            case Calendar.JANUARY:
                monthText = "januar";
                break;
            case Calendar.FEBRUARY:
                monthText = "februar";
                break;
            case Calendar.MARCH:
                monthText = "mars";
                break;
            case Calendar.APRIL:
                monthText = "april";
                break;
            case Calendar.MAY:
                monthText = "mai";
                break;
            case Calendar.JUNE:
                monthText = "juni";
                break;
            case Calendar.JULY:
                monthText = "juli";
                break;
            case Calendar.AUGUST:
                monthText = "august";
                break;
            case Calendar.SEPTEMBER:
                monthText = "september";
                break;
            case Calendar.OCTOBER:
                monthText = "oktober";
                break;
            case Calendar.NOVEMBER:
                monthText = "november";
                break;
            case Calendar.DECEMBER:
                monthText = "desember";
                break;
            default:
                monthText = Integer.toString(month);
                break;
        }

        int day = cal.get(Calendar.DAY_OF_MONTH);
        int year = cal.get(Calendar.YEAR);
        return formatDate(day, monthText, year);
    }

    private static String formatDate(int day, String month, int year) {
        // For example, day 5 in May gives "5. mai " followed by the year.
        return day + ". " + month + " " + year;
    }

    public static String formatIntArray(int[] values) {
        // Null and empty both give "()". Otherwise the values are joined with commas and no
        // spaces, so {1,2,3} gives "(1,2,3)".
        if (values == null || values.length == 0) {
            return "()";
        }
        String text = "(";
        // The loop stops one short so that the last value is appended with the closing parenthesis
        // instead of a trailing comma.
        for (int i = 0; i < values.length - 1; i++) {
            text = text + values[i] + ",";
        }
        text = text + values[values.length - 1] + ")";
        return text;
    }

    public static String formatStringArray(String[] values) {
        // Same shape as formatIntArray, but each value is wrapped in double quotes, so {"a","b"}
        // gives ("a","b").
        if (values == null || values.length == 0) {
            return "()";
        }
        String text = "(";
        for (int i = 0; i < values.length - 1; i++) {
            text = text + "\"" + values[i] + "\",";
        }
        text = text + "\"" + values[values.length - 1] + "\")";
        return text;
    }

    public static String urlEncode(String text) {
        try {
            // Form-encodes the text: a space becomes "+" and non-ASCII letters become
            // percent-escaped UTF-8 bytes, so "salt og pepper" gives "salt+og+pepper".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            // UTF-8 should be supported in Android
        }
        // Reached only when the encoding call threw; the checked exception becomes an unchecked
        // one here.
        throw new RuntimeException("URLEncoder.encode() failed for " + text);
    }

    public static SpannableString accentColored(Context context, CharSequence title) {

        SpannableString spannableString = new SpannableString(title);
        // The span runs from 0 to title.length(), so every character takes the accent colour; an
        // empty title gets a zero-length span.
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.mm_color_accent)), 0, title.length(), 0);
        return spannableString;
    }

}
