/*
 * Covers start, login, restoring a remembered user, and logout, through MainActivity and the
 * ControllerApplication singleton. startApp opens the app, and either login or remember puts a
 * user in place. remember writes the preferences a past login leaves and reruns the application's
 * onCreate, so startApp then takes the restore-and-relogin path. Assertions read the navigation
 * header, the singleton's state, alerts and toasts.
 */
package com.evsania.hhkm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Start, login, re-login of a remembered user, logout. */
public class StartAndLoginTest extends AppTestSupport {

    /**
     * The drawer header holds the app title, user name, environment and work-floor texts.
     */
    static View header(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    /** Saves a user as a past login would have, then restores it as the app does at start. */
    static void remember(String user, String password, String... floors) {
        // The password is stored under the key "permission"; commit writes synchronously before
        // onCreate runs again.
        ControllerApplication app = ControllerApplication.getInstance();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("login", user).putString("permission", password).putString("userName", "Mary Chen")
                .putString("country", "TW").putString("location", "TPE").putString("carrier", "EL")
                .putString("compCode", "ELHS1").commit();
        if (floors.length > 0) {
            app.setWorkFloor(new HashSet<>(Arrays.asList(floors)));
        }
        app.onCreate();
    }

    @Test
    public void startShowsLoginAndAsksForStorageWhenNobodyIsRemembered() {
        MainActivity activity = startApp();
        // The title shows the app name followed by its version in parentheses.
        assertEquals("Housekeeping (1.0.9)", text(header(activity), R.id.txt_app_title));
        assertTrue(activity.findViewById(R.id.btn_login).isShown());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // Denying the storage permission must show a toast naming it.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void loginStoresUserOpensSessionLoadsRightsAndOpensFloorDialog() {
        MainActivity activity = startApp();
        login(activity, "hk01", "pass01");

        ControllerApplication app = ControllerApplication.getInstance();
        assertEquals("hk01", app.getLoginId());
        assertEquals("Mary Chen", text(header(activity), R.id.txt_curr_user_name));
        // The environment is shown as country, location and carrier joined by hyphens.
        assertEquals("TW-TPE-EL", text(header(activity), R.id.txt_curr_env));
        // A non-empty tabkey shows that a form session was opened; hk01 gets two authorized
        // programs, one of them allowing the inspect action.
        assertTrue(app.getTabkey().length() > 0);
        assertEquals(2, app.getAuthorizedPgm().size());
        assertTrue(app.checkAuthorizedAction(Configuration.ACTION_HHKMD010_INSPECT));
        assertTrue(latestDialog().isShowing());
        assertNotNull(latestDialog().findViewById(R.id.recycle_view_floor));
        TextView title = latestDialog().findViewById(android.R.id.title);
        assertTrue(title.isShown());
        assertEquals(activity.getString(R.string.title_choose_work_floor), title.getText().toString());
    }

    @Test
    public void wrongPasswordAlertsTheServersMessage() {
        MainActivity activity = startApp();
        login(activity, "hk01", "wrong");
        assertTrue(alertMessage().contains("Wrong user id or password"));
        // A failed login leaves the login id as "?".
        assertEquals("?", ControllerApplication.getInstance().getLoginId());

        latestAlert().dismiss();
        // The retried login's reply is held until Settings has replaced the Login screen, and the
        // latest alert must not be showing afterwards.
        synchronized (stub) { // the reply comes after the user has left the Login screen
            activity.findViewById(R.id.btn_login).performClick();
            activity.loadFragment(3, "settings");
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle();
        assertFalse(latestAlert().isShowing());
    }

    @Test
    public void cancelWithNobodyLoggedInAsksToLoginFirst() {
        MainActivity activity = startApp();
        activity.findViewById(R.id.btn_cancel).performClick();
        assertEquals(activity.getString(R.string.msg_must_login_first), alertMessage());
    }

    @Test
    public void rememberedUserIsRestoredAndLoggedInAgainAtStart() {
        remember("hk01", "pass01", "10", "02");
        MainActivity activity = startApp();
        assertEquals("Mary Chen", text(header(activity), R.id.txt_curr_user_name));
        assertEquals("TW-TPE-EL", text(header(activity), R.id.txt_curr_env));
        // Floors saved as "10" and "02" are shown sorted with an F suffix: "(2F, 10F)".
        assertEquals("(2F, 10F)", text(header(activity), R.id.txt_work_floor));
        assertTrue(ControllerApplication.getInstance().getTabkey().length() > 0);
        assertEquals(2, ControllerApplication.getInstance().getAuthorizedPgm().size());
    }

    @Test
    public void rememberedUserWithoutSavedFloorsStarts() {
        remember("hk01", "pass01");
        MainActivity activity = startApp();
        // With no saved floors, the header shows empty parentheses.
        assertEquals("()", text(header(activity), R.id.txt_work_floor));
    }

    @Test
    public void failedReloginAtStartShowsLogin() {
        // The saved password no longer matches, so the re-login at start fails and the Login
        // screen stays shown.
        remember("hk01", "changed", "02");
        MainActivity activity = startApp();
        assertTrue(alertMessage().contains("Wrong user id or password"));
        assertTrue(activity.findViewById(R.id.btn_login).isShown());
    }

    @Test
    public void logoutEndsSessionClearsUserAndShowsLogin() throws Exception {
        MainActivity activity = SessionTest.loggedIn("hk01", "pass01");
        pickDrawerItem(activity, R.id.nav_login);

        // Logout clears the login id and the work floors.
        assertEquals("?", ControllerApplication.getInstance().getLoginId());
        assertEquals(0, ControllerApplication.getInstance().getWorkFloor().size());
        assertTrue(activity.findViewById(R.id.btn_login).isShown());
        // The server session has ended as well: a direct POST now gets 440.
        assertEquals(440, SessionTest.postStatus("action=HUIMD010_GetUserEnvr"));
    }
}
