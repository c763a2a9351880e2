/*
 * Lazily creates one shared holder that keeps the last Activity passed to setActivity; each call
 * replaces the earlier reference.
 */
package app.media;

import android.app.Activity;

public class ActivityHolder {
    private static ActivityHolder instance;
    private Activity activity;

    private ActivityHolder() {
    }

    public static ActivityHolder getInstance() {
        if (instance == null) {
            instance = new ActivityHolder();
        }
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
