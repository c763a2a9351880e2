/*
 * Keeps the ActivityListeners registered by the app's parts, each once, and hands every Activity
 * event that the app's Activity passes in on to all of them, in the order they were registered.
 */
package app.media;

import android.content.Intent;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

public class CallbackRegistry {
    private static final Set<ActivityListener> listeners = new LinkedHashSet<>();

    public static void register(ActivityListener listener) {
        listeners.add(listener);
    }

    private static void handOn(Consumer<ActivityListener> event) {
        for (ActivityListener listener : listeners) {
            event.accept(listener);
        }
    }

    public static void onStart() {
        handOn(ActivityListener::onStart);
    }

    public static void onResume() {
        handOn(ActivityListener::onResume);
    }

    public static void onPause() {
        handOn(ActivityListener::onPause);
    }

    public static void onStop() {
        handOn(ActivityListener::onStop);
    }

    public static void onDestroy() {
        handOn(ActivityListener::onDestroy);
    }

    // True when any listener handled the result; every listener sees it either way.
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (ActivityListener listener : listeners) {
            handled |= listener.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        handOn(listener -> listener.onRequestPermissionsResult(requestCode, permissions, grantResults));
    }

    public static void onNewIntent(Intent intent) {
        handOn(listener -> listener.onNewIntent(intent));
    }
}
