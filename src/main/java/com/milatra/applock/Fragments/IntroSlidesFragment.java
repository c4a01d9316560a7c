package com.milatra.applock.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One intro slide, showing the layout it was made with.
 */
public class IntroSlidesFragment extends Fragment {

    private static final String ARG_LAYOUT_ID = "layoutId";

    public static IntroSlidesFragment newInstance(int layoutId) {
        IntroSlidesFragment fragment = new IntroSlidesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_ID, layoutId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getArguments().getInt(ARG_LAYOUT_ID), container, false);
    }
}
