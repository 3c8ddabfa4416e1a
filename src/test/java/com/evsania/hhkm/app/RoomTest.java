/*
 * Exercises the room board and the room details screen against the web service stub. board logs
 * in, ticks floors in the floor dialog and submits, so the main screen shows one tab and one room
 * grid per chosen floor. page, rooms and cell then read those grids, and open taps a cell and
 * builds the details screen from the intent it asks for. Steps that send requests are followed by
 * settle before anything is asserted. The room-cell test instead binds RoomRecycleViewAdapter
 * directly to RoomStatusTO values built in the test.
 */
package com.evsania.hhkm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;

import com.evsania.hhkm.app.adapter.RoomRecycleViewAdapter;
import com.evsania.hhkm.app.request.RequestController;
import com.evsania.hhkm.app.to.RoomStatusTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import webservice.stub.WebServiceStub;

/** Room board, room details and guest. Each test that changes a room uses its own. */
public class RoomTest extends AppTestSupport {

    /** Logs in, ticks the named floors (e.g. "3F") in the floor dialog and submits: the room board. */
    private static MainActivity board(String user, String pwd, String... floors) {
        // Floors are matched here by their shown names ("2F", "3F"), while page and rooms take the
        // page tags ("02", "03"). The floor dialog is taken as the newest dialog after login.
        MainActivity activity = startApp();
        login(activity, user, pwd);
        Dialog dialog = latestDialog();
        RecyclerView list = dialog.findViewById(R.id.recycle_view_floor);
        // Only rows the RecyclerView has laid out are its children, so every floor to tick must be
        // among them.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (List.of(floors).contains(text(row, R.id.txt_floor_name))) {
                ((CheckBox) row.findViewById(R.id.chk_click)).setChecked(true);
            }
        }
        // settle follows the submit so the grids are filled before callers read them.
        dialog.findViewById(R.id.btn_submit).performClick();
        settle();
        return activity;
    }

    /** The page of a floor (its view is tagged with the floor). */
    private static View page(MainActivity activity, String floor) {
        // findViewWithTag returns null when no page has that tag, so callers then fail on their
        // next call on the result.
        return activity.findViewById(R.id.pgr_room).findViewWithTag(floor);
    }

    /**
     * Reads txt_room from each laid-out cell, in grid order; tests compare whole lists, so both
     * the order and the filtering of the board matter.
     */
    private static List<String> rooms(MainActivity activity, String floor) {
        RecyclerView grid = page(activity, floor).findViewById(R.id.recycle_view_room);
        List<String> rooms = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            rooms.add(text(grid.getChildAt(i), R.id.txt_room));
        }
        return rooms;
    }

    /**
     * The cell's index is the room's position in rooms(); for an absent room indexOf gives -1 and
     * ViewGroup.getChildAt returns null.
     */
    private static View cell(MainActivity activity, String floor, String roomNo) {
        RecyclerView grid = page(activity, floor).findViewById(R.id.recycle_view_room);
        return grid.getChildAt(rooms(activity, floor).indexOf(roomNo));
    }

    /** Taps a room on the board and starts the details screen it asks for. */
    private static RoomDetailsActivity open(MainActivity activity, String floor, String roomNo) {
        // Robolectric only records the started intent, so the details activity is built from that
        // intent by hand, taking its extras with it.
        cell(activity, floor, roomNo).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        RoomDetailsActivity details = Robolectric.buildActivity(RoomDetailsActivity.class, intent).setup().get();
        settle();
        return details;
    }

    /**
     * Spinner items are maps, and the shown value is their "codeName" entry, e.g. "Dirty" on the
     * clean-code spinner.
     */
    private static String selected(View root, int spinnerId) {
        Object item = ((Spinner) root.findViewById(spinnerId)).getSelectedItem();
        return ((Map<?, ?>) item).get("codeName").toString();
    }

    /**
     * Gives 0 for no drawable, so expected values can be drawable resource ids, or 0 meaning none.
     */
    private static int resId(Drawable drawable) {
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void boardShowsOneTabPerWorkFloorWithItsRooms() {
        // Tab labels carry a trailing space, and the pages of "2F" and "3F" are tagged "02" and
        // "03".
        MainActivity activity = board("hk01", "pass01", "2F", "3F");
        TabLayout tabs = activity.findViewById(R.id.tab_floor);
        assertEquals(2, tabs.getTabCount());
        assertEquals("2F ", tabs.getTabAt(0).getText().toString());
        assertEquals("3F ", tabs.getTabAt(1).getText().toString());
        assertEquals(List.of("0201", "0202", "0203", "0205"), rooms(activity, "02"));
        assertEquals(List.of("0301", "0302", "0303", "0305"), rooms(activity, "03"));
    }

    @Test
    public void statusAndCleanCodeFiltersNarrowTheGrid() {
        MainActivity activity = board("hk01", "pass01", "2F");
        ((Spinner) activity.findViewById(R.id.spn_room_status)).setSelection(1); // Vacant
        settle();
        // With Vacant selected, 0203 and 0205 remain; adding the Dirty clean code keeps only 0205,
        // so the two filters combine.
        assertEquals(List.of("0203", "0205"), rooms(activity, "02"));
        ((Spinner) activity.findViewById(R.id.spn_clean_code)).setSelection(2); // Dirty
        settle();
        assertEquals(List.of("0205"), rooms(activity, "02"));
    }

    @Test
    public void swipeToRefreshShowsAChangeMadeOnTheServer() throws Exception {
        // Room 1002 starts vacant and clean, which draws no icon in its cell.
        MainActivity activity = board("hk01", "pass01", "10F");
        ImageView icon = cell(activity, "10", "1002").findViewById(R.id.img_room);
        assertNull(icon.getDrawable()); // vacant and clean
        // The clean code is set to 2 by a direct SetCleanCode call, so the board learns of it only
        // on refresh.
        Map<String, String> params = new HashMap<>();
        params.put("action", "HHKMD010_SetCleanCode");
        params.put("params", "{\"compCode\":\"ELHS1\",\"roomNo\":\"1002\",\"cleanCode\":\"2\"}");
        RequestController.getmInstance().makeStringRequest(activity, r -> { }, e -> { }, params, "test");
        settle();
        // The refresh listener is read from SwipeRefreshLayout's private field mListener and
        // called directly, in place of a swipe gesture.
        SwipeRefreshLayout swipe = page(activity, "10").findViewById(R.id.swr_room);
        ((SwipeRefreshLayout.OnRefreshListener) get(SwipeRefreshLayout.class, swipe, "mListener")).onRefresh();
        settle();
        icon = cell(activity, "10", "1002").findViewById(R.id.img_room);
        // A vacant room with clean code 2 shows the white clean icon, as in the table of
        // roomCellColourAndIconFollowStatusCleanCodeAndInspection.
        assertEquals(R.drawable.ic_clean_white, resId(icon.getDrawable()));
    }

    @Test
    public void detailsShowTheRoomAndCleanAndDirtyChangeItsCleanCode() {
        // Room 0301 opens as Occupied and Dirty; each button press is followed by settle before
        // the clean-code spinner is read again.
        RoomDetailsActivity details = open(board("hk01", "pass01", "3F"), "03", "0301");
        View root = details.getWindow().getDecorView();
        assertEquals("0301", text(root, R.id.txt_room_no));
        assertEquals("STD", text(root, R.id.txt_room_type));
        assertEquals("Occupied", selected(root, R.id.spn_details_room_status));
        assertEquals("Dirty", selected(root, R.id.spn_details_clean_code));
        details.findViewById(R.id.btn_clean).performClick();
        settle();
        assertEquals("Clean", selected(root, R.id.spn_details_clean_code));
        details.findViewById(R.id.btn_dirty).performClick();
        settle();
        assertEquals("Dirty", selected(root, R.id.spn_details_clean_code));
    }

    @Test
    public void inspectActionShowsInspectAndCleaningModesAndYesInspects() {
        // hk01 may inspect (hk02 may not, see the next test), so the inspect button and all five
        // cleaning-mode buttons are shown for room 0303.
        RoomDetailsActivity details = open(board("hk01", "pass01", "3F"), "03", "0303");
        View root = details.getWindow().getDecorView();
        for (int id : new int[]{R.id.btn_inspect, R.id.btn_cleaning_1, R.id.btn_cleaning_2,
                R.id.btn_cleaning_3, R.id.btn_cleaning_4, R.id.btn_cleaning_5}) {
            assertEquals(View.VISIBLE, details.findViewById(id).getVisibility());
        }
        // The inspect spinner starts on the entry whose codeName is empty; confirming the alert
        // with Yes moves it to "Y".
        assertEquals("", selected(root, R.id.spn_details_inspect));
        details.findViewById(R.id.btn_inspect).performClick();
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Y", selected(root, R.id.spn_details_inspect));
    }

    @Test
    public void withoutInspectActionInspectAndCleaningModesStayHidden() {
        // The same room opened by hk02 must have all six buttons GONE; INVISIBLE would fail the
        // check.
        RoomDetailsActivity details = open(board("hk02", "pass02", "3F"), "03", "0303");
        for (int id : new int[]{R.id.btn_inspect, R.id.btn_cleaning_1, R.id.btn_cleaning_2,
                R.id.btn_cleaning_3, R.id.btn_cleaning_4, R.id.btn_cleaning_5}) {
            assertEquals(View.GONE, details.findViewById(id).getVisibility());
        }
    }

    @Test
    public void cleaningModeFiveNeedsARemark() {
        // Cleaning mode 5 opens an alert whose custom view is the remark EditText. A positive
        // click with an empty remark must queue nothing, keep the alert open and set the field's
        // error. Once text is entered, the same button closes the alert and the remark shows on
        // the details screen.
        RoomDetailsActivity details = open(board("hk01", "pass01", "3F"), "03", "0305");
        details.findViewById(R.id.btn_cleaning_5).performClick();
        AlertDialog dialog = latestAlert();
        EditText remark = (EditText) shadowOf(dialog).getView();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Checked before any settle, so the refusal is decided without any request being queued.
        assertEquals(0, pendingRequests());
        assertTrue(dialog.isShowing());
        assertEquals("A remark is required.", remark.getError().toString());
        remark.setText("Broken lamp");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(dialog.isShowing());
        assertEquals("Broken lamp", text(details.getWindow().getDecorView(), R.id.edt_remark));
    }

    @Test
    public void engineeringButtonsToastWithoutTheAppAndOpenItWhenInstalled() throws Exception {
        // The first click comes before the package manager knows the engineering app's launcher,
        // so only a toast appears. The launcher is then registered with a MAIN/LAUNCHER filter.
        // Each of the two buttons must start its own named activity in that package, not the
        // launcher, with the room number and login id as extras.
        RoomDetailsActivity details = open(board("hk01", "pass01", "3F"), "03", "0302");
        details.findViewById(R.id.img_eng).performClick();
        assertEquals("The engineering app is not installed.", ShadowToast.getTextOfLatestToast());

        ComponentName launcher = new ComponentName("com.evsania.hemm.app", "com.evsania.hemm.app.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(details.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(details.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        Object[][] buttons = {{R.id.img_eng, "EngineeringApplicationApplyActivity"},
                {R.id.img_document, "EngineeringApplicationActivity"}};
        for (Object[] button : buttons) {
            details.findViewById((Integer) button[0]).performClick();
            Intent intent = shadowOf(details).getNextStartedActivity();
            assertEquals("com.evsania.hemm.app/com.evsania.hemm.app." + button[1],
                    intent.getComponent().flattenToString());
            assertEquals("0302", intent.getStringExtra("roomNo"));
            assertEquals("hk01", intent.getStringExtra("loginId"));
        }
    }

    @Test
    public void guestRoomShowsTheGuestAndAnEmptyRoomShowsNothing() {
        // Room 0201 has an in-house guest; its VIP codes are joined by a comma and shown on a red
        // ColorDrawable background.
        MainActivity activity = board("hk01", "pass01", "2F");
        View root = open(activity, "02", "0201").getWindow().getDecorView();
        assertEquals("In House", text(root, R.id.txt_guest_status));
        assertEquals("CHANG, DAVID", text(root, R.id.txt_guest_name_english));
        assertEquals("張大衛", text(root, R.id.txt_guest_name_native));
        assertEquals("2026-03-08", text(root, R.id.txt_arrival));
        assertEquals("2026-03-12", text(root, R.id.txt_depature));
        assertEquals("Late check-out requested", text(root, R.id.txt_guest_comment));
        assertEquals("Extra pillows", text(root, R.id.txt_guest_preference));
        assertEquals("Fruit basket", text(root, R.id.txt_set_up));
        assertEquals("VIP,VG", text(root, R.id.txt_vip));
        assertEquals(Color.RED, ((ColorDrawable) root.findViewById(R.id.txt_vip).getBackground()).getColor());

        // Room 0203 has no guest, so every guest field, VIP and set-up included, must be an empty
        // string.
        root = open(activity, "02", "0203").getWindow().getDecorView();
        for (int id : new int[]{R.id.txt_guest_status, R.id.txt_guest_name_english, R.id.txt_guest_name_native,
                R.id.txt_arrival, R.id.txt_depature, R.id.txt_guest_comment, R.id.txt_guest_preference,
                R.id.txt_vip, R.id.txt_set_up}) {
            assertEquals("", text(root, id));
        }
    }

    @Test
    public void roomCellColourAndIconFollowStatusCleanCodeAndInspection() {
        // Each row gives status, clean code, inspect, acceptCnt and engNoCnt, and expects a
        // background, an icon and a call badge. Rows with clean code 1 that are not inspected show
        // the inspect icon, and inspected ones show no icon. Clean code 2 shows the clean icon,
        // white on status 3 and 1 and black on status 2. Status 2 with clean code 4 takes the out
        // background. The row with acceptCnt 2 and engNoCnt 3 shows ic_call_already, so acceptCnt
        // wins over engNoCnt's document badge.
        int in = R.drawable.linear_layout_room_in, out = R.drawable.linear_layout_room_out;
        int vacant = R.drawable.linear_layout_room_vacant;
        // status, clean code, inspect, acceptCnt, engNoCnt; background, icon, call badge (0: gone)
        Object[][] cases = {
                {"3", "1", "", "0", "0", out, R.drawable.ic_inspect_white, 0},
                {"3", "1", "Y", "0", "0", out, 0, 0},
                {"3", "2", "", "2", "3", out, R.drawable.ic_clean_white, R.drawable.ic_call_already},
                {"2", "1", "", "0", "1", in, R.drawable.ic_inspect_black, R.drawable.ic_document_black_32dp},
                {"2", "1", "Y", "0", "0", in, 0, 0},
                {"2", "2", "", "0", "0", in, R.drawable.ic_clean_black, 0},
                {"2", "4", "", "0", "0", out, 0, 0},
                {"1", "2", "", "0", "0", vacant, R.drawable.ic_clean_white, 0},
                {"1", "1", "", "0", "0", vacant, 0, 0},
                {"5", "2", "", "0", "0", R.drawable.linear_layout_room_ooo, 0, 0},
                {"4", "1", "", "0", "0", R.drawable.linear_layout_room_normal, 0, 0}};
        List<RoomStatusTO> rooms = new ArrayList<>();
        for (Object[] c : cases) {
            RoomStatusTO room = new RoomStatusTO();
            room.setRoomStatus((String) c[0]);
            room.setCleanCode((String) c[1]);
            room.setInspect((String) c[2]);
            room.setAcceptCnt((String) c[3]);
            room.setEngNoCnt((String) c[4]);
            rooms.add(room);
        }
        // The adapter gets null as its first argument and the application as its context, with no
        // activity involved.
        RoomRecycleViewAdapter adapter = new RoomRecycleViewAdapter(null, RuntimeEnvironment.getApplication(), rooms);
        // A FrameLayout parent gives the inflated cell layout params; the view type is 0.
        RoomRecycleViewAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        for (int i = 0; i < cases.length; i++) {
            adapter.onBindViewHolder(holder, i); // one holder, rebound as when recycled
            ImageView call = holder.itemView.findViewById(R.id.img_call);
            String at = "case " + i;
            assertEquals(at, cases[i][5], resId(holder.itemView.findViewById(R.id.lin_room).getBackground()));
            assertEquals(at, cases[i][6], resId(((ImageView) holder.itemView.findViewById(R.id.img_room)).getDrawable()));
            // Visibility is checked first: a GONE badge counts as 0, whatever drawable it still
            // holds from an earlier binding.
            assertEquals(at, cases[i][7], call.getVisibility() == View.GONE ? 0 : resId(call.getDrawable()));
        }
    }

    @Test
    public void detailsStatusSpinnerRevertsACodeNotAllowed() throws Exception {
        // The stub's RMSTUS code list is reached through its private field seed.
        JSONArray codes = ((JSONObject) get(WebServiceStub.class, stub, "seed")).getJSONObject("codes").getJSONArray("RMSTUS");
        codes.put(new JSONObject().put("code", "0").put("codeName", "Unknown")); // listed first, before the room's own
        RoomDetailsActivity details;
        try {
            // The extra code is removed in finally, so the seed is unchanged for later tests even
            // if open throws.
            details = open(board("hk01", "pass01", "3F"), "03", "0302");
        } finally {
            codes.remove(codes.length() - 1);
        }
        // Opening must raise no alert even though Unknown is listed first and the room's own
        // status is selected during loading.
        assertNull(latestAlert());
        View root = details.getWindow().getDecorView();
        Spinner status = details.findViewById(R.id.spn_details_room_status);
        status.setSelection(3); // Due Out: neither 1, 4 nor the room's own (Occupied)
        assertEquals("Not allowed to change to Due Out", alertMessage());
        assertEquals("Occupied", selected(root, R.id.spn_details_room_status));
        // House Use is accepted: the selection stays, and assertSame shows that no new alert
        // replaced the earlier one.
        AlertDialog alert = latestAlert();
        status.setSelection(4); // House Use
        assertSame(alert, latestAlert());
        assertEquals("House Use", selected(root, R.id.spn_details_room_status));
    }

    @Test
    public void leavingTheBoardOrTheDetailsBeforeTheirRepliesNeitherCrashesNorAlerts() {
        // This room is opened from a hand-made intent with only the roomNo extra.
        MainActivity activity = board("hk01", "pass01", "3F");
        Intent intent = new Intent(activity, RoomDetailsActivity.class).putExtra("roomNo", "0301");
        ActivityController<RoomDetailsActivity> details = Robolectric.buildActivity(RoomDetailsActivity.class, intent).setup();
        settle();
        synchronized (stub) { // the replies come after the screens are left
            // The click sends Dirty while the stub's monitor is held, so its reply cannot arrive
            // until the block ends.
            details.get().findViewById(R.id.btn_dirty).performClick(); // 0301 stays dirty
            details.pause().stop().destroy();
            details = Robolectric.buildActivity(RoomDetailsActivity.class, intent.putExtra("roomNo", "9999")).setup();
            details.pause().stop().destroy(); // the unknown room's failures come too late to show
            // Switches the board to fragment 0 and then 3, each time idling the main looper, while
            // the board's own replies are still held.
            activity.loadFragment(0, "main");
            shadowOf(Looper.getMainLooper()).idle();
            activity.loadFragment(3, "settings");
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the monitor is released, settle lets every held reply arrive; none of them may
        // open an alert on a screen already left.
        settle();
        assertNull(latestAlert());
    }
}
