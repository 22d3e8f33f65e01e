/*
 * Runs the app under Robolectric from its launcher intent and prints the titles in the track grid.
 * The audio cache service is made bindable before the activity is built, so the activity's bind
 * gets that service's binder. Host then runs the main looper and starts requested services until
 * the grid has a child, and the test fails after 30 seconds.
 */
package com.lorrolia.djmakebundemremixviral;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as Android would, through its launcher intent, and prints the
 * titles that the player screen's track grid shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        // Stack traces go to standard error, and the exit code is 0 only when every test passed.
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host();
        host.bindable(AudioCacheService.class);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.track_grid);
        if (!host.runUntil(() -> grid.getChildCount() > 0, 30000)) {
            throw new AssertionError("The track grid stayed empty");
        }
        // Only the grid's attached children are printed, and each must be a TextView.
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println(((TextView) grid.getChildAt(i)).getText());
        }
    }
}
