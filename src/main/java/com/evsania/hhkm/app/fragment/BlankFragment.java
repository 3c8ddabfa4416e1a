package com.evsania.hhkm.app.fragment;

import android.support.v4.app.Fragment;

/**
 * The empty page shown when no program is authorised.
 */
public class BlankFragment extends Fragment {

    public static BlankFragment newInstance() {
        return new BlankFragment();
    }
}
