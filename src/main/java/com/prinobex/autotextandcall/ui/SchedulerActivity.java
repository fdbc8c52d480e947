package com.prinobex.autotextandcall.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts the SchedulerFragment form, built from the extras MainActivity sends. The fragment sets
 * this activity's result and finishes it.
 */
public class SchedulerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation the fragment manager restores the form that is already there.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            SchedulerFragment fragment = SchedulerFragment.newInstance(
                    intent.getBooleanExtra(SchedulerFragment.EVENT_TYPE, false),
                    intent.getIntExtra(SchedulerFragment.EVENT_ID, -1),
                    intent.getIntExtra(SchedulerFragment.REQUEST_CODE, SchedulerFragment.ADD_EVENT));
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();
        }
    }
}
