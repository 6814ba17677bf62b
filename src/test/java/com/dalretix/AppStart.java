/*
 * Drives the app like a scripted user and prints what each screen shows. run starts the launcher
 * intent and prints the first screen. For each comma-separated step it calls apply on the topmost
 * activity, drains the main looper and prints again. The activities list works as a back stack
 * that all methods share: start pushes a built activity, apply pushes whatever the step started
 * and drops finished ones, and print and the loop read only the last element. Once the list is
 * empty, later steps are skipped and print reports the app closed.
 */
package com.dalretix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start under Robolectric, its host here: launches the manifest's launcher activity,
 * applies the steps of the system property "steps" (a view id to tap, back, item:N for a dialog
 * item, offline) and prints each screen as a user would read it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Live activities in the order they were started; the last element is the screen that receives
     * steps and is printed.
     */
    private final List<Activity> activities = new ArrayList<>();
    private Application app;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        print();
        // With no "steps" property, the default "" splits into one empty string, which the empty
        // check skips, so only the first screen is printed.
        for (String step : System.getProperty("steps", "").split(",")) {
            // Skipping once the list is empty keeps get(size - 1) from failing after the last
            // activity has finished.
            if (step.trim().isEmpty() || activities.isEmpty()) {
                continue;
            }
            System.out.println("\n> " + step.trim());
            apply(step.trim(), activities.get(activities.size() - 1));
            // Idling the main looper runs posted work, such as a dialog closing or a connectivity
            // broadcast, before the screen is printed.
            shadowOf(Looper.getMainLooper()).idle();
            print();
        }
    }

    private void apply(String step, Activity activity) throws Exception {
        if (step.equals("offline")) {
            ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Clearing the active network makes NetworkChecker.isOnline report false for later
            // steps; this step sends no broadcast itself.
            shadowOf(manager).setActiveNetworkInfo(null);
        } else if (step.equals("back")) {
            activity.onBackPressed();
        } else if (step.startsWith("item:")) {
            // "item:3" parses to 3, which is used as both the position and the id of the click on
            // the latest AlertDialog's list.
            int item = Integer.parseInt(step.substring(5));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        } else {
            // Any other step is a view id name resolved in the app package; an unknown name
            // resolves to 0, which no view carries, so findViewById returns null and the click
            // throws.
            activity.findViewById(app.getResources().getIdentifier(step, "id", app.getPackageName())).performClick();
        }
        Intent next;
        // Every activity the step started is taken in order. Intents with an explicit component
        // are built and pushed; intents resolved only by action, such as a chooser, are just
        // reported.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                start(next);
            } else {
                System.out.println("[started for result: " + next.getAction() + "]");
            }
        }
        // Runs after the new activities are pushed, so an activity that starts another and
        // finishes itself is replaced rather than left on top.
        activities.removeIf(Activity::isFinishing);
    }

    private void start(Intent intent) throws Exception {
        // The named class must be on the test classpath and extend Activity; otherwise forName or
        // asSubclass throws.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        activities.add(Robolectric.buildActivity(type, intent).setup().get());
    }

    private void print() {
        if (activities.isEmpty()) {
            System.out.println("(the app is closed)");
            return;
        }
        Activity activity = activities.get(activities.size() - 1);
        System.out.println("== " + activity.getClass().getSimpleName());
        printViews(activity.getWindow().getDecorView());
        // The latest dialog is global to the run, so a dialog raised on an earlier screen prints
        // again for as long as it is still showing.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog dialog && dialog.isShowing()) {
            System.out.println("[dialog] " + ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
            ListAdapter items = dialog.getListView().getAdapter();
            for (int i = 0; i < items.getCount(); i++) {
                System.out.println("  item:" + i + " " + items.getItem(i));
            }
            System.out.println("  [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            // Resetting toasts makes each toast print only once, right after the step that raised
            // it.
            ShadowToast.reset();
        }
    }

    private void printViews(View view) {
        // A hidden or gone view prunes its whole subtree from the printout.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only containers that are selected and have an id are reported, which is how the
        // highlighted language row shows up.
        if (view instanceof ViewGroup && view.isSelected() && view.getId() != View.NO_ID) {
            System.out.println("[selected] " + app.getResources().getResourceEntryName(view.getId()));
        }
        // A WebView prints its URL instead of its children, and a TextView with text ends its
        // branch. Any other container is walked depth-first in child order.
        if (view instanceof WebView) {
            System.out.println("[page] " + ((WebView) view).getUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
