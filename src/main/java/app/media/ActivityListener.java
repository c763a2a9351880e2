/*
 * Contract for receiving an Activity's lifecycle, result, permission and new-intent events;
 * PhotoPicker implements it and registers it through CallbackRegistry.
 */
package app.media;

import android.content.Intent;

public interface ActivityListener {
    void onStart();
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onNewIntent(Intent intent);
}
