/*
 * Builds a banner that fetches an ad description from a server as XML, renders it and replays a
 * random entry animation. initialize gathers device data and derives an auth code, and it also
 * stores the publisher and ad ids in static fields that all instances share. enableView calls
 * loadAd, which builds the query and parses the reply into fields. If the load succeeds, showAd
 * builds the views, and enableView then posts an AdRefreshTask on the handler. onAnimationEnd
 * chains label fades after the entry animation. The static accessors expose the state and the load
 * and show steps to other code.
 */
package jp.jalterix.sp;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.AdClickListener;
import unnamed.AdRefreshTask;

/**
 *
 * Ad banner view. Requests an ad from the ad server, shows it with a random
 * entry animation and schedules a refresh task.
 *
 * Call 'enableView()' to start requesting ads and 'disableView()' to stop
 * the requests and remove the shown ad.
 *
 */

public class JalteRix extends LinearLayout implements Animation.AnimationListener {

    private Handler handler = new Handler();
    private Runnable refreshTask = null;
    /**
     * Guards enableView against a second request while an ad is shown, and tells disableView
     * whether there is a layout to collapse.
     */
    private boolean adShown = false;

    /**
     * shiftCipher reads only the parity of each character of this key to choose which Base64
     * positions it rotates.
     */
    private String cipherKey = "YOUR_CIPHER_KEY";

    private String deviceId = null;
    private String authCode = null;
    private String osVersion = null;
    private String deviceModel = null;
    private String locale = null;
    private String displaySize = null;

    private String result = null;

    private int adType = -1;
    private String imageUrl = null;
    private String animationMode = null;
    private String title = null;
    private String description = null;
    private String targetUrl = null;

    private int refreshSeconds = -1;
    private int widthPx = 0;
    private int heightPx = 0;
    private float density = -1;

    private Activity activity;

    private LinearLayout contentLayout;
    private TextView adLabel;

    /**
     * Static, so a requestReload call makes the next enableView, loadAd or showAd on any instance
     * rerun initialize. initialize then clears the flag.
     */
    private static boolean reloadPending = false;

    /**
     * These static ids are set by the last initialized instance. A banner built in code reuses
     * them, and one built before any ids exist stays uninitialized.
     */
    private static String publisherId = null;
    private static String adId = null;

    private TranslateAnimation slideAnimation;
    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutTextAnimation;
    private AlphaAnimation fadeInTextAnimation;
    private ScaleAnimation scaleAnimation;

    /**
     * Makes the next ad request run the initialization again.
     */
    public static void requestReload() {
        reloadPending = true;
    }

    /**
     * construct the view dynamically
     */
    public JalteRix(Context context) {
        super(context);

        // With no ids stored yet, activity stays null, and enableView then returns without
        // requesting anything.
        if (null != publisherId && null != adId) {
            initialize(publisherId, adId);
        }
    }

    /**
     * construct the view from an xml layout file, using its "pid" and "aid" attributes
     */
    public JalteRix(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The attributes are read with a null namespace. A missing or empty pid or aid leaves the
        // banner uninitialized.
        String pid = attrs.getAttributeValue(null, "pid");
        String aid = attrs.getAttributeValue(null, "aid");
        if (null != pid && !pid.equals("") && null != aid && !aid.equals("")) {
            initialize(pid, aid);
        }
    }

    /**
     * initialize the ad request settings
     *
     * @param publisherId your publisher ID
     * @param adId ad space ID
     */
    private void initialize(String publisherId, String adId)
    {
        // The context must be an Activity. Any other context makes this cast throw.
        activity = (Activity)getContext();

        JalteRix.publisherId = publisherId;
        JalteRix.adId = adId;

        // get device identifier

        TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The device id falls back from the SIM serial to the device id of the TelephonyManager,
        // and then to a fixed string.
        deviceId = tm.getSimSerialNumber();
        if (null == deviceId) {
            deviceId = tm.getDeviceId();
            if (null == deviceId) {
                deviceId = "0000000000000000000000000000000000000000";
            }
        }

        osVersion = "android_"+Build.VERSION.RELEASE;
        deviceModel = Build.MODEL;
        locale = Locale.getDefault().toString();
        // A bare language such as "ja" becomes "ja_JP", while "en_US" is left as it is.
        if (locale.length() < 3) {
            locale += "_JP";
        }

        // generate client credential code

        final String[] AUTHCODE_COMPO_COLLEBRATE_WORDS = {
            isEmulator() ? "1" : "0"
        };

        long mixedNumber;
        int numberWordLength = 8;
        // A hex id with at least one letter has its last 8 characters read as hex, and any other
        // id has them read as decimal. The publisher id is then added as an integer.
        if (deviceId.matches("[0-9a-fA-F]*[a-fA-F]+[0-9a-fA-F]*")) {
            mixedNumber = Long.decode("0x" + deviceId.substring(deviceId.length()-numberWordLength));
        } else {
            mixedNumber = Integer.parseInt(deviceId.substring(deviceId.length()-numberWordLength));
        }
        mixedNumber += Integer.parseInt(JalteRix.publisherId);

        int sum = 0;
        // The decimal digits of the mixed number are summed. For example, 1234 gives 10. The sum
        // is written in hex, so 10 becomes "a", and the emulator flag is appended, giving "a0" on
        // a device before shiftCipher is applied.
        for (char number : ("" + mixedNumber).toCharArray()) {
            sum += Integer.parseInt("" + number);
        }
        authCode = shiftCipher(Integer.toHexString(sum) + AUTHCODE_COMPO_COLLEBRATE_WORDS[0], cipherKey);

        // check orientation and get window size

        boolean orientationIsLand = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        WindowManager w = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();

        // In landscape the axes are swapped, so widthPx always holds the portrait width.
        widthPx = orientationIsLand ? d.getHeight() : d.getWidth();
        heightPx = orientationIsLand ? d.getWidth() : d.getHeight();

        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        density = metrics.scaledDensity;

        // The class depends only on widthPx. For example, 240 gives QVGA, 320 gives HVGA and 480
        // or more gives WVGA.
        if (widthPx < 320) {
            displaySize = "QVGA";
        } else if (widthPx < 480) {
            displaySize = "HVGA";
        } else {
            displaySize = "WVGA";
        }

        reloadPending = false;
    }

    /**
     * Requests and shows an ad if none is shown yet, and schedules the refresh task.
     */
    public void enableView()
    {
        // reload if reservation exists
        if (reloadPending) {
            initialize(JalteRix.publisherId, JalteRix.adId);
        }

        // a banner that was given no ids requests no ad
        if (null == activity) {
            return;
        }

        if (!adShown) {
            // 20000 ms is the retry delay used when the load fails. On success the server's
            // refresh value takes its place.
            int delay = 20000;
            // Any pending refresh is removed before a new task replaces it, so only one task stays
            // scheduled.
            handler.removeCallbacks(refreshTask);
            refreshTask = new AdRefreshTask(this);

            if (loadAd()) {
                showAd();
                // For example, a refresh of 30 posts the next refresh after 30000 ms.
                delay = refreshSeconds * 1000;
            }

            handler.postDelayed(refreshTask, delay);
        }
    }

    /**
     * Stops the scheduled refresh task and collapses the shown ad.
     */
    public void disableView() {
        if (null != refreshTask) {
            handler.removeCallbacks(refreshTask);
            refreshTask = null;
        }

        // Removing the children and setting the height to 0 collapses the banner, and clearing
        // adShown lets the next enableView load again.
        if (adShown) {
            removeAllViewsInLayout();
            setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 0));
            adShown = false;
        }
    }

    /**
     * Requests an ad from the server and stores the parsed response.
     *
     * @return true : ad is loaded, false : load was failed.
     */
    private boolean loadAd() {

        // reload if reservation exists

        if (reloadPending) {
            initialize(JalteRix.publisherId, JalteRix.adId);
        }

        // generate URL to request ad

        String requestUrl = "uid=" + URLEncoder.encode(deviceId)
            + "&pid=" + URLEncoder.encode(publisherId)
            + "&aid=" + URLEncoder.encode(adId)
            + "&code=" + URLEncoder.encode(authCode)
            + "&os=" + URLEncoder.encode(osVersion)
            + "&model=" + URLEncoder.encode(deviceModel)
            + "&locale=" + URLEncoder.encode(locale)
            + "&disp=" + URLEncoder.encode(displaySize)
            + "&version=" + URLEncoder.encode("1.0.1");

        // request server

        requestUrl = "http://sp-deliver.sampleads.example/sync/imp_1.0.x.php?" + requestUrl;
        // downloadBytes returns null on any failure. A null or empty body counts as a failed load.
        byte[] responseBytes = downloadBytes(requestUrl);

        String xmlString = null;
        if (responseBytes != null) {
            xmlString = new String(responseBytes);
        }

        if (xmlString == null || xmlString.equals("")) {
            return false;
        }

        // parse response XML

        XmlPullParser xp = Xml.newPullParser();
        try {
            xp.setInput(new StringReader(xmlString));

            int evType = xp.getEventType();

            String resultValue = null;
            String reason = null;
            String id = null;
            int type = -1;
            int mode = 0;

            String image = null;
            String animation = "off";
            String title = null;
            String description = null;
            String target = null;

            // When the reply has no refresh tag, this default of 20 seconds is used.
            int refresh = 20;

            // Each START_TAG is matched by its name, and nextText reads its text content. Unknown
            // tags are skipped, and a tag that repeats overwrites the earlier value.
            while (evType != XmlPullParser.END_DOCUMENT) {
                if (evType == XmlPullParser.START_TAG) {
                    if (xp.getName().equals("result")) {
                        resultValue = xp.nextText();
                    } else if (xp.getName().equals("reason")) {
                        reason = xp.nextText();
                    } else if (xp.getName().equals("id")) {
                        id = xp.nextText();
                    } else if (xp.getName().equals("type")) {
                        type = Integer.parseInt(xp.nextText());
                    } else if (xp.getName().equals("image")) {
                        image = xp.nextText();
                    } else if (xp.getName().equals("animation")) {
                        animation = xp.nextText();
                    } else if (xp.getName().equals("title")) {
                        title = xp.nextText();
                    } else if (xp.getName().equals("description")) {
                        description = xp.nextText();
                    } else if (xp.getName().equals("mode")) {
                        mode = Integer.parseInt(xp.nextText());
                    } else if (xp.getName().equals("target")) {
                        target = xp.nextText();
                    } else if (xp.getName().equals("refresh")) {
                        refresh = Integer.parseInt(xp.nextText());
                    }
                }
                evType = xp.next();
            }

            // apply parsed data

            result = resultValue;
            // The fields are overwritten with the parsed values even when the result is not
            // "success", so showAd sees the latest reply.
            adType = type;
            imageUrl = image;
            animationMode = animation;
            this.title = title;
            this.description = description;
            targetUrl = target;

            // Values of 5 or less are replaced. For example, a refresh of 3 becomes 20 seconds.
            if (refresh <= 5) {
                refresh = 20;
            }
            refreshSeconds = refresh;

            // Only the exact result "success" counts as loaded. A parse or read error also leads
            // to false.
            if ("success".equals(result)) {
                return true;
            }
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * Builds the views of the loaded ad and starts a random entry animation.
     */
    private void showAd() {

        // reload if reservation exists

        if (reloadPending) {
            initialize(JalteRix.publisherId, JalteRix.adId);
        }

        // Views from the previous ad are removed before the new ones are built.
        removeAllViewsInLayout();

        this.setBackgroundColor(Color.TRANSPARENT);
        // The banner is 40 design pixels high after scaling. For example, a density of 1.5 gives
        // 60 pixels.
        this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, scale(40)));
        this.setGravity(Gravity.CENTER);

        LinearLayout layoutFull = new LinearLayout(activity);
        layoutFull.setBackgroundColor(Color.BLACK);
        layoutFull.setLayoutParams(new LayoutParams(widthPx, LayoutParams.FILL_PARENT));

        // On the emulator no click listener is attached, so taps do nothing.
        if (!isEmulator()) {
            layoutFull.setOnClickListener(new AdClickListener(this));
        }

        contentLayout = new LinearLayout(activity);
        contentLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        switch (adType) {
        case 1:
        case 3:
            // Types 1 and 3 show a title and a description. If type 3 gets an image, the text
            // width shrinks from 315 to 276 scaled pixels to leave room for it.
            int textWidth = scale(315);
            ImageView adIcon = null;
            if (adType == 3) {
                // When the animation mode is "on", the image is shown through GifView. If the
                // download fails, no image is added and the text keeps its full width.
                if (animationMode.equals("on")) {
                    byte[] gifByte = downloadBytes(imageUrl);
                    if (gifByte != null) {
                        GifView gifView = new GifView(activity);
                        gifView.setGif(gifByte);
                        gifView.setPadding(scale(5), scale(4), 0, 0);
                        contentLayout.addView(gifView);
                        textWidth = scale(276);
                    }
                } else {
                    Bitmap bitmap = downloadBitmap(imageUrl);
                    if (null != bitmap) {
                        adIcon = new ImageView(activity);
                        adIcon.setImageBitmap(bitmap);
                        adIcon.setPadding(scale(5), scale(4), 0, 0);
                        contentLayout.addView(adIcon);
                        textWidth = scale(276);
                    }
                }
            }

            // The FrameLayout stacks the label on top of the text table, and the label's right and
            // top gravity places it in the upper right corner.
            FrameLayout frame = new FrameLayout(activity);

            TableLayout tableLayout = new TableLayout(activity);
            tableLayout.setPadding(scale(5), scale(1), 0, 0);

            TableRow tableTitle = new TableRow(activity);
            TableRow tableDescription = new TableRow(activity);

            tableTitle.setPadding(0, 0, 0, 0);
            tableDescription.setPadding(0, 0, 0, 0);

            tableLayout.addView(tableTitle, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            tableLayout.addView(tableDescription, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

            TextView adTitle = new TextView(activity);
            adTitle.setTextColor(Color.CYAN);
            adTitle.setWidth(textWidth);
            adTitle.setTextSize(14);
            adTitle.setText(Html.fromHtml("<u>" + title + "</u>"));

            TextView adDescription = new TextView(activity);
            adDescription.setTextColor(Color.WHITE);
            adDescription.setWidth(textWidth);
            adDescription.setTextSize(11.5f);
            adDescription.setText(description);

            adLabel = new TextView(activity);
            adLabel.setTextColor(Color.WHITE);
            adLabel.setTextSize(9.0f);
            adLabel.setGravity(Gravity.RIGHT| Gravity.TOP);
            adLabel.setPadding(0, scale(3), scale(3), 0);
            adLabel.setText("Ads by sampleads");
            // The label starts out invisible, and onAnimationEnd fades it in after the entry
            // animation.
            adLabel.setVisibility(View.INVISIBLE);

            tableTitle.addView(adTitle);
            tableDescription.addView(adDescription);

            frame.addView(tableLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.FILL_PARENT));
            frame.addView(adLabel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

            contentLayout.addView(frame, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            break;
        // Type 2 shows only the image, without padding. In the GIF branch the bytes are passed on
        // without a null check.
        case 2:
            if (animationMode.equals("on")) {
                byte[] gifByte = downloadBytes(imageUrl);
                GifView gifView = new GifView(activity);
                gifView.setGif(gifByte);
                gifView.setPadding(0, 0, 0, 0);
                contentLayout.addView(gifView);
            } else {
                Bitmap bitmap = downloadBitmap(imageUrl);
                if (null != bitmap) {
                    adIcon = new ImageView(activity);
                    adIcon.setImageBitmap(bitmap);
                    adIcon.setPadding(0, 0, 0, 0);
                    contentLayout.addView(adIcon);
                }
            }
            break;
        }

        layoutFull.addView(contentLayout, new LayoutParams(widthPx, LayoutParams.FILL_PARENT));
        addView(layoutFull, new LayoutParams(widthPx, LayoutParams.FILL_PARENT));

        // start animation
        Random rnd = new Random();
        // One of four entry animations is chosen at random: slide in from the right, rise from
        // below, fade in or grow from 10 percent.
        switch (rnd.nextInt(4)) {
        case 0:
            // The content starts one screen width to the right and slides to its place in 1800 ms.
            slideAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, widthPx,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0);

            slideAnimation.setDuration(1800);
            slideAnimation.setInterpolator(new DecelerateInterpolator(2.0f));
            slideAnimation.setAnimationListener(this);
            contentLayout.startAnimation(slideAnimation);
            break;
        case 1:
            // The content starts below the screen, scaled 150 pixels past heightPx, and rises to
            // its place in 1200 ms.
            slideAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, heightPx + scale(150),
                Animation.ABSOLUTE, 0);

            slideAnimation.setDuration(1200);
            slideAnimation.setInterpolator(new DecelerateInterpolator(2.0f));
            slideAnimation.setAnimationListener(this);
            contentLayout.startAnimation(slideAnimation);
            break;
        case 2:
            fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setDuration(1000);
            fadeInAnimation.setAnimationListener(this);
            contentLayout.startAnimation(fadeInAnimation);
            break;
        case 3:
            // The pivot sits at half the width and 20 design pixels down, roughly the centre of
            // the 40-pixel banner.
            scaleAnimation = new ScaleAnimation(
                0.1f, 1, 0.1f, 1, widthPx / 2, scale(20));
            scaleAnimation.setDuration(1000);
            scaleAnimation.setAnimationListener(this);
            contentLayout.startAnimation(scaleAnimation);
            break;
        }

        // This is set even when the type matched no case and only an empty layout was added.
        adShown = true;
    }

    /**
     * image downloading methods
     */

    private static Bitmap downloadBitmap(String url) {
        // A null download gives a null bitmap. A failed decode comes back as null from
        // BitmapFactory.
        byte[] ba = downloadBytes(url);
        return (ba == null) ? null : BitmapFactory.decodeByteArray(ba, 0, ba.length);
    }

    private static byte[] downloadBytes(String url) {
        InputStream in = null;
        HttpURLConnection con = null;
        byte[] ret = null;
        byte[] buf = new byte[1024];
        ByteArrayOutputStream out = null;

        try {
            URL aURL = new URL(url);
            con = (HttpURLConnection)aURL.openConnection();
            con.setRequestMethod("GET");
            con.connect();
            int res = con.getResponseCode();
            // For a 4xx or 5xx status no stream is opened, so the read below throws. The catch
            // block then makes the method return null.
            if (res/100==4||res/100==5) {
                in = null;
            } else {
                in = con.getInputStream();
            }

            out = new ByteArrayOutputStream();
            // Bytes are copied 1024 at a time until read returns 0 or less.
            while (true) {
                int size = in.read(buf);
                if (size > 0) {
                    out.write(buf, 0, size);
                } else {
                    break;
                }
            }
            ret = out.toByteArray();
        } catch (Exception e) {
            ret = null;
        } finally {
            // If closing throws, the result is replaced by null even when the download itself
            // succeeded.
            try {
                if (con != null) {
                    con.disconnect();
                }
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Ad animation callback
     * (Implements interface AnimationListener)
     */
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The entry animation, label animations and visibility form a chain. When the entry
        // animation ends, text ads start a 150 ms animation at zero alpha on the label. Its end
        // starts an 800 ms fade-in, and the end of that makes the label visible. Image ads (type
        // 2) have no label, so they stop at the first step.
        if (animation == slideAnimation
            || animation == fadeInAnimation
            || animation == scaleAnimation) {
            if (adType == 1 || adType == 3) {
                fadeOutTextAnimation = new AlphaAnimation(0.0f, 0.0f);
                fadeOutTextAnimation.setDuration(150);
                fadeOutTextAnimation.setAnimationListener(this);
                adLabel.startAnimation(fadeOutTextAnimation);
            }
        } else if (animation == fadeOutTextAnimation) {
            if (adType != 2) {
                fadeInTextAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadeInTextAnimation.setDuration(800);
                fadeInTextAnimation.setAnimationListener(this);
                adLabel.startAnimation(fadeInTextAnimation);
            }
        } else if (animation == fadeInTextAnimation) {
            adLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adjust draw size according to density of the display.
     *
     * @param size Pixel width specified on the design(graphics)
     * @return Converted pixel width to current display
     */
    private int scale(int size) {
        // If initialize never set a density, it falls back to 1. For example, with a density of
        // 1.5, scale(315) returns 472.
        if (density < 0) {
            density = 1.0f;
        }
        return (int)(size * density);
    }

    /**
     * Encode the UTF-8 bytes of a string with Base64.
     *
     * @param originalString Original character string to be encoded
     * @return Encoded string with Base64
     */
    private static String base64Encode(String originalString)
    {
        byte[] inBytes = null;
        try {
            inBytes = originalString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Empty input returns early, because the tail handling below would index past the end.
        if (0 == inBytes.length) {
            return "";
        }

        final String base64Codes = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
            "abcdefghijklmnopqrstuvwxyz" +
            "0123456789" +
            "+/";

        // Each 3 input bytes yield 4 indices, and the extra slot covers the shorter tail.
        int[] index = new int[inBytes.length * 4 / 3 + 1];
        // the last one to three bytes are handled after the loop
        int n3 = inBytes.length - 3;
        String buf = "";
        int k = 0;
        int j = 0;

        // Each group of three bytes is split into four 6-bit values. For "Man", 'M' (77) shifted
        // right by 2 gives 19, which is 'T', and the whole group encodes to "TWFu".
        for (j = 0; j < n3; j += 3) {
            int b1 = inBytes[j];
            int b2 = inBytes[j + 1];
            int b3 = inBytes[j + 2];
            index[k++] = (b1 & 0xfc) >>> 2;
            index[k++] = ((b1 & 0x03) << 4) + ((b2 & 0xf0) >>>4);
            index[k++] = ((b2 & 0x0f) << 2) + ((b3 & 0xc0) >>> 6);
            index[k++] = b3 & 0x3f;
        }

        // The case is chosen by the remainder. A remainder of 0 encodes the last full group, while
        // 1 or 2 leftover bytes give 2 or 3 indices, with their low bits filled with zeros.
        switch (inBytes.length % 3) {
        case 0: {
            int b1 = inBytes[j];
            int b2 = inBytes[j + 1];
            int b3 = inBytes[j + 2];
            index[k++] = (b1 & 0xfc) >>> 2;
            index[k++] = ((b1 & 0x03) << 4) + ((b2 & 0xf0) >>>4);
            index[k++] = ((b2 & 0x0f) << 2) + ((b3 & 0xc0) >>> 6);
            index[k++] = b3 & 0x3f;
            break;
        }
        case 1: {
            int b1 = inBytes[j];
            index[k++] = (b1 & 0xfc) >>> 2;
            index[k++] = (b1 & 0x03) << 4;
            break;
        }
        case 2: {
            int b1 = inBytes[j];
            int b2 = inBytes[j + 1];
            index[k++] = (b1 & 0xfc) >>> 2;
            index[k++] = (b1 & 0x03) << 4 | (b2 & 0xf0) >>> 4;
            index[k++] = (b2 & 0x0f) << 2;
            break;
        }
        }
        for (j = 0; j < k; j++) {
            buf += base64Codes.charAt(index[j]);
        }

        // Padding brings the length up to a multiple of 4. For example, 2 characters from one
        // leftover byte get "==".
        n3 = (4 - buf.length() % 4) % 4;
        for (j = 0; j < n3; j++) {
            buf += "=";
        }

        return buf;
    }

    /**
     * Base64-encode and reverse the input, then apply Rot13 to the characters
     * selected by the key's pattern.
     *
     * @param beforeEnc Input string
     * @param cpKey Key for the encoding (the parity of each character decides whether the matching position is rotated)
     *
     * @return Encoded output
     */
    private static String shiftCipher(String beforeEnc, String cpKey) {

        // key length
        int cpKeysLen = cpKey.length();

        // generate a detected key array
        int[] cpKeys = new int[cpKeysLen + 1];

        // the first position is always encoded
        cpKeys[0] = 1;

        for (int i = 0; i < cpKeysLen; i++) {
            // An odd character code marks a position to rotate. For example, the key "ab" gives
            // [1, 1, 0], because 'a' is 97 and 'b' is 98.
            cpKeys[i + 1] = (cpKey.charAt(i) % 2) > 0 ? 1 : 0;
        }

        beforeEnc = base64Encode(beforeEnc);

        // invert the string
        int invLen = beforeEnc.length();
        char[] inverted = new char[invLen];
        char[] invSrc = beforeEnc.toCharArray();
        int pos = 0;
        // The Base64 text is reversed before the rotation, so the rotation pattern starts at its
        // last character.
        for (int i = invLen - 1; i >= 0; i--) {
            inverted[pos] = invSrc[i];
            pos++;
        }
        beforeEnc = String.valueOf(inverted);

        // encode with Rot13
        String afterEnc = "";
        int j = 0;
        int lastPos = cpKeys.length - 1;
        for (int i = 0; i < beforeEnc.length(); i++) {
            // Codes 65 to 77 and 97 to 109 (A to M and a to m) move up by 13, and N to Z and n to
            // z move down by 13. Digits, '+', '/' and '=' pass through unchanged.
            if (cpKeys[j] == 1) {
                if ((64 < beforeEnc.charAt(i)
                    && beforeEnc.charAt(i) < 78)
                    || (96 < beforeEnc.charAt(i)
                    && beforeEnc.charAt(i) < 110)) {
                    afterEnc += (char)(beforeEnc.charAt(i) + 13);
                } else if ((77 < beforeEnc.charAt(i)
                    && beforeEnc.charAt(i) < 91)
                    || (109 < beforeEnc.charAt(i)
                    && beforeEnc.charAt(i) < 123)) {
                    afterEnc += (char)(beforeEnc.charAt(i) - 13);
                } else {
                    afterEnc += beforeEnc.charAt(i);
                }
            } else {
                afterEnc += beforeEnc.charAt(i);
            }
            // The key index wraps after its last entry, so the pattern repeats every key length
            // plus one characters.
            j = (j < lastPos) ? j+1 : 0;
        }
        return afterEnc;
    }

    /**
     * Detects the emulator environment
     *
     * @return true: SDK emulator, false: real device
     */
    private static boolean isEmulator() {
        // The model names "sdk" and "generic" count as an emulator. This affects the auth code
        // flag and whether click handling is set up.
        return Build.MODEL.equals("sdk") || Build.MODEL.equals("generic");
    }

    /**
     * These static accessors let code outside this class read the state of a banner and run its
     * load and show steps.
     */
    public static Activity getActivity(JalteRix ad)
    {
        return ad.activity;
    }

    public static Handler getHandler(JalteRix ad)
    {
        return ad.handler;
    }

    public static Runnable getRefreshTask(JalteRix ad)
    {
        return ad.refreshTask;
    }

    public static String getTargetUrl(JalteRix ad)
    {
        return ad.targetUrl;
    }

    public static int getRefreshSeconds(JalteRix ad)
    {
        return ad.refreshSeconds;
    }

    public static boolean loadAd(JalteRix ad)
    {
        return ad.loadAd();
    }

    public static void showAd(JalteRix ad)
    {
        ad.showAd();
    }

}
