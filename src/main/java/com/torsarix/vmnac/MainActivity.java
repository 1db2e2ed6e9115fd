/*
 * Shows the start screen and, when its button is tapped, hands the fixed portal address to
 * whatever app handles web links, so onboarding continues in a browser rather than inside this
 * app.
 */
package com.torsarix.vmnac;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class MainActivity extends AppCompatActivity {

    private static final String VMNAC_URL = "https://portal.onboarding.example/?origin=ecconnect";
    private Button openVMNAC;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        openVMNAC = findViewById(R.id.open_vmnac_button);
        openVMNAC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with an https Uri lets the system choose a browser to open the
                // address.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(VMNAC_URL));
                startActivity(i);
            }
        });
    }
}
