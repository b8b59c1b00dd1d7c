/*
 * Stand-in for KingGrid's AbstractActionActivity (com.kinggrid.iapppdf.emdev.ui, no public
 * artifact): an activity that hands its lifecycle to the *Impl methods and keeps the running
 * one in the static context.
 */
package com.kinggrid.iapppdf.emdev.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class AbstractActionActivity extends Activity {
    /** The activity now running (set in onCreate). */
    public static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        onCreateImpl(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        onStartImpl();
    }

    @Override
    protected void onResume() {
        super.onResume();
        onResumeImpl();
    }

    @Override
    protected void onStop() {
        super.onStop();
        onStopImpl(isFinishing());
    }

    @Override
    protected void onDestroy() {
        onDestroyImpl(isFinishing());
        super.onDestroy();
    }

    protected void onCreateImpl(Bundle savedInstanceState) {
    }

    protected void onStartImpl() {
    }

    protected void onResumeImpl() {
    }

    protected void onStopImpl(boolean activityFinished) {
    }

    protected void onDestroyImpl(boolean activityFinished) {
    }
}
