/*
 * Drives MainActivity under Robolectric against the web-service stub. Each test starts the app,
 * logs a stub user in, answers the floor dialog that login opens, and then checks the state stored
 * in ControllerApplication, the drawer header and which fragment fills the main frame. The stub
 * users differ in their programs: hk01 has two, hk04 only Room and hk03 none. The AppTestSupport
 * helpers wait for every request to be answered before any assertion runs.
 */
package com.evsania.hhkm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import com.evsania.hhkm.app.fragment.BlankFragment;
import com.evsania.hhkm.app.fragment.MainFragment;
import com.evsania.hhkm.app.fragment.OutOfOrderFragment;
import com.evsania.hhkm.app.fragment.RoomFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Work floors, program switch, change of environment, home tiles. */
public class MainScreenTest extends AppTestSupport {

    /**
     * The fragment in the main frame is the page the user sees; tests compare its class to tell
     * which program is open.
     */
    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout_main);
    }

    @Test
    public void tickedFloorsAreSavedShownInHeaderAndMainPageOpens() {
        MainActivity activity = startApp();
        login(activity, "hk01", "pass01");
        Dialog dialog = latestDialog();
        // The stub offers hk01 three floors; the rows are ticked out of order, as 2, 0, 1, and the
        // saved set is the same.
        assertEquals(3, ((RecyclerView) dialog.findViewById(R.id.recycle_view_floor)).getAdapter().getItemCount());
        chooseFloors(dialog, R.id.btn_submit, 2, 0, 1);

        // Floors are stored as the server's codes with leading zeros, while the header shows them
        // as sorted numbers.
        assertEquals(Set.of("02", "03", "10"), ControllerApplication.getInstance().getWorkFloor());
        assertEquals("(2F, 3F, 10F)", text(StartAndLoginTest.header(activity), R.id.txt_work_floor));
        assertFalse(dialog.isShowing());
        // Submitting closes the dialog and opens the first program in the spinner, Room.
        assertTrue(shown(activity) instanceof RoomFragment);
    }

    @Test
    public void floorDialogAlertsWhenNothingTickedAndCancelGoesToMainPage() {
        MainActivity activity = startApp();
        login(activity, "hk01", "pass01");
        Dialog dialog = latestDialog();
        // With nothing ticked, Submit only alerts and leaves the dialog open. Cancel then closes
        // it, leaves the work floors empty and still opens the Room page.
        chooseFloors(dialog, R.id.btn_submit);
        assertEquals(activity.getString(R.string.msg_no_item_clicked), alertMessage());
        assertTrue(dialog.isShowing());

        chooseFloors(dialog, R.id.btn_cancel);
        assertFalse(dialog.isShowing());
        assertTrue(shown(activity) instanceof RoomFragment);
        assertEquals(0, ControllerApplication.getInstance().getWorkFloor().size());
    }

    @Test
    public void selectAllTicksEveryFloor() {
        MainActivity activity = startApp();
        login(activity, "hk01", "pass01");
        Dialog dialog = latestDialog();
        // Select all ticks every row, so Submit saves all three floors without any row being
        // clicked by hand.
        dialog.findViewById(R.id.chk_select_all).performClick();
        chooseFloors(dialog, R.id.btn_submit);
        assertEquals(Set.of("02", "03", "10"), ControllerApplication.getInstance().getWorkFloor());
    }

    @Test
    public void toolbarSpinnerSwitchesBetweenAuthorisedProgramsAndTheNextUserStartsOnTheFirst() {
        MainActivity activity = startApp();
        login(activity, "hk01", "pass01");
        chooseFloors(latestDialog(), R.id.btn_cancel);
        Spinner programs = activity.findViewById(R.id.spn_title);
        // Shows hk01's two programs under their resource titles; choosing item 1 switches the main
        // frame to Out of Order.
        assertEquals(2, programs.getAdapter().getCount());
        assertEquals("Room", programs.getAdapter().getItem(0));
        assertEquals("Out of Order", programs.getAdapter().getItem(1));

        programs.setSelection(1);
        settle();
        assertTrue(shown(activity) instanceof OutOfOrderFragment);

        // hk04 has only Room, so index 1 left over from hk01 would point past its list. The next
        // user must start on the first program, and the header must show hk04's name.
        pickDrawerItem(activity, R.id.nav_login);
        login(activity, "hk04", "pass04"); // Room only
        chooseFloors(latestDialog(), R.id.btn_submit, 0);
        assertTrue(shown(activity) instanceof RoomFragment);
        assertEquals("Tom Ho", text(StartAndLoginTest.header(activity), R.id.txt_curr_user_name));
    }

    @Test
    public void anotherPageOpensOnceWhileTheSecondProgramIsChosen() {
        MainActivity activity = startApp();
        login(activity, "hk01", "pass01");
        chooseFloors(latestDialog(), R.id.btn_cancel);
        ((Spinner) activity.findViewById(R.id.spn_title)).setSelection(1);
        settle();
        // The listener is registered only after the switch to the second program, so only pages
        // created by the drawer pick are counted.
        List<Fragment> opened = new ArrayList<>();
        // False limits the count to this activity's own fragments, leaving out child fragments.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager manager, Fragment fragment, View view, Bundle state) {
                opened.add(fragment);
            }
        }, false);
        pickDrawerItem(activity, R.id.nav_login);
        assertEquals(1, opened.size());
    }

    @Test
    public void userWithoutProgramsGetsTheBlankPage() {
        MainActivity activity = startApp();
        login(activity, "hk03", "pass03");
        chooseFloors(latestDialog(), R.id.btn_cancel);
        // hk03 has no authorised programs, so after the floor dialog the main frame gets the blank
        // page instead of a program page.
        assertTrue(shown(activity) instanceof BlankFragment);
    }

    @Test
    public void changeEnvironmentStoresItWithNewTabkeyAndOpensFloorDialog() {
        MainActivity activity = startApp();
        login(activity, "hk01", "pass01");
        chooseFloors(latestDialog(), R.id.btn_cancel);
        // The tabkey is kept so the test can show that changing environment brings a new tabkey,
        // not only a new company code.
        String oldTabkey = ControllerApplication.getInstance().getTabkey();
        pickDrawerItem(activity, R.id.nav_chg_env);

        RecyclerView environments = activity.findViewById(R.id.recycle_view_chg_env);
        // The stub lists two environments. Tapping the second, TW-TCG-EL, switches the company to
        // ELHT1, updates the header and reopens the floor dialog with that company's floors, the
        // first of which is 5F.
        assertEquals(2, environments.getAdapter().getItemCount());
        assertEquals("TW-TCG-EL", text(environments.getChildAt(1), R.id.btn_location));
        environments.getChildAt(1).findViewById(R.id.btn_location).performClick();
        settle();

        assertEquals("ELHT1", ControllerApplication.getInstance().getCompCode());
        assertNotEquals(oldTabkey, ControllerApplication.getInstance().getTabkey());
        assertEquals("TW-TCG-EL", text(StartAndLoginTest.header(activity), R.id.txt_curr_env));
        RecyclerView floors = latestDialog().findViewById(R.id.recycle_view_floor);
        assertEquals("5F", text(floors.getChildAt(0), R.id.txt_floor_name));
    }

    @Test
    public void homeTilesShowRoomAndOutOfOrderAndToastTheLabel() {
        MainActivity activity = startApp();
        // Settings opens MainFragment without a login; its tiles are Room and Out of Order, and a
        // tap toasts the tile's label.
        pickDrawerItem(activity, R.id.nav_settings);
        assertTrue(shown(activity) instanceof MainFragment);
        RecyclerView tiles = activity.findViewById(R.id.recycle_view_main);
        assertEquals("Room", text(tiles.getChildAt(0), R.id.txt_func));
        assertEquals("Out of Order", text(tiles.getChildAt(1), R.id.txt_func));
        tiles.getChildAt(1).performClick();
        assertEquals("Out of Order", ShadowToast.getTextOfLatestToast());
    }
}
