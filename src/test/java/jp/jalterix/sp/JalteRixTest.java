/*
 * Robolectric tests of the JalteRix banner, driven through BannerActivity's lifecycle. Before each
 * test a separate JVM runs stubs/AdServer.java on a free port, the JVM-wide HTTP proxy is pointed
 * at it, and a thread queues each request line the server prints. Tests read ad requests from that
 * queue and inspect the banner's child views after idling the main looper for simulated seconds.
 * One test swaps in an in-process HttpServer with scripted answers to drive failed loads.
 */
package jp.jalterix.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.jalterix.sp.example.BannerActivity;
import jp.jalterix.sp.example.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

/**
 * What the banner does, run from the example Activity against the stand-in ad server (stubs/AdServer.java).
 */
@RunWith(RobolectricTestRunner.class)
public class JalteRixTest {

    /**
     * Holds the server process, its printed request lines in arrival order, and the Activity
     * controller; pausing and resuming the Activity runs the banner's disableView and enableView.
     */
    private Process adServer;
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    private ActivityController<BannerActivity> controller;

    @Before
    public void startAdServer() throws Exception {
        // Port 0 lets the server pick a free port; its error output goes to this process's error
        // output.
        adServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AdServer.java", "0", "stubs/ads")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        final BufferedReader log = new BufferedReader(new InputStreamReader(adServer.getInputStream()));
        // The first printed line ends in :port, so the port is the text after the last colon. It
        // is read here, before the reader thread starts taking lines.
        String listening = log.readLine();
        proxyTo(Integer.parseInt(listening.substring(listening.lastIndexOf(':') + 1)));
        // Drains the remaining lines into requests until the process ends and its stream closes.
        new Thread() {
            @Override
            public void run() {
                try {
                    for (String line = log.readLine(); line != null; line = log.readLine()) {
                        requests.add(line);
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    @After
    public void stopAdServer() {
        adServer.destroy();
        // The proxy properties are JVM-wide, so they are cleared to keep them out of the next
        // test.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static void proxyTo(int port) {
        // Routes this JVM's HTTP connections through the server on this port, so the banner's
        // requests reach it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private JalteRix startBanner() {
        // setup() runs create, start and resume, so the banner is enabled and its first ad is
        // already shown when this returns.
        controller = Robolectric.buildActivity(BannerActivity.class).setup();
        return controller.get().findViewById(R.id.banner);
    }

    /** runs the main looper until the given seconds after start (showing an ad runs its animations on) */
    private static void idleUntil(long start, int seconds) {
        // Idles only for the remaining time: with start at 1000 and 29 seconds, the looper runs
        // until uptime 30000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + seconds * 1000 - SystemClock.uptimeMillis()));
    }

    /**
     * Searches depth first, the view itself before its children, so list indices follow layout
     * order.
     */
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    private static String texts(View view) {
        String texts = "";
        for (TextView text : find(view, TextView.class)) {
            // Each text is followed by |, so the three texts A, B and C give A|B|C|.
            texts += text.getText() + "|";
        }
        return texts;
    }

    private String nextAdRequest() throws InterruptedException {
        String line = requests.poll(10, TimeUnit.SECONDS);
        // Skips every line that is not an ad request and returns the query after the ?.
        while (!line.contains("/sync/imp_1.0.x.php?")) {
            line = requests.poll(10, TimeUnit.SECONDS);
        }
        return line.substring(line.indexOf('?') + 1);
    }

    @Test
    public void bannerInLayoutInitializesAndRequestsAnAd() throws Exception {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimSerialNumber("8981100012345678");
        startBanner();

        // uid comes from the SIM serial, and pid and aid come from the layout.
        assertTrue(nextAdRequest().matches("uid=8981100012345678&pid=1234&aid=5678&code=[^&]+"
            + "&os=android_15&model=robolectric&locale=en_US&disp=HVGA&version=1.0.1"));

        // a hex id whose last 8 digits pass 7FFFFFFF, and a width between two display classes
        shadowOf(tm).setSimSerialNumber("89811000ABCDEF12");
        RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        // The ids are kept between loads, so only requestReload followed by a pause and resume
        // makes the banner read them again.
        JalteRix.requestReload();
        controller.pause().resume();
        assertTrue(nextAdRequest().matches("uid=89811000ABCDEF12&.*&disp=HVGA&version=1.0.1"));

        // a banner made in code requests with the ids that the layout's banner gave
        JalteRix inCode = new JalteRix(controller.get());
        inCode.enableView();
        assertTrue(nextAdRequest().contains("&pid=1234&aid=5678&"));
        // One child means the banner made in code shows an ad.
        assertEquals(1, inCode.getChildCount());
    }

    @Test
    public void emptyPidInflatesAndStaysUninitialized() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        View layout = LayoutInflater.from(activity).inflate(R.layout.banner_no_pid, null);

        JalteRix banner = layout.findViewById(R.id.banner);
        // Without a pid the banner never took its Activity, and enableView adds no ad.
        assertNull(JalteRix.getActivity(banner));
        banner.enableView();
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void showsEachAdType() throws Exception {
        JalteRix banner = startBanner();
        // the text ad: title, description, and the label that fades in after the entry animation
        assertEquals("Stand-in text ad|A text ad from the stand-in ad server|Ads by sampleads|", texts(banner));
        assertEquals(View.VISIBLE, find(banner, TextView.class).get(2).getVisibility());

        // A pause and resume loads the next ad, an image 320 pixels wide.
        controller.pause().resume();
        ImageView image = find(banner, ImageView.class).get(0);
        assertEquals(320, image.getDrawable().getIntrinsicWidth());

        // the icon ad, shown by the banner's own calls: the label is hidden until the entry animation ends
        banner.disableView();
        banner.enableView();
        TextView label = find(banner, TextView.class).get(2);
        assertEquals(View.INVISIBLE, label.getVisibility());
        // The icon is a GifView decoded on a loader thread. Four seconds of idling let the entry
        // animation end and the label appear.
        GifViewTest.finishLoading();
        idleUntil(SystemClock.uptimeMillis(), 4);
        assertEquals(1, find(banner, GifView.class).size());
        assertEquals(38, GifView.getImageWidth(find(banner, GifView.class).get(0)));
        assertTrue(texts(banner).startsWith("Stand-in icon ad|"));
        assertEquals(View.VISIBLE, label.getVisibility());
    }

    @Test
    public void refreshShowsTheNextAd() {
        long start = SystemClock.uptimeMillis();
        JalteRix banner = startBanner();
        // The text ad stays up at 29 seconds, and by 31 seconds the refresh has shown the image
        // ad.
        idleUntil(start, 29);
        assertEquals(0, find(banner, ImageView.class).size());
        idleUntil(start, 31);
        assertEquals(1, find(banner, ImageView.class).size());
    }

    @Test
    public void failedLoadsShowNoAdAndRetryAfter20Seconds() throws Exception {
        // Answers are served one per request, in order: four kinds of failure (a failure result,
        // HTTP 500, an empty body, no result), then the ad file 1.xml.
        final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<Object[]>();
        answers.add(new Object[] {200, "<response><result>failure</result><reason>no ad</reason></response>".getBytes()});
        answers.add(new Object[] {500, new byte[0]});
        answers.add(new Object[] {200, new byte[0]});
        answers.add(new Object[] {200, "<response><reason>no result</reason></response>".getBytes()});
        answers.add(new Object[] {200, Files.readAllBytes(Paths.get("stubs/ads/1.xml"))});
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Object[] answer = answers.remove();
            byte[] body = (byte[]) answer[1];
            exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        proxyTo(server.getAddress().getPort());
        try {
            long start = SystemClock.uptimeMillis();
            JalteRix banner = startBanner();
            // Trace: the first answer is used at start. Just before 20 s four remain, and at 20 s
            // the retry takes the second. At 79 s one remains, and at 80 s the fifth, an ad, is
            // shown. Each failure leaves the banner without children.
            for (int failure = 1; failure <= 4; failure++) {
                assertEquals(0, banner.getChildCount());
                idleUntil(start, failure * 20 - 1);
                assertEquals(5 - failure, answers.size());
                idleUntil(start, failure * 20);
            }
            assertEquals(0, answers.size());
            assertTrue(texts(banner).startsWith("Stand-in text ad|"));

            // an ad that a refresh showed is removed as well
            controller.pause();
            // Pausing runs disableView, which also removes an ad that the refresh task showed.
            assertEquals(0, banner.getChildCount());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void clickOpensTheTargetExceptOnAnEmulator() {
        JalteRix banner = startBanner();
        banner.getChildAt(0).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.example.com/text-ad", intent.getDataString());

        // With the model reported as sdk, a click on the newly shown ad starts no Activity.
        ShadowBuild.setModel("sdk");
        controller.pause().resume();
        banner.getChildAt(0).performClick();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void disableRemovesTheAdAndStopsTheRefresh() throws Exception {
        JalteRix banner = startBanner();
        nextAdRequest();
        controller.pause();

        assertEquals(0, banner.getChildCount());
        // Disabling also sets the banner's height to 0.
        assertEquals(0, banner.getLayoutParams().height);
        // Sixty idle seconds outlast the 20-second retry, yet no ad is added and the server sees
        // no request.
        idleUntil(SystemClock.uptimeMillis(), 60);
        assertEquals(0, banner.getChildCount());
        assertNull(requests.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void requestReloadInitializesAgain() throws Exception {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("356938035643809");
        startBanner();
        assertTrue(nextAdRequest().startsWith("uid=356938035643809&"));

        shadowOf(tm).setDeviceId("356938035640000");
        controller.pause().resume();
        // A pause and resume alone does not pick up the changed device id; only after
        // requestReload does the next request carry it.
        assertTrue(nextAdRequest().startsWith("uid=356938035643809&"));

        JalteRix.requestReload();
        controller.pause().resume();
        assertTrue(nextAdRequest().startsWith("uid=356938035640000&"));
    }
}
