/*
 * Talks to the recipe server over OkHttp: it sends the local database's version data to an update
 * endpoint and hands the JSON reply to DatabaseManager, requests the database version, and builds
 * URLs for recipe images and other paths. All requests go through one shared client and are
 * enqueued asynchronously, so callbacks run on OkHttp's background threads rather than the UI
 * thread.
 */
package com.torsavo.miasmat.network;

import android.content.Context;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.torsavo.miasmat.database.DatabaseManager;
import com.torsavo.miasmat.database.IngredientTable;
import com.torsavo.miasmat.database.RecipeTable;
import com.torsavo.miasmat.database.VersionTable;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerApi {

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();


    public static void uploadDatabase(final Context context) {

        JSONArray recipeVersions = RecipeTable.queryVersions(context);
        JSONArray ingredientVersions = IngredientTable.getIdVersions(context);
        JSONObject dbVersions = VersionTable.getVersions(context);

        JSONObject jsonObject = new JSONObject();

        // If any put fails, the exception is ignored and the finally block still posts the object
        // with whatever keys were already added.
        try {

            jsonObject.put("mm_recipes", recipeVersions);
            jsonObject.put("mm_ingredients", ingredientVersions);
            jsonObject.put("mm_versions", dbVersions);

        } catch (Exception ignored) {
        } finally {

            postToAppUpdate(jsonObject, new Callback() {

                // A failed request is dropped silently, and updateDatabase is not called.
                @Override public void onFailure(Request request, IOException exception) { }

                @Override public void onResponse(Response response) {

                    try {

                        // Runs on OkHttp's callback thread; a body that is not JSON, or an error
                        // thrown by updateDatabase, is printed and otherwise ignored.
                        DatabaseManager.updateDatabase(new JSONObject(response.body().string()), context);

                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
        }
    }

    public static void postToAppUpdate(JSONObject requestJson, Callback callback) {

        // Builds base + "/wp-json/miasmatapp/v1/app_update"; HttpUrl.parse needs getBaseUrl to
        // return a full http or https URL.
        HttpUrl url = HttpUrl.parse(getBaseUrl()).newBuilder()
                .addPathSegment("wp-json")
                .addPathSegment("miasmatapp")
                .addPathSegment("v1")
                .addPathSegment("app_update")
                .build();

        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, requestJson.toString());

        Request request = new Request.Builder()
                .post(body)
                .url(url)
                .build();

        // The timeout is set on the shared client right before each call: 10 seconds here, 2 for
        // the version check.
        HTTP_CLIENT.setConnectTimeout(10L, TimeUnit.SECONDS);

        HTTP_CLIENT.newCall(request).enqueue(callback);
    }

    public static void checkDbVersion(Callback callback) {

        // Same path prefix ending in db_version, sent as a GET since the request has no body.
        HttpUrl url = HttpUrl.parse(getBaseUrl()).newBuilder()
                .addPathSegment("wp-json")
                .addPathSegment("miasmatapp")
                .addPathSegment("v1")
                .addPathSegment("db_version")
                .build();

        Request request = new Request.Builder()
                .url(url)
                .build();

        HTTP_CLIENT.setConnectTimeout(2L, TimeUnit.SECONDS);

        HTTP_CLIENT.newCall(request).enqueue(callback);
    }

    /**
     * E.g. "a/b" becomes base + "/a/b"; an argument that starts with a slash gives a double slash.
     */
    public static String getFullUrl(String appendedUrl) {
        return getBaseUrl() + "/" + appendedUrl;
    }

    public static String getRecipeImageUrl(int recipeId, int width) {
        // Recipe 42 at width 480 gives base + "/wp-content/uploads/app/w480/42.JPG".
        return getBaseUrl() + "/wp-content/uploads/app/w" + width + "/" + recipeId + ".JPG";
    }

    /**
     * This has no trailing slash. getFullUrl and the image URLs depend on that. The system
     * property "miasmat.server.url" (scheme, host and port, e.g. "http://127.0.0.1:8080") points
     * the app at another recipe server; the given address is the default.
     */
    public static String getBaseUrl() {
        return System.getProperty(BASE_URL_PROPERTY, "https://www.recipeblog.example");
    }

    public static final String BASE_URL_PROPERTY = "miasmat.server.url";
}
