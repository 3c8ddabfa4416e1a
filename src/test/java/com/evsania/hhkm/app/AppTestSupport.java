package com.evsania.hhkm.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.evsania.hhkm.app.request.RequestController;
import com.evsania.hhkm.app.request.SingletonRequestQueue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import webservice.stub.WebServiceStub;

/**
 * Starts the web-service stub for each test class, clears the app's process-wide state between
 * tests (as a new process would) and waits for the app's requests to be answered.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected static WebServiceStub stub;

    @BeforeClass
    public static void startStub() {
        stub = WebServiceStub.start(Integer.getInteger("stub.port"));
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    @Before
    public void clearProcessState() throws Exception {
        Object queue = get(SingletonRequestQueue.class, null, "mInstance");
        if (queue != null) {
            ((RequestQueue) get(SingletonRequestQueue.class, queue, "mRequestQueue")).stop();
        }
        set(SingletonRequestQueue.class, "mInstance", null);
        set(RequestController.class, "mInstance", null);
        set(RequestController.class, "mCallback", null);
        for (Class<?> type : new Class<?>[]{com.evsania.hhkm.app.fragment.ChgEnvFragment.class,
                com.evsania.hhkm.app.fragment.MainFragment.class}) {
            set(type, "mInstance", null);
        }
        set(MainActivity.class, "mCurrPgmIndex", 0);
    }

    static Object get(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Requests waiting in RequestController, the one in flight included. */
    static int pendingRequests() {
        try {
            List<?> list = (List<?>) get(RequestController.class, null, "mSyncRequests");
            return list == null ? 0 : list.size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until RequestController's queue has drained and stays empty. */
    protected static void settle() {
        waitFor(new BooleanSupplier() {
            int quiet;

            @Override
            public boolean getAsBoolean() {
                quiet = pendingRequests() == 0 ? quiet + 1 : 0;
                return quiet >= 3;
            }
        });
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts the app's launcher activity as the system would and waits for its requests. The stub
     * answers only once the activity has started (its handler holds the stub's lock), as on a device,
     * where the network is slower than onCreate.
     */
    protected static MainActivity startApp() {
        ActivityController<MainActivity> controller;
        synchronized (stub) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
        }
        settle();
        return controller.get();
    }

    /** Types the user and password into the Login screen, presses Login and waits for the replies. */
    protected static void login(MainActivity activity, String user, String password) {
        ((TextView) activity.findViewById(R.id.edt_user_name)).setText(user);
        ((TextView) activity.findViewById(R.id.edt_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        settle();
    }

    /** Ticks the floor rows at the given positions and presses a button of the floor dialog. */
    protected static void chooseFloors(Dialog dialog, int button, int... positions) {
        RecyclerView floors = dialog.findViewById(R.id.recycle_view_floor);
        for (int position : positions) {
            floors.getChildAt(position).findViewById(R.id.chk_click).performClick();
        }
        dialog.findViewById(button).performClick();
        settle();
    }

    /** Picks an item of the drawer's menu as a tap on it would, and waits for its requests. */
    protected static void pickDrawerItem(MainActivity activity, int itemId) {
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(navigationView.getMenu().findItem(itemId));
        settle();
    }

    protected static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String alertMessage() {
        return shadowOf(latestAlert()).getMessage().toString();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
