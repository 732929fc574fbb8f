package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import jp.jalterix.sp.JalteRix;

/**
 * Click listener of the shown ad: opens the ad's target.
 */
public class AdClickListener implements View.OnClickListener {

    private JalteRix jalteRix;
    private String targetUrl;

    public AdClickListener(JalteRix jalteRix) {
        this.jalteRix = jalteRix;
        // the target of the ad being shown; a later failed load clears the banner's one
        this.targetUrl = JalteRix.getTargetUrl(jalteRix);
    }

    @Override
    public void onClick(View v) {
        // The url is read once, at construction, so this listener keeps opening the ad it was made
        // for.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
        JalteRix.getActivity(jalteRix).startActivity(intent);
    }
}
