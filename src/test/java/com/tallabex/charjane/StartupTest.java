/*
 * Robolectric checks of a fresh start with no session, and of the value device_id gives in the
 * test environment.
 */
package com.tallabex.charjane;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartupTest extends AppTestBase {
    @Test
    public void launcherWithoutSessionShowsLoginMobilePanel() {
        MainActivity main = open(MainActivity.class);
        // With no session, the launcher forwards to LoginActivity and hides its manage and vam
        // buttons.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(View.GONE, main.findViewById(R.id.btn_manage).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_vam).getVisibility());
        // The forwarded intent is passed on, so the login screen starts as the launcher asked.
        // Only the mobile panel shows, and the SMS code panel stays hidden.
        LoginActivity login = open(LoginActivity.class, next);
        assertEquals(View.VISIBLE, login.findViewById(R.id.pnl_mobile).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.pnl_smsCode).getVisibility());
    }

    @Test
    public void deviceIdWithThePhoneStatePermissionIsADash() {
        // The permission is granted before the call, and in this environment the id then read is a
        // dash.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("-", device_id.getDeviceIDstr(RuntimeEnvironment.getApplication()));
    }
}
