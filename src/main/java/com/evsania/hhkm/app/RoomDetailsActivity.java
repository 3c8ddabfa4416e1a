/*
 * Builds the screen for one room from two fragments, its status and its guest, each made for the
 * same room number read from the launching intent and placed in its own frame in a single
 * transaction.
 */
package com.evsania.hhkm.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.evsania.hhkm.app.fragment.RoomGuestFragment;
import com.evsania.hhkm.app.fragment.RoomStatusFragment;

/**
 * One room's details and guest on one screen; the room comes in the extra "roomNo".
 */
public class RoomDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_details);

        // Fragments are added only on first creation; after a rotation the fragment manager
        // restores both itself, and adding them again would stack duplicates in each frame.
        if (savedInstanceState == null) {
            String roomNo = getIntent().getStringExtra(Configuration.KEY_PARAMETER_ROOM_NO);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_room_status, RoomStatusFragment.newInstance(roomNo))
                    .add(R.id.frame_room_guest, RoomGuestFragment.newInstance(roomNo))
                    .commit();
        }
    }
}
