/*
 * Stand-in for the Cocos2d-x JavaScript bridge, which is not rebuilt here: there is no script
 * engine, so evalString writes the script to Android's log under TAG, where a run can read what
 * the JavaScript side would receive.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static void evalString(String script) {
        Log.i(TAG, script);
    }
}
