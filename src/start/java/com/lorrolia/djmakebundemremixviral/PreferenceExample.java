package com.lorrolia.djmakebundemremixviral;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example of CustomCheckboxPreference: a preference list under Robolectric with one such
 * preference whose title is long; prints the title and whether it is held to a single line.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceExample {
    public static class Settings extends PreferenceActivity {
        @Override
        @SuppressWarnings("deprecation")
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
            CustomCheckboxPreference preference = new CustomCheckboxPreference(this);
            preference.setKey("download_on_open");
            // A long title shows whether CustomCheckboxPreference lets the title wrap.
            preference.setTitle(R.string.preference_long_title);
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }

    /**
     * The title view of the list's first row, as the list binds it.
     */
    static TextView firstTitle() {
        // setup() runs create, start, resume and visible, so the list exists and its adapter is
        // set.
        ListView list = Robolectric.buildActivity(Settings.class).setup().get().getListView();
        // Asks the adapter directly for row 0, so no layout pass is needed.
        View row = list.getAdapter().getView(0, null, list);
        return (TextView) row.findViewById(android.R.id.title);
    }

    public static void main(String[] args) {
        // Exits with 0 only when the test passed, so a calling script can tell.
        System.exit(new JUnitCore().run(PreferenceExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() {
        TextView title = firstTitle();
        System.out.println("Title: " + title.getText());
        System.out.println("Single-line: " + title.isSingleLine());
    }
}
