/*
 * Takes the data Uri the activity was launched with, reads its token and identifier query
 * parameters, asks OnboardingService for a WiFiProfile, turns it into a WifiConfiguration and
 * passes that to Utils.connectToRouter. The result is shown on this screen: a success icon and
 * text, or an error icon with a back button that restarts MainActivity in a fresh task. The
 * configured flag links the asynchronous callback to onResume, which closes the screen once a
 * connection has been reported as made.
 */
package com.torsarix.vmnac;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsarix.vmnac.eap.Utils;
import com.torsarix.vmnac.exceptions.KeyStoreLockedException;
import com.torsarix.vmnac.rest.OnboardingService;
import com.torsarix.vmnac.rest.models.WiFiProfile;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Activity responsible for configuring WiFi via the rest of the application and displaying result to the user
 */
public class WifiConfigActivity extends AppCompatActivity {

    /**
     * Set only inside the REST callback, from the result of Utils.connectToRouter; onResume reads
     * it to decide whether to close the screen.
     */
    private boolean configured = false;
    private Uri uri;

    private ImageView resultIcon;
    private TextView resultSuccessText;
    private TextView resultSuccessDesc;
    private TextView resultErrorText;
    private Button buttonBack;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wifi_config);

        resultIcon = findViewById(R.id.result_icon);
        resultSuccessText = findViewById(R.id.result_success_text);
        resultSuccessDesc = findViewById(R.id.result_success_desc);
        resultErrorText = findViewById(R.id.result_error_text);
        buttonBack = findViewById(R.id.back_button);

        // May be null when the activity is started without a data Uri; configureDevice then does
        // nothing and the layout stays as inflated.
        uri = getIntent().getData();

        configureDevice(uri);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume after onCreate the request is still pending, so configured is false
        // and the screen stays; a later resume after success, such as returning from another app,
        // finishes it.
        if(configured) {
            finish();
        }
    }


    /**
     * Sends request to Onboarding REST API to configure device based on parameters from the OpenVMNAC URI.
     * @param data Data URI provided by OpenVMNAC PORTAL
     */
    private void configureDevice(Uri data) {

        if(data != null) {

            // Shown before the request is sent and dismissed by displaySuccess or displayError,
            // which is why both receive it.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.configuring_device));
            progressDialog.show();

            Log.d("Remove", data.buildUpon().clearQuery().build().toString());

            // getQueryParameter returns null for a missing key, and that null is passed to the
            // service unchanged.
            String token = data.getQueryParameter("token");
            String identifier = data.getQueryParameter("identifier");

            OnboardingService.getInstance(getApplicationContext()).getWiFiProfile(token, identifier, new Callback<WiFiProfile>() {
                @Override
                public void onResponse(Response<WiFiProfile> response, Retrofit retrofit) {
                    // isSuccess is true only for HTTP status codes in the 200 range; any other
                    // status goes straight to displayError.
                    if(response.isSuccess()) {
                        WiFiProfile profile = response.body();

                        try {
                            // A null body or any exception while building the configuration falls
                            // to the outer catch and shows the error.
                            WifiConfiguration configuration = profile.getWifiConfiguration();

                            try {
                                // When Wi-Fi is off the user gets an alert and configured stays
                                // false, so the error view is shown as well.
                                if (Utils.isWifiEnabled(getApplicationContext()))
                                    configured = Utils.connectToRouter(getApplicationContext(), configuration, true);
                                else
                                    Utils.displayWiFiAlert(WifiConfigActivity.this);

                            } catch(KeyStoreLockedException e) {
                                // If the key store is locked the assignment never runs, so
                                // configured keeps its false value and the error branch below is
                                // taken.
                                e.printStackTrace();
                            }

                            if (configured) {
                                displaySuccess(getApplicationContext(), progressDialog);
                            } else {
                                displayError(getApplicationContext(), progressDialog);
                            }

                        } catch(Exception e) {
                            e.printStackTrace();
                            displayError(getApplicationContext(), progressDialog);
                        }


                    } else {
                        displayError(getApplicationContext(), progressDialog);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    // Called when no HTTP response is obtained at all, for example when the server
                    // cannot be reached.
                    displayError(getApplicationContext(), progressDialog);
                }
            });


        }



    }

    /**
     * Hide progress dialog and show success message to the user.
     * @param applicationContext Application context
     * @param progressDialog Progress Dialog showed to the user while the device is configured
     */
    private void displaySuccess(final Context applicationContext, ProgressDialog progressDialog) {
        if(progressDialog.isShowing())
            progressDialog.dismiss();

        resultIcon.setImageResource(R.drawable.ic_done);
        resultSuccessText.setText(R.string.success);
        resultSuccessDesc.setText(R.string.success_desc);
        // No back button on success; the screen is left by the user or closed by onResume.
        buttonBack.setVisibility(View.INVISIBLE);
    }

    /**
     * Hide progress dialog and show error message to the user.
     * @param applicationContext Application context
     * @param progressDialog Progress Dialog showed to the user while the device is configured
     */
    private void displayError(final Context applicationContext, ProgressDialog progressDialog){

        if(progressDialog.isShowing())
            progressDialog.dismiss();

        resultIcon.setImageResource(R.drawable.ic_report_problem);
        resultErrorText.setText(R.string.error);
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), MainActivity.class);
                // NEW_TASK with CLEAR_TASK removes this activity and everything else in the task,
                // so MainActivity becomes the only screen and back does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

}
