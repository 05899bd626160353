/*
 * Drives MainActivity under Robolectric through its landing, manual connect, server, failure,
 * warning and pole display pages, finding views by their shown text and checking what the activity
 * saves, loads and starts. Most scenarios first seed the saved address in the "MyPrefs"
 * preferences, because the manual page and Connect work from it. Page loads and started activities
 * are observed through Robolectric shadows. The auto connect tests are the exception: they poll
 * the main looper until the scan replaces the page with a WebView. WiFi and display state are set
 * on shadows before the activity is started or connected.
 */
package com.obvoria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Reads whatever preferences earlier steps of the same test left, so a second call restarts on
     * the saved address.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /* Starts the app with this address saved, as a former Connect leaves it. */
    private static ActivityController<MainActivity> startWith(String address) {
        // commit() writes synchronously, so the value is stored before setup() creates the
        // activity.
        prefs().edit().putString("ip_address", address).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static SharedPreferences prefs() {
        // Same file and key the assertions read after Connect, so a test sees exactly what the
        // activity saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    /* Manual Connect, then Connect with the fields as the saved address fills them. */
    private static MainActivity connect(MainActivity activity) {
        // Connect is looked up only after Manual Connect has been clicked; if it is not on screen,
        // find returns null and performClick throws a NullPointerException.
        find(activity, "Manual Connect").performClick();
        find(activity, "Connect").performClick();
        return activity;
    }

    private static WebView webView(MainActivity activity) {
        // Null while no page holding the WebView is shown; autoConnect polls on that.
        return activity.findViewById(R.id.webView);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and main-frame flag vary between calls; the rest is fixed to a plain
        // user-initiated GET with no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /* Every view on the activity's screen, in order. */
    private static List<View> views(View view, List<View> all) {
        // Pre-order: a parent is added before its children, so find returns the first match from
        // the top of the tree down.
        all.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), all);
        }
        return all;
    }

    /* The view on the activity's screen that shows this text, or null. */
    private static TextView find(MainActivity activity, String text) {
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>())) {
            // contentEquals compares against whatever CharSequence the TextView holds, which may
            // be a Spannable rather than a String, where equals would fail.
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        }
        return null;
    }

    /* The four address fields of the manual connect page. */
    private static List<EditText> fields(MainActivity activity) {
        List<EditText> fields = new ArrayList<>();
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>())) {
            // Keeps screen order, so indexes 0 to 3 are the address parts from left to right, as
            // long as the page shows no other EditText.
            if (view instanceof EditText) fields.add((EditText) view);
        }
        return fields;
    }

    @Test
    public void startShowsTheLandingPageFullScreen() {
        MainActivity activity = start();
        assertNotNull(find(activity, "Establish Connection"));
        assertNotNull(find(activity, "Select the method to connect to the ObvoRia server"));
        assertNotNull(find(activity, "Auto Connect"));
        assertNotNull(find(activity, "Manual Connect"));
        assertNull(activity.getActionBar());
        // Masking keeps only the fullscreen bit, so other window flags the activity sets don't
        // affect the comparison.
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void manualConnectFillsTheFieldsSavesAndLoadsTheTypedAddress() {
        MainActivity activity = startWith("127.0.0.1").get();
        find(activity, "Manual Connect").performClick();
        List<EditText> fields = fields(activity);
        assertEquals(4, fields.size());
        assertEquals("127 0 0 1", fields.get(0).getText() + " " + fields.get(1).getText() + " " + fields.get(2).getText() + " " + fields.get(3).getText());

        // Appending a letter leaves "1", so the field takes digits only.
        fields.get(3).getText().append("a");
        assertEquals("1", fields.get(3).getText().toString());
        // "5701" is cut to "570": at most three characters are kept.
        fields.get(3).setText("5701");
        assertEquals("570", fields.get(3).getText().toString());

        fields.get(3).setText("57");
        find(activity, "Connect").performClick();
        assertEquals("127.0.0.57", prefs().getString("ip_address", null));
        assertEquals("http://127.0.0.57", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void anEmptyFieldSavedStillLetsTheAppStart() {
        MainActivity activity = startWith("127.0.0.1").get();
        find(activity, "Manual Connect").performClick();
        // An empty last field is joined as it is, giving "127.0.0." with a trailing dot.
        fields(activity).get(3).setText("");
        find(activity, "Connect").performClick();
        assertEquals("127.0.0.", prefs().getString("ip_address", null));

        // A fresh activity splits "127.0.0." back into four fields, the last one empty, instead of
        // failing.
        MainActivity again = start();
        find(again, "Manual Connect").performClick();
        assertEquals("", fields(again).get(3).getText().toString());
    }

    @Test
    public void serverPageKeepsWebLinksAndOpensOtherSchemesOutside() {
        MainActivity activity = connect(startWith("127.0.0.57").get());
        WebView webView = webView(activity);
        // The client the activity installed when it connected; calling it directly stands for the
        // page following a link.
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // An http link is consumed and loaded into the same WebView, with no activity started.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://127.0.0.57/menu.php", true)));
        assertEquals("http://127.0.0.57/menu.php", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Another scheme, here mailto, is also consumed, but it goes to the system as a browsable
        // ACTION_VIEW intent with the URL as its data.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:sales@example.com", true)));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertTrue(outside.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("mailto:sales@example.com", outside.getDataString());
    }

    @Test
    public void loadFailureShowsTheFailedPageWithReloadAndWifiSettings() {
        MainActivity activity = connect(startWith("127.0.0.57").get());
        WebView webView = webView(activity);
        WebResourceError refused = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "refused"; }
        };
        // A failure for a request that is not the main frame, such as an image, is ignored: the
        // WebView stays and no failure page appears.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request("http://127.0.0.57/logo.png", false), refused);
        assertNull(find(activity, "CONNECTION FAILED"));
        assertNotNull(webView(activity));

        // Only a main-frame failure swaps in the failure page, and its message quotes the saved
        // address.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request("http://127.0.0.57", true), refused);
        assertNotNull(find(activity, "CONNECTION FAILED"));
        assertNotNull(find(activity, "Failed to load 127.0.0.57. Please check the wifi connection or ObvoRia server connection."));
        assertNotNull(find(activity, "Home"));

        find(activity, "Wifi Settings").performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        find(activity, "Reload").performClick();
        assertEquals("http://127.0.0.57", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void homeGoesBackToTheLandingPage() {
        ActivityController<MainActivity> controller = startWith("127.0.0.1");
        find(controller.get(), "Manual Connect").performClick();
        find(controller.get(), "Home").performClick();
        // Runs whatever Home posted to the main thread before the screen is checked.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        assertNotNull(find(activity, "Establish Connection"));
        assertNotNull(find(activity, "Auto Connect"));
    }

    @Test
    public void backWithHistoryStartsTheAppAnew() {
        MainActivity activity = connect(startWith("127.0.0.57").get());
        // The shadow reports back history, so back takes its history branch.
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Exact equality: the restart intent carries these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
        assertTrue(activity.isFinishing());
    }

    /* WiFi on or off, this device at 127.0.0.10, the active network on the WiFi transport. */
    private static void wifi(boolean enabled) throws Exception {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        wifi.setWifiEnabled(enabled);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.10"));
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Marks the active network as WiFi, matching the enabled flag set above, which may be
        // false.
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /* Auto Connect on WiFi, then waits, up to the deadline, until the scan ends and a page is loaded. */
    private static MainActivity autoConnect(long deadline) throws Exception {
        wifi(true);
        MainActivity activity = start();
        find(activity, "Auto Connect").performClick();
        // The scan runs while this thread sleeps; each pass then idles the main looper so results
        // posted to the UI take effect.
        while (webView(activity) == null) {
            // Fails with a message once the deadline passes, instead of hanging the build.
            assertTrue("the scan did not end", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void autoConnectFindsTheServerOnTheSubnet() throws Exception {
        Process server = new ProcessBuilder("python3", "-m", "http.server", "80", "--bind", "127.0.0.57", "--directory", "stubs/www").inheritIO().start();
        try {
            // One deadline covers both the server starting and the scan.
            long deadline = System.currentTimeMillis() + 60000;
            // Retries a plain socket connect every 100 ms until the server accepts, so the scan
            // never starts before it is listening.
            while (true) {
                try (Socket ignored = new Socket("127.0.0.57", 80)) {
                    break;
                } catch (IOException notYet) {
                    assertTrue("stand-in server did not start", System.currentTimeMillis() < deadline);
                    Thread.sleep(100);
                }
            }
            MainActivity activity = autoConnect(deadline);
            assertEquals("http://127.0.0.57", shadowOf(webView(activity)).getLastLoadedUrl());
        } finally {
            // Waiting for the process to exit frees the port before any later test runs.
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void autoConnectWithNoServerEndsTheScanAndLoadsTheFormerAddress() throws Exception {
        MainActivity activity = autoConnect(System.currentTimeMillis() + 60000);
        assertEquals("http://" + activity.serverUrl, shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void autoConnectWithoutWifiShowsTheWarningPage() throws Exception {
        // WiFi is reported off, so Auto Connect shows the warning page at once, with no looper
        // idling needed.
        wifi(false);
        MainActivity activity = start();
        find(activity, "Auto Connect").performClick();
        assertNotNull(find(activity, "WARNING!"));
        assertNotNull(find(activity, "Home"));
        find(activity, "Wifi Settings").performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /* A presentation display attached under this name; the flags are set first, as setting them resets the name. */
    private static int attachDisplay(String name) {
        // Adds an external display; the returned id is the one the presentation must land on.
        int id = ShadowDisplayManager.addDisplay("w800dp-h480dp", Display.TYPE_EXTERNAL);
        Display display = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class).getDisplay(id);
        shadowOf(display).setFlags(Display.FLAG_PRESENTATION);
        shadowOf(display).setName(name);
        return id;
    }

    @Test
    public void poleDisplayShowsThePolePageUntilStop() {
        int id = attachDisplay("HDMI Screen");
        ActivityController<MainActivity> controller = startWith("127.0.0.57");
        connect(controller.get());
        // Connect opens a Presentation, which is the latest dialog the shadow recorded.
        Presentation pole = (Presentation) ShadowDialog.getLatestDialog();
        assertTrue(pole.isShowing());
        assertEquals(id, pole.getDisplay().getDisplayId());
        // The presentation has its own WebView, R.id.webView1, which loads pole.php from the saved
        // server.
        assertEquals("http://127.0.0.57/pole.php", shadowOf((WebView) pole.findViewById(R.id.webView1)).getLastLoadedUrl());

        // Stopping the activity dismisses the presentation.
        controller.stop();
        assertFalse(pole.isShowing());
    }

    @Test
    public void anyDeskDisplayIsSkipped() {
        // A presentation display with this name gets no presentation at all, so no dialog is ever
        // recorded.
        attachDisplay("AnyDesk Screen");
        connect(startWith("127.0.0.57").get());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
