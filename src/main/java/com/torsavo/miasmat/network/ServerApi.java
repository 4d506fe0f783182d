package com.torsavo.miasmat.network;

import android.content.Context;

import com.b.a.f;
import com.b.a.q;
import com.b.a.s;
import com.b.a.t;
import com.b.a.v;
import com.b.a.w;
import com.b.a.x;
import com.torsavo.miasmat.database.DatabaseManager;
import com.torsavo.miasmat.database.IngredientTable;
import com.torsavo.miasmat.database.RecipeTable;
import com.torsavo.miasmat.database.VersionTable;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerApi {

    private static final s JSON_MEDIA_TYPE = s.a("application/json; charset=utf-8");
    private static final t HTTP_CLIENT = new t();


    public static void uploadDatabase(final Context context) {

        JSONArray recipeVersions = RecipeTable.queryVersions(context);
        JSONArray ingredientVersions = IngredientTable.getIdVersions(context);
        JSONObject dbVersions = VersionTable.getVersions(context);

        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("mm_recipes", recipeVersions);
            jsonObject.put("mm_ingredients", ingredientVersions);
            jsonObject.put("mm_versions", dbVersions);

        } catch (Exception ignored) {
        } finally {

            // This runs in finally, so the request is sent even when a put above throws. The body
            // then holds only the keys added before the failure.
            postToAppUpdate(jsonObject, new f() {

                @Override public void a(v request, IOException exception) { }

                @Override public void a(x response) {

                    try {

                        // The response body must be a JSON object. Parse or update failures are
                        // printed here and go no further.
                        DatabaseManager.updateDatabase(new JSONObject(response.f().e()), context);

                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
        }
    }

    public static void postToAppUpdate(JSONObject serverData, f callback) {

        q url = new q.a_2()
                .a("https")
                .b(getBaseUrl().replace("https://", ""))
                .c("wp-json")
                .c("miasmatapp")
                .c("v1")
                .c("app_update")
                .b();

        w body = w.a(JSON_MEDIA_TYPE, serverData.toString());

        v request = new v.a_2()
                .a(body)
                .a(url)
                .a();

        HTTP_CLIENT.a(10L, TimeUnit.SECONDS);

        HTTP_CLIENT.a(request).a(callback);
    }

    public static void checkDbVersion(f callback) {

        q url = new q.a_2()
                .a("https")
                .b(getBaseUrl().replace("https://", ""))
                .c("wp-json")
                .c("miasmatapp")
                .c("v1")
                .c("db_version")
                .b();

        v request = new v.a_2()
                .a(url)
                .a();

        HTTP_CLIENT.a(2L, TimeUnit.SECONDS);

        HTTP_CLIENT.a(request).a(callback);
    }

    /**
     * Inserts exactly one "/". For example, getFullUrl("x") gives the base plus "/x", and an
     * argument that already starts with "/" yields "//".
     */
    public static String getFullUrl(String appendedUrl) {
        return getBaseUrl() + "/" + appendedUrl;
    }

    /**
     * Recipe 42 at width 480 gives ".../uploads/app/w480/42.JPG". The extension is upper-case.
     */
    public static String getRecipeImageUrl(int recipeId, int width) {
        return "https://www.recipeblog.example/wp-content/uploads/app/w" + width + "/" + recipeId + ".JPG";
    }

    /**
     * This has no trailing slash. getFullUrl and the host built above depend on that.
     */
    public static String getBaseUrl() {
        return "https://www.recipeblog.example";
    }
}
