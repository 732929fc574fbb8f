package unnamed;

import jp.jalterix.sp.JalteRix;

/**
 * Refresh task of the ad banner: loads and shows the next ad, then schedules
 * the banner's refresh task again.
 */
public class AdRefreshTask implements Runnable {

    private JalteRix jalteRix;

    public AdRefreshTask(JalteRix jalteRix) {
        this.jalteRix = jalteRix;
    }

    @Override
    public void run() {
        // A failed load retries in 20 s; only a shown ad switches to the banner's refresh seconds.
        int delay = 20000;

        if (JalteRix.loadAd(jalteRix)) {
            JalteRix.showAd(jalteRix);
            delay = JalteRix.getRefreshSeconds(jalteRix) * 1000;
        }

        JalteRix.getHandler(jalteRix).postDelayed(JalteRix.getRefreshTask(jalteRix), delay);
    }
}
