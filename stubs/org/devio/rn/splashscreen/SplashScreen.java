// Stand-in for react-native-splash-screen: shows the app's layout launch_screen in a full-screen
// dialog over the activity's window until hide() (which JS calls once it has started).
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;

public class SplashScreen {
    private static Dialog splashDialog;

    public static void show(Activity activity) {
        splashDialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        splashDialog.setContentView(activity.getResources().getIdentifier("launch_screen", "layout", activity.getPackageName()));
        splashDialog.setCancelable(false);
        splashDialog.show();
    }

    public static void hide() {
        if (splashDialog != null) {
            splashDialog.dismiss();
            splashDialog = null;
        }
    }
}
