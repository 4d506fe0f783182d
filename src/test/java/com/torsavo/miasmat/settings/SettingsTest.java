/*
 * Tests the settings and About screens opened from the main screen's drawer, using the shared Ui
 * helpers. fromDrawer taps a drawer item and returns the activity the main screen then starts for
 * a result. openSettings checks that start, builds the settings activity and returns the fragment
 * tagged "settings_fragment". Settings are changed by tapping their rows in the fragment's list,
 * and their effects are checked on the formatted amounts, the window's keep-screen-on flag and the
 * "Analytics" log. Results from the settings screen are handed back to the main screen by hand.
 */
package com.torsavo.miasmat.settings;

import static com.torsavo.miasmat.lists.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.activities.AboutAppActivity;
import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.activities.MiasMatPreferencesActivity;
import com.torsavo.miasmat.util.TextFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Settings and About. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The seven switch settings; the order matches the expected values in the first test.
     */
    private static final int[] KEYS = {
            R.string.mm_preferences_numbers_as_fractions_key, R.string.mm_preferences_comma_as_decimal_separator_key,
            R.string.mm_preferences_download_on_wifi_only_key, R.string.mm_preferences_show_notifications_key,
            R.string.mm_preferences_shopping_list_keep_screen_on_key, R.string.mm_preferences_recipe_activity_keep_screen_on_key,
            R.string.mm_preferences_left_handed_layout_key};

    private MiasMatActivity activity;

    @Before
    public void setUp() {
        activity = start();
    }

    private ShadowActivity.IntentForResult fromDrawer(int id) {
        drawerItem(activity, id);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static TwoStatePreference setting(PreferenceFragment fragment, int key) {
        return (TwoStatePreference) fragment.findPreference(fragment.getString(key));
    }

    /** Taps the setting's row in the settings list, as a finger would. */
    private static void tap(PreferenceFragment fragment, TwoStatePreference setting) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compares by identity and clicks each row whose item is this preference.
            if (adapter.getItem(i) == setting) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean analyticsSent(String action, String label) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            // An event counts as sent if one message under the "Analytics" tag contains both the
            // action and the label.
            if (item.msg.contains(action) && item.msg.contains(label)) return true;
        }
        return false;
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private PreferenceFragment openSettings(ShadowActivity.IntentForResult started) {
        assertEquals(MiasMatPreferencesActivity.class.getName(), started.intent.getComponent().getClassName());
        // The main screen starts settings for a result with request code 1.
        assertEquals(1, started.requestCode);
        Activity settings = Robolectric.buildActivity(MiasMatPreferencesActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("settings_fragment");
    }

    @Test
    public void settingsScreenListsTheSevenSettingsWithTheValuesInForce() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.mm_preferences_left_handed_layout_key), true).commit();
        PreferenceFragment fragment = openSettings(fromDrawer(R.id.mm_navigationview_preferences));
        // Expected checked state of each key in KEYS order: all on except the Wi-Fi-only setting,
        // and left-handed is on because it was set above.
        boolean[] inForce = {true, true, false, true, true, true, true};
        for (int i = 0; i < KEYS.length; i++) {
            assertEquals(activity.getString(KEYS[i]), inForce[i], setting(fragment, KEYS[i]).isChecked());
        }
    }

    @Test
    public void changedSettingsReachTheAmountsAndAnalyticsAndUpReturns() {
        // With fractions on, half a decilitre formats as "1/2 dl".
        assertEquals("1/2 dl", TextFormatter.formatScaledAmount(activity, 0, 1f, 0.5f, "dl"));
        // On the shopping tab the keep-screen-on setting sets the window flag.
        activity.selectTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(keepsScreenOn());
        ShadowActivity.IntentForResult started = fromDrawer(R.id.mm_navigationview_preferences);
        PreferenceFragment fragment = openSettings(started);
        Activity settings = fragment.getActivity();

        tap(fragment, setting(fragment, R.string.mm_preferences_numbers_as_fractions_key));
        tap(fragment, setting(fragment, R.string.mm_preferences_comma_as_decimal_separator_key));
        tap(fragment, setting(fragment, R.string.mm_preferences_shopping_list_keep_screen_on_key));
        assertFalse(setting(fragment, R.string.mm_preferences_numbers_as_fractions_key).isChecked());
        // Turning the fractions setting off logs its action with "label=0".
        assertTrue(analyticsSent(settings.getString(R.string.mm_ga_event_settings_action_number_as_fractions), "label=0"));

        // The up button finishes the settings screen with RESULT_OK, which is then delivered to
        // the main screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // With fractions and the comma separator both turned off, the same amount formats as "0.5
        // dl", and the shopping tab no longer keeps the screen on.
        assertEquals("0.5 dl", TextFormatter.formatScaledAmount(activity, 0, 1f, 0.5f, "dl"));
        assertFalse(keepsScreenOn());
    }

    @Test
    public void aboutScreenShowsTheVersion() {
        ShadowActivity.IntentForResult started = fromDrawer(R.id.mm_navigationview_about_app);
        // The About screen is started for a result with request code 0.
        assertEquals(0, started.requestCode);
        Activity about = Robolectric.buildActivity(AboutAppActivity.class, started.intent).setup().get();
        TextView version = (TextView) about.findViewById(R.id.mm_about_app_version);
        // The version text is the leading string followed by "1.0".
        assertEquals(about.getString(R.string.mm_about_app_version_leading) + "1.0", version.getText().toString());
        assertNotNull(about.findViewById(R.id.mm_website_button));
    }
}
