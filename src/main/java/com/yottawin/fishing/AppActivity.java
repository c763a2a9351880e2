/*
 * The launcher Activity: it joins the app's parts. It keeps itself in ActivityHolder, runs
 * PhotoPicker.init, hands each Activity event on to CallbackRegistry, and asks before exit when
 * the back key is pressed.
 */
package com.yottawin.fishing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.media.ActivityHolder;
import app.media.CallbackRegistry;
import app.media.ExitDialog;
import app.media.PhotoPicker;

public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHolder.getInstance().setActivity(this);
        PhotoPicker.getInstance().init(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        CallbackRegistry.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CallbackRegistry.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CallbackRegistry.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        CallbackRegistry.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CallbackRegistry.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CallbackRegistry.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CallbackRegistry.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CallbackRegistry.onNewIntent(intent);
    }

    // In place of finishing at once, the back key asks first.
    @Override
    public void onBackPressed() {
        ExitDialog.getInstance().showExitDialog(this);
    }
}
