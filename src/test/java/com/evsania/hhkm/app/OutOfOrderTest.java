/*
 * Exercises the Out of Order page end to end against the web-service stub, as hk01 with every work
 * floor chosen. Picking a floor and a room loads that room's blocks, the add dialog sends a new
 * out-of-order range, ticked rows are cancelled, and refusals or missing input raise alerts.
 * Assertions compare the rows on screen with the stub's own block store, read by reflection, so
 * each change is checked on both sides.
 */
package com.evsania.hhkm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDatePickerDialog;

import webservice.stub.WebServiceStub;

public class OutOfOrderTest extends AppTestSupport {
    /**
     * Set by openOutOfOrder and read by every helper below.
     */
    private MainActivity activity;

    @Test
    public void listsAddsAndCancelsBlocksOfTheChosenRoom() throws Exception {
        openOutOfOrder();
        choose(R.id.spn_floor, 1);   // 3F
        choose(R.id.spn_room_no, 3); // 0305
        // In the stub, room 0305 starts with two reserved days of type 1; each row shows the day,
        // its type label and its remark.
        assertEquals(Arrays.asList("2027-01-05 [Reserved] Group block", "2027-01-06 [Reserved] Group block"), rows());

        // Days 7 and 8 do not overlap the reserved 5th and 6th, so the stub accepts them and
        // stores one type 2 block per day, each with the remark.
        Dialog dialog = addBlockInJanuary2027(7, 8, "Leak");
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("20270105:1", "20270106:1", "20270107:2:Leak", "20270108:2:Leak"), stubBlocks("0305"));
        assertEquals(Arrays.asList("2027-01-05 [Reserved] Group block", "2027-01-06 [Reserved] Group block",
                "2027-01-07 [Out of Order] Leak", "2027-01-08 [Out of Order] Leak"), rows());

        // Positions 2 and 3 are the new rows for the 7th and 8th.
        tick(2);
        tick(3);
        list().getAdapter().notifyDataSetChanged(); // a rebind keeps the ticks that Cancel OOO sends
        rows();
        assertTrue(((CheckBox) list().getChildAt(3).findViewById(R.id.chk_click)).isChecked());
        // Cancel sends the ticked days; the stub drops the 7th and 8th, and the reloaded list is
        // back to the two reserved days.
        activity.findViewById(R.id.img_remove).performClick();
        settle();
        assertEquals(Arrays.asList("20270105:1", "20270106:1"), stubBlocks("0305"));
        assertEquals(Arrays.asList("2027-01-05 [Reserved] Group block", "2027-01-06 [Reserved] Group block"), rows());
    }

    @Test
    public void outOfOrderWithoutRemarkAlertsAndSendsNothing() {
        openOutOfOrder();
        Dialog dialog = openAddDialog();
        dialog.findViewById(R.id.btn_submit).performClick();
        // No request is queued, because the remark check runs before anything is sent; the dialog
        // stays open for the remark to be filled in.
        assertEquals(0, pendingRequests());
        assertEquals(activity.getString(R.string.msg_remark_must_keyin), alertMessage());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void cancelAlertsWhenNoBlockIsLoadedOrTicked() {
        openOutOfOrder(); // floor 2F, room 0201: no blocks
        activity.findViewById(R.id.img_remove).performClick();
        // With no blocks loaded, Cancel alerts that there is no data. With blocks loaded but none
        // ticked, it alerts that nothing is clicked and sends no request.
        assertEquals(activity.getString(R.string.msg_no_data), alertMessage());

        choose(R.id.spn_floor, 1);
        choose(R.id.spn_room_no, 3);
        activity.findViewById(R.id.img_remove).performClick();
        assertEquals(0, pendingRequests());
        assertEquals(activity.getString(R.string.msg_no_item_clicked), alertMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void floorWithoutRoomsLeavesNoEarlierRoomToPick() throws Exception {
        // Adds floor 11 to the stub's company ELHS1 for this test only. The stub lives for the
        // whole class, so the finally block removes the floor again and the other tests see the
        // usual data.
        Object company = ((Map<String, ?>) get(WebServiceStub.class, stub, "companies")).get("ELHS1");
        List<String> floors = (List<String>) get(company.getClass(), company, "floors");
        floors.add("11");
        try {
            openOutOfOrder(); // 2F's rooms are listed
            // The floor list is now 2F, 3F, 10F, 11F, so position 3 is 11F. The room spinner must
            // come up empty instead of keeping 2F's rooms.
            choose(R.id.spn_floor, 3); // 11F has no rooms
            assertEquals(0, ((Spinner) activity.findViewById(R.id.spn_room_no)).getAdapter().getCount());
        } finally {
            floors.remove("11");
        }
    }

    @Test
    public void refusedOutOfOrderShowsTheServersMessage() throws Exception {
        openOutOfOrder();
        choose(R.id.spn_floor, 1);
        choose(R.id.spn_room_no, 3);
        List<String> before = stubBlocks("0305");
        // Days 4 to 5 overlap the reserved 5th, so the stub refuses the block. The alert appends
        // the server's message to the app's own text, the dialog stays open and the stub's blocks
        // are unchanged.
        Dialog dialog = addBlockInJanuary2027(4, 5, "Leak");
        assertEquals(activity.getString(R.string.msg_set_out_of_order_failed) + " Room 0305 is already blocked on 20270105", alertMessage());
        assertTrue(dialog.isShowing());
        assertEquals(before, stubBlocks("0305"));
    }

    /** Logs hk01 in, takes every work floor and switches the toolbar to Out of Order. */
    private void openOutOfOrder() {
        activity = startApp();
        login(activity, "hk01", "pass01");
        Dialog floors = latestDialog();
        floors.findViewById(R.id.chk_select_all).performClick();
        chooseFloors(floors, R.id.btn_submit);
        // For hk01, program index 1 is Out of Order; its page opens on the first floor and room.
        choose(R.id.spn_title, 1);
    }

    private void choose(int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // Waits after each choice, because a floor change reloads the rooms and a room change
        // reloads the blocks, both through requests.
        settle();
    }

    private Dialog openAddDialog() {
        activity.findViewById(R.id.img_add).performClick();
        // The add dialog is taken as the latest dialog opened.
        return latestDialog();
    }

    /** Fills OutOfOrderDialog through its date pickers, submits it and waits for the replies. */
    private Dialog addBlockInJanuary2027(int startDay, int endDay, String remark) {
        Dialog dialog = openAddDialog();
        pickDate(dialog, R.id.btn_start, startDay);
        pickDate(dialog, R.id.btn_end, endDay);
        ((TextView) dialog.findViewById(R.id.edt_remark)).setText(remark);
        dialog.findViewById(R.id.btn_submit).performClick();
        settle();
        return dialog;
    }

    private void pickDate(Dialog dialog, int buttonId, int day) {
        dialog.findViewById(buttonId).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDatePickerDialog.getLatestDialog();
        // The picker's month is zero-based, so 0 is January; only the day varies between calls.
        picker.updateDate(2027, 0, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the picker to close before the next picker or field is used.
        waitFor(() -> !picker.isShowing());
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycle_view_room_block);
    }

    private List<String> rows() {
        // Waits for layout to finish, because getChildAt reads only rows that are already bound.
        // Each row comes back as its date, type name and remark joined by spaces, in screen order.
        waitFor(() -> !list().isLayoutRequested());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            rows.add(text(row, R.id.txt_day) + " " + text(row, R.id.txt_block_type_name) + " " + text(row, R.id.txt_block_rmk));
        }
        return rows;
    }

    private void tick(int row) {
        // Rows are addressed by child position, which matches list position only while the list is
        // not scrolled, as with these four rows.
        list().getChildAt(row).findViewById(R.id.chk_click).performClick();
    }

    /** The stub's blocks of a room of ELHS1 as day:blockType[:remark of type 2]. */
    @SuppressWarnings("unchecked")
    private static List<String> stubBlocks(String roomNo) throws Exception {
        Object company = ((Map<String, ?>) get(WebServiceStub.class, stub, "companies")).get("ELHS1");
        List<String> days = new ArrayList<>();
        for (JSONObject block : (List<JSONObject>) get(company.getClass(), company, "blocks")) {
            if (block.getString("roomNo").equals(roomNo)) {
                // Only type 2 carries its remark, giving "20270107:2:Leak" but "20270105:1".
                days.add(block.getString("day") + ":" + block.getString("blockType")
                        + ("2".equals(block.getString("blockType")) ? ":" + block.getString("blockRmk") : ""));
            }
        }
        // Natural string order puts yyyyMMdd days in date order, whatever order the stub keeps
        // them in.
        days.sort(null);
        return days;
    }
}
