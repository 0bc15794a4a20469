/*
 * Black full-screen activity whose layout is built in code: a black RelativeLayout with the
 * navigation and status bars hidden and the window kept on. It holds no wake lock, keyguard lock
 * or screen observer. It closes when the system bars return or when the activity stops.
 */
package com.melvarix.controller.android;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class LegacyBlackViewActivity extends DaggerActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar();
        getActionBar().hide();

        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setBackgroundColor(Color.BLACK);
        // The hide flags are set on the content layout, while the listener below watches the decor
        // view.
        relativeLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN)) == 0) {
                    getActionBar().show();
                    // The action bar is shown again before the activity closes.
                    finish();
                }
            }
        });

        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = 0.0f;
        params.buttonBrightness = 0.0f;
        setContentView(relativeLayout, params);
    }

    @Override
    protected void onStop() {
        // Finishing in onStop means the activity is removed rather than kept in the back stack
        // once it is no longer visible.
        finish();
        super.onStop();
    }
}
