/*
 * Shows and removes a centered overlay inflated from R.layout.luancher on top of an Activity's
 * content. Both calls post their work to the UI thread. The static overlayView is the only state:
 * it marks whether an overlay is shown, so a repeated show adds nothing and a hide clears it for
 * the next show.
 */
package app.media;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.yottawin.fishing.R;

public class LoadingOverlay {
    private static LoadingOverlay instance;
    private static View overlayView;

    private LoadingOverlay() {
    }

    public static LoadingOverlay getInstance() {
        if (instance == null) {
            instance = new LoadingOverlay();
        }
        return instance;
    }

    public void showOverlay(final Activity activity) {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Only one overlay at a time: while overlayView is set, further calls do
                        // nothing, even for a different Activity.
                        if (overlayView == null) {
                            overlayView = LayoutInflater.from(activity).inflate(R.layout.luancher, null);
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                            params.gravity = Gravity.CENTER;
                            activity.addContentView(overlayView, params);
                        }
                    }
                }
        );
    }

    public void hideOverlay(final Activity activity) {
        // overlayView is tested on the UI thread, so a hide issued before a queued show has run
        // still removes that overlay.
        if (activity != null) {
            activity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // An earlier queued hide may already have removed it.
                            if (overlayView != null) {
                                ((ViewGroup) overlayView.getParent()).removeView(overlayView);
                                overlayView = null;
                            }
                        }
                    }
            );
        }
    }
}
