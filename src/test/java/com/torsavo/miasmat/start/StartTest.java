/*
 * Robolectric test of the whole start. The launcher intent names LoadingAppActivity, and
 * TestApp.startMainScreen carries it through to MiasMatActivity. There the test checks two tab
 * titles and all seven bundled recipes, newest post first. The splash's setup-complete flag is
 * checked only after the main screen is up.
 */
package com.torsavo.miasmat.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.torsavo.miasmat.TestApp;
import com.torsavo.miasmat.activities.LoadingAppActivity;
import com.torsavo.miasmat.activities.MiasMatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The start job: launcher intent → splash with database import → main screen with the recipes. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsMainScreenListingBundledRecipes() {
        Intent launcher = TestApp.launcherIntent();
        assertEquals(LoadingAppActivity.class.getName(), launcher.getComponent().getClassName());

        // Takes the launcher intent through the splash screen and its import to the main screen.
        MiasMatActivity main = TestApp.startMainScreen(launcher);

        assertEquals(Arrays.asList("Oppskrifter", "Handleliste"), TestApp.tabTitles(main));
        List<String> names = TestApp.recipeNames(main);
        // Newest post first; all seven bundled recipes.
        assertEquals(Arrays.asList("Kanelboller", "Sjokoladekake", "Grovbrød", "Grønnsakslasagne",
                "Linsesuppe", "Ovnsbakt laks med brokkoli", "Kyllinggryte med ris"), names);
        assertTrue(LoadingAppActivity.isSetupComplete());
    }
}
