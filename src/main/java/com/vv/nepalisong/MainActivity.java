/*
 * Shows the trending and user-choice fragments and starts the notification service, but only once
 * a user id is stored or the request for one has finished. With a stored id, onCreate goes
 * straight to showLists. Otherwise the device's ANDROID_ID is sent to the server, a non-null
 * answer is saved through Util, and showLists runs after both success and failure.
 */
package com.vv.nepalisong;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.vv.nepalisong.fragment.TrendingFragment;
import com.vv.nepalisong.fragment.UserChoiceFragment;
import com.vv.nepalisong.services.ApiClient;
import com.vv.nepalisong.services.ApiService;
import com.vv.nepalisong.services.MyNewIntentService;
import com.vv.nepalisong.util.Util;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the trending list over the user's choice. A new user first gets an id from the server;
 * the lists and the new-video notification need it.
 */
public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Util returns an empty string while no id is stored, so a non-empty value means the
        // server answered on an earlier launch.
        if (!Util.getUserId(this).isEmpty()) {
            showLists();
            return;
        }
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // ApiClient posts callbacks to the main looper, so showLists may commit fragments from
        // inside them.
        ApiClient.getClient().create(ApiService.class).getUserId(deviceId).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // A null body leaves no id stored, so the next launch asks again.
                if (response.body() != null) {
                    Util.setUserId(MainActivity.this, response.body());
                }
                showLists();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Showing the lists without an id keeps the screen from staying empty when the
                // request fails.
                showLists();
            }
        });
    }

    private void showLists() {
        // The fragments are created here rather than in onCreate so that, on a first launch, they
        // start only after the id has been stored.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.trending, new TrendingFragment())
                .replace(R.id.userChoice, new UserChoiceFragment())
                .commit();
        // ContextCompat uses startForegroundService on Android O and later, and plain startService
        // before that.
        ContextCompat.startForegroundService(this, new Intent(this, MyNewIntentService.class));
    }
}
