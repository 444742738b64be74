/*
 * A single-constant enum that serves as the entry point for server calls. Each call builds a new
 * Retrofit client with a Gson converter, so a change of host applies from the next call on. A
 * slash is appended because Retrofit rejects a base URL that does not end in one.
 */
package valmeMex.valmeMex.services;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.data.AppSheetShortcutInfo;

/**
 * The app's server calls, made against MainActivity.getAppSheetHost() as it stands at each call.
 */
public enum Services {
    APPSHEET;

    private interface AppSheetApi {
        @GET("api/shortcutinfo")
        Call<AppSheetShortcutInfo> getShortcutInfo(@Query("appId") String appId);
    }

    public Call<AppSheetShortcutInfo> getShortcutInfo(String appId) {
        return api().getShortcutInfo(appId);
    }

    private static AppSheetApi api() {
        return new Retrofit.Builder()
                .baseUrl(MainActivity.getAppSheetHost() + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(AppSheetApi.class);
    }
}
