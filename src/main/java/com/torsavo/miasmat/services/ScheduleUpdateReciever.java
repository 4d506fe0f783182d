package com.torsavo.miasmat.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.torsavo.miasmat.network.ServerApi;
import com.torsavo.miasmat.preferences.AppPreferences;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Started by MiasMatActivity on every creation. Asks the recipe server for its database version
 * ({"MM_DATABASE_VERSION": n}) and, when it is above the stored one, sends the local versions
 * with ServerApi.uploadDatabase, whose answer updates the database. Skips everything when the
 * download-on-Wi-Fi-only setting is on and the active network is not Wi-Fi.
 */
public class ScheduleUpdateReciever extends IntentService {

    public ScheduleUpdateReciever() {
        super("ScheduleUpdateReciever");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final Context context = getApplicationContext();

        if (AppPreferences.isDownloadOnWifiOnly(context) && !isOnWifi(context)) {
            return;
        }

        ServerApi.checkDbVersion(new Callback() {

            @Override public void onFailure(Request request, IOException exception) { }

            @Override public void onResponse(Response response) throws IOException {

                try {

                    int serverVersion = new JSONObject(response.body().string()).optInt("MM_DATABASE_VERSION");

                    if (serverVersion > AppPreferences.getDatabaseVersion(context)) {
                        ServerApi.uploadDatabase(context);
                    }

                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    private static boolean isOnWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
