/*
 * Finds the web server this app talks to on the local network and shows its page full screen, with
 * a second page on an external presentation display when one is attached. onCreate builds a
 * landing page of views inside the shared `layout`. From there, either NetworkScan probes every
 * host of the WiFi /24 subnet in the background, or the user types an IPv4 address that is saved
 * to SharedPreferences. Both paths end in loadWebview. Error pages rebuild `layout` by removing
 * children at fixed indices, and every Home button calls recreate() to rebuild the whole activity.
 * The fields serverUrl, layout, homeButtonLayout and preso are shared by all these steps.
 */
package com.obvoria.android;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaRouter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends Activity {
    private WebView wv;
    LinearLayout layout;
    Button homeButton, manualLoad;
    LinearLayout homeButtonLayout;
    TextView textView2, subTitleView;
    WifiManager wm;
    ImageView logoView;
    /**
     * Last address saved from manual entry, or the default when nothing was saved yet; it
     * pre-fills the four manual entry fields.
     */
    String cachedIpAddress;

    /*
     * Default IP address of the ObvoRia webserver, without the scheme.
     */
    String serverUrl = "192.168.1.88";

    /**
     * MediaRouter used to find a live video route with a presentation display; it is fetched the
     * first time loadWebview runs.
     */
    MediaRouter router = null;
    /**
     * The presentation currently shown on the secondary display, or null when none is shown; only
     * showPreso sets it and only clearPreso resets it.
     */
    Presentation preso = null;
    /**
     * Route listener; it is created once and doubles as the marker that router has been fetched.
     */
    MediaRouter.SimpleCallback cb = null;
    ConnectivityManager connManager;
    NetworkInfo mWifi;
    String ipString = "";

    // Shared preferences key and name
    private static final String PREFS_NAME = "MyPrefs";
    /**
     * Preference key under which the Connect button stores the manually entered address and
     * onCreate reads it back.
     */
    private static final String IP_ADDRESS_KEY = "ip_address";
    SharedPreferences prefs;
    private boolean isRecreating;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // wv stays null until loadWebview has run, so on the landing page there is no WebView
        // state to save.
        if (wv != null) wv.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (wv != null) wv.restoreState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // When the WebView has history, Back does not step back through the pages but restarts
        // this activity from its landing page; otherwise the default Back behaviour applies.
        if (wv != null && wv.canGoBack()) {
            // Create an Intent to restart the app
            Intent intent = new Intent(this, MainActivity.class);
            // Clear the task stack and start the app anew
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish(); // Finish the current activity
        } else super.onBackPressed();
    }

    /*
     * Create layout for App
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The default is used until the Connect button has saved an address.
        cachedIpAddress = prefs.getString(IP_ADDRESS_KEY, "192.168.1.88");
        initializeLayout();
        
        // Hide the ActionBar if present
        if (getActionBar() != null) {
            getActionBar().hide(); // Hide the ActionBar
        }
    }
    
    @Override
    public void recreate() {
        // Set the flag indicating recreate is in progress
        isRecreating = true;
        // recreate() destroys and rebuilds the activity, so onCreate runs again and builds a fresh
        // landing page; this is how every Home button returns to the start.
        super.recreate();
    }

    private void initializeLayout() {
        layout = new LinearLayout(MainActivity.this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(40, 0, 40, 0);
        layout.setBackgroundColor(Color.parseColor("#f9f9f9"));
        // requestWindowFeature must run before any setContentView call, and loadLandingPage
        // already calls setContentView, so this line has to stay ahead of it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        loadLandingPage();

        // Propagate the current full screen flag to the new layout.
        setFullScreenFlags();
        setContentView(layout);
    }

    /**
     * Hides the status and navigation bars and keeps the screen on; IMMERSIVE_STICKY hides the
     * bars again shortly after the user swipes them into view.
     */
    private void setFullScreenFlags() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View. SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /*
     * Obtain the screen width and height of the device.
     */
    public static int getScreenWidth() {
        // Resources.getSystem() reports the metrics of the whole default display, not of this
        // activity's window.
        return Resources.getSystem().getDisplayMetrics().widthPixels; // get width in pixels
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels; // get height in pixels
    }

    /*
     * Builds the manual IPv4 entry fields, the connect button
     * and the button that shows them.
     */

    private void createManualIPEntry() {

        /*
         * First, modify the input fields for IP Address manually.
         * Only allow number characters, length is up to 3
         */

        LinearLayout.LayoutParams dotViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Three separate dot views are needed because a View can have only one parent, so one
        // instance cannot be added three times.
        TextView dotView1 = new TextView(this);
        dotView1.setText(".");
        dotView1.setLayoutParams(dotViewParams);

        TextView dotView2 = new TextView(this);
        dotView2.setText(".");
        dotView2.setLayoutParams(dotViewParams);

        TextView dotView3 = new TextView(this);
        dotView3.setText(".");
        dotView3.setLayoutParams(dotViewParams);

        LinearLayout ipInputLayout = new LinearLayout(MainActivity.this);
        LinearLayout.LayoutParams ipInputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ipInputParams.setMargins(0, 0, 0, 40);
        ipInputLayout.setLayoutParams(ipInputParams);
        ipInputLayout.setOrientation(LinearLayout.HORIZONTAL);
        ipInputLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        ipInputLayout.setPadding(20, 0, 20, 0);

        // LengthFilter runs first and cuts input to three characters per field, enough for one
        // octet.
        InputFilter maxLength = new InputFilter.LengthFilter(3);
        // Returning "" drops the whole inserted chunk and returning null keeps it as typed.
        // Pasting "1a" therefore inserts nothing at all, while "12" is kept.
        InputFilter digitFilter = (source, start, end, dest, dstart, dend) -> {
            for (int i = start; i < end; i++) if (!Character.isDigit(source.charAt(i))) return ""; // Reject non-numeric characters
            return null;
        };

        EditText inputText1 = new EditText(this);
        // Combines the number keyboard class with a text variation flag.
        inputText1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        inputText1.setTextSize(24);
        inputText1.setWidth(156);
        inputText1.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        inputText1.setFilters(new InputFilter[]{maxLength, digitFilter});

        EditText inputText2 = new EditText(this);
        inputText2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        inputText2.setTextSize(24);
        inputText2.setWidth(156);
        inputText2.setTextAlignment(TextView.TEXT_ALIGNMENT_INHERIT);
        inputText2.setFilters(new InputFilter[]{maxLength, digitFilter});

        EditText inputText3 = new EditText(this);
        inputText3.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        inputText3.setTextSize(24);
        inputText3.setWidth(156);
        inputText3.setTextAlignment(TextView.TEXT_ALIGNMENT_INHERIT);
        inputText3.setFilters(new InputFilter[]{maxLength, digitFilter});

        EditText inputText4 = new EditText(this);
        inputText4.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        inputText4.setTextSize(24);
        inputText4.setWidth(156);
        inputText4.setTextAlignment(TextView.TEXT_ALIGNMENT_INHERIT);
        inputText4.setFilters(new InputFilter[]{maxLength, digitFilter});

        ipInputLayout.addView(inputText1);
        ipInputLayout.addView(dotView1);
        ipInputLayout.addView(inputText2);
        ipInputLayout.addView(dotView2);
        ipInputLayout.addView(inputText3);
        ipInputLayout.addView(dotView3);
        ipInputLayout.addView(inputText4);
        
        /* Retrieve the string to insert in the EditText fields. */

        inputText1.setText(cachedIpAddress.split("\\.", -1)[0]);
        inputText2.setText(cachedIpAddress.split("\\.", -1)[1]);
        inputText3.setText(cachedIpAddress.split("\\.", -1)[2]);
        inputText4.setText(cachedIpAddress.split("\\.", -1)[3]);

        /*
         * Setup manual connection button 
         * onClick function 
         */
        
        Button manualConnect = new Button(this);
        manualConnect.setText("Connect");
        manualConnect.setBackgroundResource(R.drawable.blueborder);
        manualConnect.setTextColor(Color.parseColor("#ff4f8a8b"));

        LinearLayout.LayoutParams manualConnectParams = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.buttonSM_width),
                getResources().getDimensionPixelSize(R.dimen.buttonSM_height));

        manualConnectParams.gravity = Gravity.BOTTOM;
        manualConnectParams.setMargins(4, 0, 4, 0);
        manualConnect.setLayoutParams(manualConnectParams);
        
        // Joins the four fields with dots without checking them, so empty fields give something
        // like "1..2.3".
        manualConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s1 = inputText1.getText().toString();
                String s2 = inputText2.getText().toString();
                String s3 = inputText3.getText().toString();
                String s4 = inputText4.getText().toString();
                String manualIP = s1 + "." + s2 + "." + s3 + "." + s4;
                System.out.println(manualIP);

                /* Save Cached IPv4 Address in Shared Preferences for future use */
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(IP_ADDRESS_KEY, manualIP);
                editor.apply();
                
                // Load webview
                serverUrl = manualIP;
                loadWebview(serverUrl);
            }
        });
         
        /* 
         * Manually connect by IPv4 Address button
         * Creation of Buttons. 
         */

        manualLoad = new Button(this);
        manualLoad.setText("Manual Connect");
        manualLoad.setBackgroundResource(R.drawable.blueborder);
        manualLoad.setTextColor(Color.parseColor("#ff4f8a8b"));

        LinearLayout.LayoutParams manualLoadParams = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.button_width),
                getResources().getDimensionPixelSize(R.dimen.button_height));

        manualLoadParams.setMargins(0, 0, 0, 0);
        manualLoad.setLayoutParams(manualLoadParams);

        manualLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The landing layout holds the logo, subtitle, textView2 and the button box at
                // indices 0 to 3. Removing index 2 twice takes out textView2 and then the button
                // box, which has moved down to index 2.
                subTitleView.setText("Edit Server\nIP Address");
                layout.removeViewAt(2);
                layout.removeViewAt(2);
                layout.addView(ipInputLayout);
                // manualConnect goes in at index 0, to the left of Home; reloadServerPage later
                // removes whatever sits at index 0 of this row.
                homeButtonLayout.addView(manualConnect, 0);
                layout.addView(homeButtonLayout);
            }
        });
    }

    private void loadLandingPage() {
        /*
         * Landing page with the automatic connection button, which scans
         * the devices of the current WiFi network, and the manual one.
         */

        Context context = getApplicationContext();
        logoView = new ImageView(this);
        logoView.setImageResource(R.drawable.longkplogo);
        LinearLayout.LayoutParams imageparams = new LinearLayout.LayoutParams(300,150);
        imageparams.gravity = Gravity.TOP|Gravity.LEFT;
        logoView.setLayoutParams(imageparams);
        // The logo must stay at index 0, because loadNoWifiPage and the manual entry view remove
        // children by index and assume it is there.
        layout.addView(logoView);
        
        subTitleView = new TextView(this);
        subTitleView.setText("Establish Connection");
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subTitleView.setLayoutParams(textViewParams);
        subTitleView.setPadding(0, 0, 0, 48);
        subTitleView.setGravity(Gravity.CENTER);
        subTitleView.setTypeface(null, Typeface.BOLD);
        subTitleView.setTextSize(getResources().getDimension(R.dimen.title_font_size));
        layout.addView(subTitleView);
        
        textView2 = new TextView(this);
        textView2.setText("Select the method to connect to the ObvoRia server");
        textView2.setTextColor(Color.parseColor("#222831"));
        textView2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textView2.setPadding(0, 0, 0, 24);
        textView2.setGravity(Gravity.CENTER);
        textView2.setTextSize(getResources().getDimension(R.dimen.subtitle_font_size));
        layout.addView(textView2);

        /* Creation of Home Page Button */

        homeButton = new Button(this);
        homeButton.setText("Home");
        homeButton.setBackgroundResource(R.drawable.bluebutton);
        homeButton.setTextColor(Color.parseColor("#FFFFFF"));

        LinearLayout.LayoutParams homeButtonParams = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.buttonSM_width),
                getResources().getDimensionPixelSize(R.dimen.buttonSM_height));

        homeButtonParams.gravity = Gravity.BOTTOM;
        homeButtonParams.setMargins(4, 0, 4, 0);
        homeButton.setLayoutParams(homeButtonParams);

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds the activity, which discards whatever views the current page added.
                recreate();
            }
        });

        /*
         * Setup home button layout and button.
         */
        
        homeButtonLayout = new LinearLayout(MainActivity.this);
        // This row is shared: the manual entry view, the no-WiFi page and the connection failed
        // page all re-add it to `layout`. It must therefore be detached before being added again,
        // since a view cannot have two parents.
        homeButtonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        homeButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
        homeButtonLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        homeButtonLayout.setPadding(0, 0, 0, 80);
        homeButtonLayout.addView(homeButton);

        LinearLayout linearLayout2 = new LinearLayout(MainActivity.this);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout2.setLayoutParams(layoutParams3);
        linearLayout2.setBackgroundResource(R.drawable.borderbox);
        linearLayout2.setOrientation(LinearLayout.VERTICAL);
        linearLayout2.setGravity(Gravity.CENTER);

        Button autoLoad = new Button(this);
        autoLoad.setText("Auto Connect");
        autoLoad.setBackgroundResource(R.drawable.bluebutton);
        autoLoad.setGravity(Gravity.CENTER);
        autoLoad.setTextColor(Color.parseColor("#FFFFFF"));
        LinearLayout.LayoutParams autoLoadParams = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.button_width),
                getResources().getDimensionPixelSize(R.dimen.button_height));

        autoLoadParams.setMargins(0, 0, 0, 40);
        autoLoad.setLayoutParams(autoLoadParams);

        autoLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*
                 * Check that WiFi is enabled and the active network uses
                 * the WiFi transport, then scan the local subnet for the server.
                 */

                wm = (WifiManager) context.getSystemService(WIFI_SERVICE);
                connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                WifiInfo connectionInfo;

                if (connManager != null) {
                    Network activeNetwork = null;
                    NetworkCapabilities networkCapabilities = null;
                    final NetworkScan myNetworkScan;

                    // getActiveNetwork exists from API 23, so on older releases activeNetwork
                    // stays null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) activeNetwork = connManager.getActiveNetwork();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) networkCapabilities = connManager.getNetworkCapabilities(activeNetwork);
                    // Below API 21 none of these branches run, so tapping Auto Connect has no
                    // visible effect.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // A scan starts only when WiFi is switched on and the active network
                        // really uses the WiFi transport. Being switched on alone, for example
                        // while mobile data carries traffic, shows the no-WiFi page instead.
                        if (wm != null && wm.isWifiEnabled() && networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            connectionInfo = wm.getConnectionInfo();
                            int ipAddress = connectionInfo.getIpAddress();
                            // WifiInfo returns the IPv4 address as an int whose lowest byte is the
                            // first octet, so the bytes are printed from low to high. Bytes A, B,
                            // C, D taken from the low end print as "A.B.C.D".
                            String ipString = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
                            System.out.println("IP Address: " + ipString);
                            myNetworkScan = new NetworkScan(ipString); // Create an instance of your AsyncTask subclass
                            // The scan runs in the background, and its onPostExecute loads the
                            // WebView on the UI thread once a result is known.
                            myNetworkScan.execute(); // Execute the task
                        } else {
                            // Call loadNoWifiPage
                            System.out.println("WiFi is not enabled or not connected.");
                            loadNoWifiPage();
                        }
                    }
                } else System.out.println("ConnectivityManager is null.");
            }
        });

        // Must run before the button box is filled, because it is what creates manualLoad.
        createManualIPEntry();

        /*
         * Finish setting up the different buttons
         * on the landing page.
         */
        
        linearLayout2.addView(autoLoad);
        linearLayout2.addView(manualLoad);
        layout.addView(linearLayout2);
        // initializeLayout calls setContentView on the same layout again after setting the window
        // flags.
        setContentView(layout);

    }

    /*
     * Load no wifi page. 
     * If there's no WiFi, it will create this page
     * 
     */
    private void loadNoWifiPage() {
        // Removing index 1 three times takes out the subtitle, textView2 and the button box in
        // turn, leaving only the logo at index 0.
        layout.removeViewAt(1);
        layout.removeViewAt(1);
        layout.removeViewAt(1);

        TextView textError = new TextView(this);
        textError.setText("WARNING!");
        textError.setTypeface(null, Typeface.BOLD);
        textError.setTextColor(Color.parseColor("#e20707"));
        textError.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textError.setTextSize(42);
        textError.setPadding(0, 0, 0, 48);
        textError.setGravity(Gravity.CENTER);

        textView2 = new TextView(this);
        textView2.setText("WiFi is disconnected or not enabled. Please connect to the wifi and try again.");
        textView2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textView2.setPadding(0, 0, 0, 48);
        textView2.setTextSize(20);
        textView2.setGravity(Gravity.CENTER);

        homeButton.setText("Home");
        homeButton.setBackgroundResource(R.drawable.bluebutton);
        homeButton.setTextColor(Color.parseColor("#FFFFFF"));
        LinearLayout.LayoutParams homeButtonParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.button_width), getResources().getDimensionPixelSize(R.dimen.button_height));
        homeButtonParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        homeButtonParams.setMargins(0, 0, 0, 0);
        homeButton.setLayoutParams(homeButtonParams);
        // Replaces the listener set on the landing page; both listeners call recreate().
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recreate();
            }
        });

        Button wifiButton = new Button(this);
        wifiButton.setText("Wifi Settings");
        wifiButton.setBackgroundResource(R.drawable.redbutton);
        wifiButton.setTextColor(Color.parseColor("#ffbb000d"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.button_width), getResources().getDimensionPixelSize(R.dimen.button_height));
        params.setMargins(0, 0, 0, 40);
        wifiButton.setLayoutParams(params);
        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        });
        layout.addView(textError);
        layout.addView(textView2);
        layout.addView(wifiButton);
        // Adds the shared row holding the Home button; it is added here without first being
        // removed from another parent.
        layout.addView(homeButtonLayout);
    }

     private void loadWebview(String serverIP) {
     /* 
      * Show the server page in the WebView of activity_main, with JavaScript,
      * DOM storage, multiple windows and cache-first loading enabled.
      * A load error switches to the connection failed page.
      */

        setContentView(R.layout.activity_main);
        wv = findViewById(R.id.webView);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setSupportMultipleWindows(true);
        // Uses cached copies even when they have expired and goes to the network only when nothing
        // is cached.
        wv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) url = request.getUrl().toString();
                // Web links stay inside this WebView. Any other scheme is handed to an external
                // app through an ACTION_VIEW intent.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                    return true;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing the component and selector makes the intent resolve only by its
                    // action, category and data URI.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    view.getContext().startActivity(intent);
                    return true;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload of onReceivedError exists only from API 23, so the super call is
                // guarded by that version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) super.onReceivedError(view, request, error);
                // Failures of images, scripts and other sub-resources are ignored; only a failure
                // of the page itself switches to the error page.
                if (!request.isForMainFrame()) return;
                layout.removeAllViews();
                reloadServerPage(ipString, serverIP);
            }
        });

        // Only plain HTTP on the default port is used, with the bare address as the host.
        wv.loadUrl("http://"+ serverIP);
        // The system UI flags are set again because setContentView has just replaced the decor
        // content.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View. SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        
        // Duplicate the display
        if (cb==null) {
            cb=new RouteCallback();
            router=(MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
        }
        // Shows the presentation at once if a live video route is already selected; the callback
        // registered next then follows later display changes.
        handleRoute(router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO));
        // onStop removes this callback, and each later loadWebview registers it again.
        router.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, cb);
    }

    /**
     * The ipString parameter is not read. The message shows serverIP, while Reload calls
     * loadWebview with the serverUrl field.
     */
    private void reloadServerPage(String ipString, String serverIP) {
        
        /*
         * Error Handling: Replace the visible
         * WebView when an error flashes. Give an option
         * to reload or to open the wifi settings.
         */
        
        TextView textError2 = new TextView(this);
        textError2.setText("CONNECTION FAILED");
        textError2.setTextSize(42);
        textError2.setTypeface(null, Typeface.BOLD);
        textError2.setTextColor(Color.parseColor("#e20707"));
        textError2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textError2.setPadding(0, 0, 0, 6);
        textError2.setGravity(Gravity.CENTER);

        TextView textError3 = new TextView(this);
        textError3.setText("Failed to load " + serverIP + ". Please check the wifi connection or ObvoRia server connection.");
        textError3.setTextSize(20);
        textError3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textError3.setGravity(Gravity.CENTER);
        textError3.setPadding(0, 0, 0, 20);
        
        TextView textView3 = new TextView(this);
        textView3.setText("Try rebooting the ObvoRia server or make sure the device is connected to the network.");
        textView3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textView3.setPadding(0, 0, 0, 20);
        textView3.setGravity(Gravity.CENTER);
        
        Button reloadButton = new Button(this);
        reloadButton.setText("Reload");
        reloadButton.setBackgroundResource(R.drawable.blueborder);
        reloadButton.setTextColor(Color.parseColor("#ff4f8a8b"));
        
        LinearLayout.LayoutParams reloadButtonParams = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.buttonSM_width),
                getResources().getDimensionPixelSize(R.dimen.buttonSM_height));
        reloadButton.setLayoutParams(reloadButtonParams);
        // The margins are set after the params object has been assigned, but the button holds that
        // same object, so the margins still apply.
        reloadButtonParams.setMargins(4, 0, 4, 0);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadWebview(serverUrl);
            }
        });

        // Index 0 of the shared row is whatever sits left of Home: manualConnect after manual
        // entry, or Home itself when only Auto Connect was used.
        homeButtonLayout.removeViewAt(0);
        homeButtonLayout.addView(reloadButton, 0);

        Button wifiButton = new Button(this);
        wifiButton.setText("Wifi Settings");
        wifiButton.setBackgroundResource(R.drawable.redbutton);
        wifiButton.setTextColor(Color.parseColor("#ffbb000d"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.button_width), getResources().getDimensionPixelSize(R.dimen.button_height));
        params.setMargins(0, 0, 0, 40);
        wifiButton.setLayoutParams(params);
        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        });
        
        /* Add the layouts */
        layout.addView(logoView);
        layout.addView(textError2);
        layout.addView(textError3);
        layout.addView(wifiButton);
        layout.addView(homeButtonLayout);
        // Puts the programmatic layout back in place of the WebView layout that loadWebview set.
        setContentView(layout);
    }

    @Override
    protected void onStop() {

        // If router is active, remove current presentations 
        
        clearPreso();

        // Without this, route changes would keep calling handleRoute while the activity is
        // stopped.
        if (router != null) router.removeCallback(cb);
        
        super.onStop();
    }

    /**
     * Decides whether a presentation should be shown for the given route. It clears the
     * presentation when the route is missing, disabled or has no display. It skips displays that
     * lack FLAG_PRESENTATION or whose name marks them as virtual, and leaves any current
     * presentation in place in that case. Otherwise it shows a new presentation, or replaces the
     * current one only when its display id differs; the same display is a no-op.
     */
    private void handleRoute(MediaRouter.RouteInfo route) {
        Display display;
        if (route == null) clearPreso();
        else {
            display = route.getPresentationDisplay();
            if (!route.isEnabled() || display == null) {
                clearPreso();
                Log.d(getClass().getSimpleName(), "disabled route");
            } else {
                if ((display.getFlags() & Display.FLAG_PRESENTATION) == 0 || isVirtualDisplay(display)) {
                    Log.d(getClass().getSimpleName(), "Skipping virtual or AnyDesk display");
                } else {
                    if (preso == null) {
                        showPreso(route);
                        Log.d(getClass().getSimpleName(), "enabled route");
                    } else if (preso.getDisplay().getDisplayId() != display.getDisplayId()) {
                        clearPreso();
                        showPreso(route);
                        Log.d(getClass().getSimpleName(), "switched route");
                    }
                }
            }
        }
    }
    
    private boolean isVirtualDisplay(Display display) {
        
        // AnyDesk and virtual displays count as virtual.

        String displayName = display.getName().toLowerCase();
        Log.d(getClass().getSimpleName(), "Display Name: " + displayName);
        return displayName.contains("anydesk") || displayName.contains("virtual");
    }

    private void clearPreso() {
        if (preso != null) {
            // dismiss() takes the presentation off the external display, and nulling the field
            // lets handleRoute show a new one later.
            preso.dismiss();
            preso = null;
        }
    }

    private void showPreso(MediaRouter.RouteInfo route) {

        // Show the pole display on the route's display, then bring this activity back to the front
        
        preso = new DifferentDisplay(this, route.getPresentationDisplay());
        // FLAG_SPLIT_TOUCH lets touches be split between this window and others.
        preso.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH, WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
        preso.show();
        Intent restartIntent = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT moves the running instance to the front instead of creating a new one.
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(restartIntent);
    }
    
    private class RouteCallback extends MediaRouter.SimpleCallback {
        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            handleRoute(info);
        }
    }

    /**
     * Presentation on the secondary display; it reads the outer serverUrl when created, so it
     * shows the pole page of whichever server was chosen last.
     */
    public class DifferentDisplay extends Presentation {
        public DifferentDisplay(Context ctxt, Display display) {
            super(ctxt, display);
        }

        @Override
        protected void onCreate(Bundle savedBundleInstanceState) {
            super.onCreate(savedBundleInstanceState);
            setContentView(R.layout.display1);
            WebView wv = findViewById(R.id.webView1);
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setDomStorageEnabled(true);
            wv.getSettings().setSupportMultipleWindows(true);
            wv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

            wv.setWebViewClient(new WebViewClient() {
                // Every link, whatever its scheme, stays inside this WebView; this uses the older
                // String-based overload.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });

            wv.loadUrl("http://"+ serverUrl + "/pole.php");
        }
    }

    /**
     * A null result leaves the current serverUrl, either the default or a manually entered
     * address, unchanged.
     */
    public void setServerIP(String result) {
        if (result != null) {
            this.serverUrl = result;
            System.out.println("Changed serverUrl to " + serverUrl);
        }
    }

    /**
     * Background subnet scan whose result, a host address or null, is passed to onPostExecute on
     * the UI thread.
     */
    public class NetworkScan extends AsyncTask<String, Void, String> {

        private final String ipString;
        /**
         * Written by probe threads and read by the task's loops, so volatile makes a find visible
         * to the task thread right away.
         */
        private volatile boolean foundObvoRia = false;
        /**
         * Counts probe threads that have ended for any reason, so the wait loop knows when all of
         * them are done.
         */
        private final AtomicInteger probed = new AtomicInteger();

        public NetworkScan(String ipString) { this.ipString = ipString; }

        @Override
        protected String doInBackground(String... strings) {

            // A one-element array lets the probe lambdas write the result, since a lambda can only
            // capture effectively final locals. It starts with the current serverUrl, which is
            // therefore returned when no host matches.
            String[] server = {serverUrl};
            byte[] ip;
            int Count;
            try {
                InetAddress deviceAddress = InetAddress.getByName(ipString);
                ip = deviceAddress.getAddress();
                System.out.println(Arrays.toString(ip));
                Count = 1;
            } catch (Exception e) {
                e.printStackTrace();
                // Returns null when the device's own address cannot be parsed; setServerIP then
                // keeps the current address.
                return null;
            }

            // Probe every host of the /24 subnet on its own thread
            while (Count <= 254 && !foundObvoRia) { // Continue until found or maximum count reached
                int finalCount = Count;
                new Thread(() -> {
                    try {
                        // The fourth byte is cast from an int, so host numbers 128 to 254 become
                        // negative bytes that still encode the same octet.
                        InetAddress address = InetAddress.getByAddress(new byte[]{ip[0], ip[1], ip[2], (byte) finalCount});
                        // With no hostname given, toString() returns "/a.b.c.d", and substring(1)
                        // strips the leading slash.
                        String output = address.toString().substring(1);

                        // Each host gets up to 5000 ms to answer the reachability check before it
                        // is skipped.
                        if (address.isReachable(5000)) {
                            Socket s = null;
                            BufferedReader in = null;
                            try {
                                // Opening a plain socket to port 80 tests whether the host listens
                                // there before the page is requested.
                                s = new Socket(output, 80);
                                System.out.println(output + " is listening on port 80");
                                URL webserver = new URL("http://" + output + "/");
                                in = new BufferedReader(new InputStreamReader(webserver.openStream()));
                                String inputLine;
                                while ((inputLine = in.readLine()) != null) {
                                    // A host counts as the server when any line of its root page
                                    // contains the server's name.
                                    if (inputLine.contains("ObvoRia")) {
                                        System.out.println(output + " is a ObvoRia webserver!");
                                        server[0] = output;
                                        foundObvoRia = true; // Set the flag when found
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                System.out.println(output + " is not listening to port 80");
                            } finally {
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (Exception e) {
                                        System.out.println("Error trying to close stream");
                                    }
                                }
                                if (s != null) {
                                    try {
                                        s.close();
                                    } catch (Exception e) {
                                        System.out.println("Error trying to close socket");
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("Failed to connect");
                    } finally {
                        // Runs on every path, including failures, so the count always reaches the
                        // number of threads started.
                        probed.incrementAndGet();
                    }
                }).start();

                Count++;
            }

            // If all 254 threads were started, Count ends at 255, so Count - 1 is the number of
            // threads started. The loop polls every 100 ms until a match is found or every probe
            // has finished.
            while (!foundObvoRia && probed.get() < Count - 1) {
                // Wait until a ObvoRia server is found or every started probe has ended
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Thread.currentThread().interrupt();
            return server[0];
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, so it can replace the content view directly.
            setServerIP(result); // IP Address stored in result
            System.out.println("Execution done. Result is " + serverUrl);
            System.out.println("Loading Webserver...");
            // Loads serverUrl after the update, which is the found host, the earlier address, or
            // the unchanged one when the scan returned null.
            loadWebview(serverUrl);
        }
    }
}
