/*
 * Checks AppActivity's wiring: Activity events reach every listener in CallbackRegistry, and the
 * back key opens the exit dialog without finishing. It also checks that LoadingOverlay adds and
 * removes one centered ProgressBar in the content view, including when called from another thread.
 * Robolectric drives the lifecycle through ActivityController and runs posted work when the main
 * looper is idled.
 */
package com.yottawin.fishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import app.media.ActivityListener;
import app.media.CallbackRegistry;
import app.media.LoadingOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void eachActivityEventReachesEveryRegisteredListener() {
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        // Registered before the activity is built, so the first start event already reaches both;
        // the first says it did not handle results, the second says it did.
        CallbackRegistry.register(new Recorder(first, false));
        CallbackRegistry.register(new Recorder(second, true));

        // setup runs create, start and resume; onCreate is not handed on, so no create entry is
        // recorded.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        controller.newIntent(new Intent());
        activity.onRequestPermissionsResult(7, new String[0], new int[0]);
        activity.onActivityResult(9, 0, null);
        controller.pause().stop().destroy();

        // Each event keeps its order, and both lists match, so no listener is skipped.
        List<String> expected = List.of("start", "resume", "newIntent", "permissions", "result",
                "pause", "stop", "destroy");
        assertEquals(expected, first);
        assertEquals(expected, second);
        // false from the first listener OR true from the second gives true; the |= loop does not
        // stop at the handling listener, so the first one still sees the result.
        assertTrue(CallbackRegistry.onActivityResult(9, 0, null));
    }

    @Test
    public void backKeyAsksBeforeExitAndCancelKeepsTheGame() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Both key down and key up are sent because the Activity acts on the up event of a tracked
        // back key.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("退出游戏", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // The dialog is expected to be sized to half the display width, for example 240 on a 480
        // pixel wide display.
        assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth() / 2,
                dialog.getWindow().getAttributes().width);

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog's dismissal is posted to the main looper, so it must run before isShowing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Cancel only closes the dialog; the activity is left running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loadingOverlayShowsOnceAndHides() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        LoadingOverlay overlay = LoadingOverlay.getInstance();

        overlay.showOverlay(activity);
        // A second show while one overlay is up must not add another view.
        overlay.showOverlay(activity);
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof ProgressBar);
        assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) content.getChildAt(0).getLayoutParams()).gravity);

        overlay.hideOverlay(activity);
        assertEquals(0, content.getChildCount());
        // After a hide, showing again adds a fresh overlay; the last hide keeps the view tree
        // empty.
        overlay.showOverlay(activity);
        assertEquals(1, content.getChildCount());
        overlay.hideOverlay(activity);
    }

    @Test
    public void hideFromAnotherThreadRemovesAnOverlayWhoseShowIsStillQueued() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Both calls happen off the main thread, before the main looper has run any posted work.
        Thread loader = new Thread(() -> {
            LoadingOverlay.getInstance().showOverlay(activity);
            LoadingOverlay.getInstance().hideOverlay(activity);
        });
        loader.start();
        loader.join();

        // Runs what the loader queued; hide must win even though it was issued while the show was
        // still pending, leaving no child.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, content.getChildCount());
    }

    /**
     * Appends one name per event to its list; handlesResults is what onActivityResult reports back
     * to CallbackRegistry.
     */
    private static class Recorder implements ActivityListener {
        private final List<String> events;
        private final boolean handlesResults;

        Recorder(List<String> events, boolean handlesResults) {
            this.events = events;
            this.handlesResults = handlesResults;
        }

        public void onStart() { events.add("start"); }
        public void onResume() { events.add("resume"); }
        public void onPause() { events.add("pause"); }
        public void onStop() { events.add("stop"); }
        public void onDestroy() { events.add("destroy"); }
        public void onNewIntent(Intent intent) { events.add("newIntent"); }

        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            events.add("permissions");
        }

        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            events.add("result");
            return handlesResults;
        }
    }
}
