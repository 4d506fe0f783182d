/*
 * Robolectric tests of three things the app's start depends on. The first test covers what the
 * first database open builds and imports. The second covers unit conversion through the stored
 * conversion rows and the per-recipe densities. The third covers how amounts are written under the
 * fraction and decimal-separator preferences. Each test calls TestApp.reset() first, and the first
 * test expects the stored database version to be 1 at that point.
 */
package com.torsavo.miasmat.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.TestApp;
import com.torsavo.miasmat.database.DatabaseManager;
import com.torsavo.miasmat.database.WpTermsTable;
import com.torsavo.miasmat.preferences.AppPreferences;
import com.torsavo.miasmat.util.TextFormatter;
import com.torsavo.miasmat.util.UnitConverter;
import com.torsavo.miasmat.util.UnitSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the start job rests on: the first-start import, unit conversion, number formatting. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    /**
     * The Robolectric application context, taken again before every test.
     */
    private Context context;

    @Before
    public void setUp() {
        TestApp.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the first column of the first row, meant for SELECT COUNT(*), which always yields
     * exactly one row; the cursor is closed before the value is returned.
     */
    private int count(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void firstOpenCreatesEveryTableAndImportsTheAsset() {
        assertEquals(1, AppPreferences.getDatabaseVersion(context)); // R.integer.mm_no_database_version
        // The first getDatabase call in the test is the one expected to create the tables and
        // import the asset, and every query below runs on this handle.
        SQLiteDatabase db = DatabaseManager.getDatabase(context);

        assertEquals(16, count(db, "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND (name LIKE 'mm_%' OR name LIKE 'wp_%')"));
        // Seven recipes and seven posts, one post per bundled recipe, matching the seven names
        // StartTest expects on the main screen.
        assertEquals(7, count(db, "SELECT COUNT(*) FROM mm_recipes"));
        assertEquals(7, count(db, "SELECT COUNT(*) FROM wp_posts"));
        // Every ingredient line reaches an ingredient with a shop group (the joins need both).
        assertEquals(count(db, "SELECT COUNT(*) FROM mm_ingredient_in_recipe"), count(db,
                "SELECT COUNT(*) FROM mm_ingredient_in_recipe ir JOIN mm_ingredients i ON i._id = ir.ingredient_id"
                        + " JOIN mm_shop_groups g ON g._id = i.group_id"));
        // The import stores the asset's MM_DATABASE_VERSION.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context)
                .contains(context.getString(R.string.mm_preferences_database_version_key)));
        // The version is 1 both before and after the import, so the key check above is what shows
        // the import wrote it; this line pins its value.
        assertEquals(1, AppPreferences.getDatabaseVersion(context));
        assertTrue(DatabaseManager.isReady());

        // With no recipes category (as before the first sync) the lookup gives null.
        db.execSQL("DELETE FROM wp_terms");
        // Once every wp_terms row is deleted, no category remains for the lookup to find, and the
        // result must be null rather than an exception.
        assertNull(WpTermsTable.findRecipesCategory(context));
    }

    @Test
    public void unitConverterConvertsWithinAndAcrossDimensions() {
        // The factors below are only right after setup has read the unit tables, which is why
        // setup runs again once rows are inserted below.
        UnitSetup.setup(context);
        assertTrue(UnitSetup.isSetup());

        // Within one dimension, through mm_conversions.
        assertEquals(0.1f, UnitConverter.getConversionFactor("dl", "l", 0, 0), 1e-6);
        assertEquals(1000f, UnitConverter.getConversionFactor("kg", "g", 0, 0), 1e-3);
        assertEquals(3f, UnitConverter.getConversionFactor("ss", "ts", 0, 0), 1e-4);
        // A pair stored in one direction only is converted by its inverse.
        SQLiteDatabase db = DatabaseManager.getDatabase(context);
        db.execSQL("INSERT INTO mm_units (name, unit, type) VALUES ('kopp', 'kopp', 'volume')");
        db.execSQL("INSERT INTO mm_conversions (convert_from, convert_to, type, factor) VALUES ('kopp', 'dl', 'volume', 2.5)");
        // Run again so the kopp unit and its conversion row just inserted are picked up.
        UnitSetup.setup(context);
        // Only kopp to dl is stored, as 2.5, so dl to kopp is taken as its inverse: 1 / 2.5 = 0.4.
        assertEquals(0.4f, UnitConverter.getConversionFactor("dl", "kopp", 0, 0), 1e-6);

        // Across dimensions, through grams per deciliter and grams per piece.
        assertEquals(60f, UnitConverter.getConversionFactor("dl", "g", 60, 0), 1e-4);
        assertEquals(9f, UnitConverter.getConversionFactor("ss", "g", 60, 0), 1e-4);
        assertEquals(0.12f, UnitConverter.getConversionFactor("stk", "kg", 0, 120), 1e-6);
        assertEquals(2f, UnitConverter.getConversionFactor("dl", "stk", 100, 50), 1e-5);

        // NaN where it cannot convert.
        assertTrue(Float.isNaN(UnitConverter.getConversionFactor("dl", "g", 0, 0)));
        // NaN when a needed density is 0, as for dl to g with 0 g/dl or stk to dl with no grams
        // per piece, and also for boks even with both densities set.
        assertTrue(Float.isNaN(UnitConverter.getConversionFactor("boks", "g", 60, 60)));
        assertTrue(Float.isNaN(UnitConverter.getConversionFactor("stk", "dl", 100, 0)));
    }

    @Test
    public void amountsFollowTheFractionAndSeparatorSettings() {
        // A bare Activity, used only as the context the formatter is given.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Fills in defaults from the preferences XML without overwriting values already stored.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
        // The formatter has to be initialised again after the separator setting changes, as it is
        // below.
        TextFormatter.initDecimalFormat(context);
        // Defaults: fractions and decimal comma.
        assertEquals("1/2 dl", TextFormatter.formatScaledAmount(activity, 0, 4, 0.5f, "dl"));
        // Under the same defaults some results come out as fractions (1/2, 3/4) and this one as a
        // decimal with a comma.
        assertEquals("1,5 dl", TextFormatter.formatScaledAmount(activity, 6, 4, 1f, "dl"));
        assertEquals("3/4 ts", TextFormatter.formatScaledAmount(activity, 3, 4, 1f, "ts"));

        // commit() writes synchronously, so both values are stored before initDecimalFormat reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.mm_preferences_numbers_as_fractions_key), false)
                .putBoolean(context.getString(R.string.mm_preferences_comma_as_decimal_separator_key), false)
                .commit();
        TextFormatter.initDecimalFormat(context);
        assertEquals("0.5 dl", TextFormatter.formatScaledAmount(activity, 0, 4, 0.5f, "dl"));
        // With fractions off, a third is written with two decimals.
        assertEquals("0.33 stk", TextFormatter.formatScaledAmount(activity, 1, 3, 1f, "stk"));
        // An empty unit gives null instead of a string.
        assertEquals(null, TextFormatter.formatScaledAmount(activity, 0, 4, 1f, ""));
    }
}
