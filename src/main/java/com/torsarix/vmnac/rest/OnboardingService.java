package com.torsarix.vmnac.rest;

import android.content.Context;

import com.torsarix.vmnac.BuildConfig;
import com.torsarix.vmnac.rest.models.WiFiProfile;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Retrofit;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Client of the Onboarding REST API. The system property "vmnac.api_url" replaces BuildConfig.API_URL as base URL.
 */
public class OnboardingService {

    private static OnboardingService instance;
    private final OnboardingApi api;

    interface OnboardingApi {
        @GET("profile")
        Call<WiFiProfile> getWiFiProfile(@Query("token") String token, @Query("identifier") String identifier);
    }

    private OnboardingService() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("vmnac.api_url", BuildConfig.API_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        api = retrofit.create(OnboardingApi.class);
    }

    public static synchronized OnboardingService getInstance(Context context) {
        if(instance == null) {
            instance = new OnboardingService();
        }
        return instance;
    }

    /**
     * Fetches the WiFi profile issued for the token and device identifier given by the portal.
     */
    public void getWiFiProfile(String token, String identifier, Callback<WiFiProfile> callback) {
        api.getWiFiProfile(token, identifier).enqueue(callback);
    }
}
