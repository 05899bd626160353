package com.obvoria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /* Starts the app with this address saved, as a former Connect leaves it. */
    private static ActivityController<MainActivity> startWith(String address) {
        prefs().edit().putString("ip_address", address).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    /* Manual Connect, then Connect with the fields as the saved address fills them. */
    private static MainActivity connectTo(String address) {
        MainActivity activity = startWith(address).get();
        find(activity, "Manual Connect").performClick();
        find(activity, "Connect").performClick();
        return activity;
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static List<EditText> fields(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /* The view of the activity's screen that shows this text, or null. */
    private static TextView find(MainActivity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void startShowsTheLandingPageFullScreen() {
        MainActivity activity = start();
        assertNotNull(find(activity, "Establish Connection"));
        assertNotNull(find(activity, "Select the method to connect to the ObvoRia server"));
        assertNotNull(find(activity, "Auto Connect"));
        assertNotNull(find(activity, "Manual Connect"));
        assertNull(activity.getActionBar());
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void manualConnectFillsTheFieldsSavesAndLoadsTheTypedAddress() {
        MainActivity activity = startWith("127.0.0.1").get();
        find(activity, "Manual Connect").performClick();
        List<EditText> fields = fields(activity.getWindow().getDecorView(), new ArrayList<>());
        assertEquals(4, fields.size());
        assertEquals("127 0 0 1", fields.get(0).getText() + " " + fields.get(1).getText() + " " + fields.get(2).getText() + " " + fields.get(3).getText());

        fields.get(3).getText().append("a");
        assertEquals("1", fields.get(3).getText().toString());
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
        fields(activity.getWindow().getDecorView(), new ArrayList<>()).get(3).setText("");
        find(activity, "Connect").performClick();
        assertEquals("127.0.0.", prefs().getString("ip_address", null));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(again, "Manual Connect").performClick();
        assertEquals("", fields(again.getWindow().getDecorView(), new ArrayList<>()).get(3).getText().toString());
    }

    @Test
    public void serverPageKeepsWebLinksAndOpensOtherSchemesOutside() {
        MainActivity activity = connectTo("127.0.0.57");
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://127.0.0.57/menu.php")));
        assertEquals("http://127.0.0.57/menu.php", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:sales@example.com")));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertTrue(outside.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("mailto:sales@example.com", outside.getDataString());
    }

    @Test
    public void loadFailureShowsTheFailedPageWithReloadAndWifiSettings() {
        MainActivity activity = connectTo("127.0.0.57");
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request("http://127.0.0.57"), null);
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
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        assertNotNull(find(activity, "Establish Connection"));
        assertNotNull(find(activity, "Auto Connect"));
    }

    @Test
    public void backWithHistoryStartsTheAppAnew() {
        MainActivity activity = connectTo("127.0.0.57");
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
        assertTrue(activity.isFinishing());
    }
}
