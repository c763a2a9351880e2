/*
 * Stand-in for the Cocos2d-x engine's helper, which is not rebuilt here: there is no GL thread,
 * so runOnGLThread runs the task at once on the caller's thread.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    public static void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
