package com.torsarix.vmnac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void openButtonOpensThePortal() throws Exception {
        Activity activity = Launcher.launch(null).get();
        assertTrue(activity instanceof MainActivity);

        activity.findViewById(R.id.open_vmnac_button).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://portal.onboarding.example/?origin=ecconnect", intent.getDataString());
    }
}
