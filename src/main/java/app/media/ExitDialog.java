/*
 * Builds and shows a modal dialog over the given Activity that asks the user to confirm exit,
 * sized to half the display width. Confirming finishes the Activity and then ends the whole
 * process; cancelling only closes the dialog. getInstance lazily creates one shared instance,
 * which holds no state.
 */
package app.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Process;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

public class ExitDialog {
    private static ExitDialog instance;

    public static ExitDialog getInstance() {
        if (instance == null) {
            instance = new ExitDialog();
        }
        return instance;
    }

    public void showExitDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("退出游戏");
        builder.setMessage("大侠你确定退出游戏吗？");
        // The back key and taps outside cannot dismiss it, so one of the two buttons must be
        // pressed.
        builder.setCancelable(false);
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // finish alone would leave the process and any other Activities alive, so
                        // killProcess and System.exit then end the process itself.
                        activity.finish();
                        Process.killProcess(Process.myPid());
                        System.exit(0);
                    }

                });

        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // 设置对话框宽度为屏幕宽度的一半并居中
        Window dialogWindow = alertDialog.getWindow();
        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        // Set after show; on a 1080-pixel-wide display this gives 540 pixels, truncated to an int.
        params.width = (int) (display.getWidth() * 0.5);
        params.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(params);
    }

}
