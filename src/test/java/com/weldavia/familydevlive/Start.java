/*
 * Runs AudioplayerActivity under Robolectric and prints its screen's visible text. Host binds the
 * cache service before the activity is built, then runs its started services before the view tree
 * is walked.
 */
package com.weldavia.familydevlive;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (see README): runs AudioplayerActivity with Host doing Android's part, then
 * prints the text the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host.bindCacheService();
        // setup() drives the activity through its creation lifecycle, so the binding above is
        // already in place.
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        Host.runStartedServices();
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Hidden TextViews print nothing, and other non-group views are skipped.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child index order, so text prints top-down in layout order.
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
