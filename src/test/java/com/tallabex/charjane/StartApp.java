/*
 * Prints the screen a user would land on. It opens MainActivity, follows up to five activity
 * starts, then prints the final activity's name, the server from site() and every visible text.
 * Each screen is settled before its started intents are read.
 */
package com.tallabex.charjane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/** The start command (see README): opens the launcher and prints the screen that shows and its texts. */
public class StartApp extends AppTestBase {
    @Test
    public void start() {
        Activity screen = open(MainActivity.class);
        settle();
        Intent next;
        // Stops early when there is no started intent, when an intent has no component, as with an
        // implicit one, or when the class name is not found.
        for (int hops = 0; hops < 5 && (next = shadowOf(screen).getNextStartedActivity()) != null
                && next.getComponent() != null; hops++) {
            Class<? extends Activity> type;
            try {
                type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                break;
            }
            // The started intent is passed on, so the next screen gets its extras.
            screen = open(type, next);
            settle();
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " (server " + site() + ")");
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field shows its hint instead, so input fields still print a label.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
