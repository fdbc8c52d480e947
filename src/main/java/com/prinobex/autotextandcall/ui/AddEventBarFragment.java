/*
 * Inflates the add bar and tells the attached host activity which of its two buttons was tapped:
 * true for the text button, false for the call button. The host is cast and stored in onAttach and
 * cleared in onDetach. Because both click handlers check for a null host, a tap that arrives while
 * the fragment is detached is dropped.
 */
package com.prinobex.autotextandcall.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinobex.autotextandcall.R;

/**
 * The "Add text" and "Add call" bar. The host must implement Callbacks, which gets which of the
 * two was tapped.
 */
public class AddEventBarFragment extends Fragment {
    /**
     * Null before onAttach and after onDetach. While it is set, it holds the host activity.
     */
    private Callbacks callbacks;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_event_bar, container, false);
        view.findViewById(R.id.addTextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap with no host attached does nothing.
                if (callbacks != null) {
                    // The text button passes true, and the call button below passes false.
                    callbacks.onAddAlarmSelected(true);
                }
            }
        });
        view.findViewById(R.id.addCallButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbacks != null) {
                    callbacks.onAddAlarmSelected(false);
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement Callbacks.
        callbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        // Cleared before the superclass detaches, so the fragment keeps no reference to the
        // activity it left.
        callbacks = null;
        super.onDetach();
    }

    public interface Callbacks {
        /**
         * isText is true for "Add text" and false for "Add call".
         */
        void onAddAlarmSelected(boolean isText);
    }
}
