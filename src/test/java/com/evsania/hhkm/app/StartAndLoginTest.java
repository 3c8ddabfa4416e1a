package com.evsania.hhkm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class StartAndLoginTest extends AppTestSupport {

    @Test
    public void startShowsLoginWhenNobodyIsRemembered() {
        MainActivity activity = startApp();
        View header = activity.findViewById(R.id.nav_view);
        assertEquals("Housekeeping (1.0.9)", text(((android.support.design.widget.NavigationView) header).getHeaderView(0), R.id.txt_app_title));
        assertTrue(activity.findViewById(R.id.btn_login) != null);
    }

    @Test
    public void loginStoresUserAndOpensFloorDialog() {
        MainActivity activity = startApp();
        login(activity, "hk01", "pass01");
        assertEquals("hk01", ControllerApplication.getInstance().getLoginId());
        assertTrue(latestDialog().isShowing());
    }
}
