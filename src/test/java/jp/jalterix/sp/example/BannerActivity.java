/*
 * Hosts the banner from the banner layout and ties it to the Activity's lifecycle: enableView runs
 * on each resume and disableView on each pause, so the banner loads and refreshes ads only while
 * resumed.
 */
package jp.jalterix.sp.example;

import android.app.Activity;
import android.os.Bundle;

import jp.jalterix.sp.JalteRix;

/**
 * The example app: shows ads while the Activity is in front.
 */
public class BannerActivity extends Activity {

    private JalteRix banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.banner);
        banner = findViewById(R.id.banner);
    }

    @Override
    protected void onResume() {
        super.onResume();
        banner.enableView();
    }

    @Override
    protected void onPause() {
        banner.disableView();
        super.onPause();
    }
}
