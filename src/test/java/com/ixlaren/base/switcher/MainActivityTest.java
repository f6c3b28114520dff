/*
 * Robolectric tests for MainActivity, a WebView screen that loads one page and answers its
 * resource requests from a file cache, fetching and storing them when collect mode is on. Each
 * test builds the activity through start(), which grants chosen permissions and sets the collect
 * flag before the lifecycle runs, then drives the WebView's client callbacks directly with
 * hand-made requests and inspects views, files and shadows. A MockWebServer plays the network for
 * fetching tests and is shut down after every test, whether or not the test started it.
 */
package com.ixlaren.base.switcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlaren.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own server and no
     * queued responses leak between tests.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * The flag is set on the not-yet-created activity because setup() runs create, start and
     * resume at once, and the activity must see the mode from creation. Passing no names leaves
     * every permission ungranted, which makes the activity ask for them instead of loading.
     */
    private static ActivityController<MainActivity> start(boolean collect, String... granted) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        controller.get().isDoCollect = collect;
        return controller.setup();
    }

    /**
     * The usual case: storage granted, collect mode off, so the page loads during setup.
     */
    private static MainActivity startGranted() {
        return start(false, Manifest.permission.WRITE_EXTERNAL_STORAGE).get();
    }

    /**
     * Reads back the client the activity installed on its WebView through the Robolectric shadow,
     * so tests can call its callbacks directly.
     */
    private static WebViewClient client(MainActivity activity) {
        return shadowOf(activity.view).getWebViewClient();
    }

    /**
     * A minimal request that always claims to be a main-frame, non-redirect request without a
     * gesture; the method and headers are returned exactly as given.
     */
    private static WebResourceRequest request(final String url, final String method, final Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /**
     * Resource fetches in these tests are plain GETs with no headers.
     */
    private static WebResourceResponse intercept(MainActivity activity, String url) {
        return client(activity).shouldInterceptRequest(activity.view, request(url, "GET", Collections.<String, String>emptyMap()));
    }

    /**
     * Decodes the whole body as UTF-8 and closes the stream afterwards.
     */
    private static String body(WebResourceResponse response) throws Exception {
        try (InputStream in = response.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void startWithStorageGrantedShowsDialogAndLoadsThePage() {
        MainActivity activity = startGranted();
        assertEquals(activity.getResources().getColor(R.color.main_color), activity.getWindow().getStatusBarColor());
        assertEquals(View.GONE, activity.mTextView.getVisibility());
        WebSettings settings = activity.view.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, settings.getCacheMode());
        assertTrue(activity.loadingDialog.isShowing());
        // The last loaded URL being mUrl shows the page load happened during setup, not later.
        assertEquals(activity.mUrl, shadowOf(activity.view).getLastLoadedUrl());
    }

    @Test
    public void startAsksForPermissionsAndLoadsOnlyWhenStorageIsGranted() {
        // Each pass builds a fresh activity with nothing granted, so it requests three permissions
        // and loads nothing until Android answers.
        for (boolean grant : new boolean[]{true, false}) {
            MainActivity activity = start(false).get();
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertEquals(3, asked.requestedPermissions.length);
            assertNull(shadowOf(activity.view).getLastLoadedUrl());
            int answer = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            // Only the middle result changes between passes; the page loads and the retry text
            // hides exactly when that slot is granted, while the first and third slots stay fixed.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{
                    PackageManager.PERMISSION_DENIED, answer, PackageManager.PERMISSION_GRANTED});
            assertEquals(grant ? activity.mUrl : null, shadowOf(activity.view).getLastLoadedUrl());
            assertEquals(grant ? View.GONE : View.VISIBLE, activity.mTextView.getVisibility());
        }
    }

    @Test
    public void startSeedsTheBundledCache() throws Exception {
        MainActivity activity = startGranted();
        // Setup copies a bundled file into the internal cache directory, so seed.txt exists with
        // the content seeded before any request.
        assertEquals("seeded", read(new File(activity.getCacheDir(), "seed.txt")));
    }

    @Test
    public void offlineServesCachedBodyWithItsHeaders() throws Exception {
        MainActivity activity = startGranted();
        String url = "http://play.example/game.js";
        String name = activity.getNameByUrl(url);
        // The cache pairs a body file under the hashed name with a name + ".header" file holding a
        // serialized HashMap; offline lookups need both.
        Files.write(new File(activity.getCacheDir(), name).toPath(), "cached".getBytes(StandardCharsets.UTF_8));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("content-type", "application/javascript");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(activity.getCacheDir(), name + ".header")))) {
            out.writeObject(headers);
        }
        WebResourceResponse response = intercept(activity, url);
        // The MIME type is taken from the stored content-type header, and the whole header map is
        // passed through unchanged.
        assertEquals("application/javascript", response.getMimeType());
        assertEquals(headers, response.getResponseHeaders());
        assertEquals("cached", body(response));
    }

    @Test
    public void offlineWithoutCacheAnswersEmptyAndTouchesNoNetwork() throws Exception {
        // The server is started only to obtain a URL; a request count of zero proves that with
        // collect mode off a missing cache entry never reaches the network.
        server.start();
        MainActivity activity = startGranted();
        WebResourceResponse response = intercept(activity, server.url("/missing.png").toString());
        // A miss still yields a response, with an empty body rather than no response.
        assertEquals("", body(response));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void collectFetchesStoresAndServesWithoutCachingHeaders() throws Exception {
        // The response carries caching headers and a header repeated twice, to check how headers
        // are filtered and merged.
        server.enqueue(new MockResponse().setBody("fetched").setHeader("Content-Type", "text/plain")
                .setHeader("Cache-Control", "max-age=60").setHeader("ETag", "\"1\"")
                .addHeader("X-Part", "a").addHeader("X-Part", "b"));
        server.start();
        MainActivity activity = start(true, Manifest.permission.WRITE_EXTERNAL_STORAGE).get();
        String url = server.url("/api").toString();
        // A POST with one header, to check that the method and headers are forwarded and no body
        // is sent.
        WebResourceResponse response = client(activity).shouldInterceptRequest(activity.view,
                request(url, "POST", Collections.singletonMap("X-Page", "1")));

        RecordedRequest sent = server.takeRequest();
        assertEquals("POST", sent.getMethod());
        assertEquals("1", sent.getHeader("X-Page"));
        assertEquals(0, sent.getBodySize());
        assertEquals("text/plain", response.getMimeType());
        // Repeated headers are joined with a comma under a lowercased key, so X-Part a and b
        // become x-part = a,b, and cache-control and etag are dropped from what the WebView sees.
        assertEquals("a,b", response.getResponseHeaders().get("x-part"));
        assertFalse(response.getResponseHeaders().containsKey("cache-control"));
        assertFalse(response.getResponseHeaders().containsKey("etag"));
        assertEquals("fetched", body(response));
        // In collect mode the cache lives in the external cache directory, unlike the internal one
        // used when collect mode is off.
        assertEquals(activity.getExternalCacheDir().getAbsolutePath(), activity.getMCacheDir());
        assertEquals("fetched", read(new File(activity.getMCacheDir(), activity.getNameByUrl(url))));

        // A 500 is not accepted as a result: the fetch is retried, the 200 body is served, and it
        // overwrites the stored file.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("error"));
        server.enqueue(new MockResponse().setBody("again"));
        assertEquals("again", body(intercept(activity, url)));
        assertEquals("again", read(new File(activity.getMCacheDir(), activity.getNameByUrl(url))));
    }

    @Test
    public void collectTriesAFailingFetchThirtyTimesThenAnswersEmpty() throws Exception {
        // Every answer drops the connection partway through the body, so no attempt can succeed.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("0123456789").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
            }
        });
        server.start();
        MainActivity activity = start(true).get();
        WebResourceResponse response = intercept(activity, server.url("/broken").toString());
        // Exactly thirty attempts are made before giving up with an empty body; changing the retry
        // count breaks this assertion.
        assertEquals(30, server.getRequestCount());
        assertEquals("", body(response));
    }

    @Test
    public void pageErrorsShowTheRetryTextOnlyForThePageItself() {
        MainActivity activity = startGranted();
        WebViewClient client = client(activity);
        WebView view = activity.view;
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "refused"; }
        };
        Map<String, String> none = Collections.emptyMap();

        // Round one: a 404 for another host's script during the page load does not count as a page
        // failure, so the view stays visible, the retry text stays hidden and the dialog closes
        // when the page finishes.
        client.onPageStarted(view, activity.mUrl, null);
        client.onReceivedHttpError(view, request("http://ads.example/x.js", "GET", none),
                new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", none, null));
        client.onPageFinished(view, activity.mUrl);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, activity.mTextView.getVisibility());
        assertFalse(activity.loadingDialog.isShowing());

        // Round two: onPageStarted shows the dialog again, and an error for mUrl itself makes
        // onPageFinished hide the WebView and show the retry text.
        client.onPageStarted(view, activity.mUrl, null);
        assertTrue(activity.loadingDialog.isShowing());
        client.onReceivedError(view, request(activity.mUrl, "GET", none), error);
        client.onPageFinished(view, activity.mUrl);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(View.VISIBLE, activity.mTextView.getVisibility());
        assertEquals("加载失败！点击重试。", activity.mTextView.getText().toString());
        assertFalse(activity.loadingDialog.isShowing());

        // Round three: an SSL error is refused through the handler's cancel and the page still
        // counts as failed.
        final boolean[] cancelled = {false};
        client.onPageStarted(view, activity.mUrl, null);
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void cancel() { cancelled[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, activity.mUrl));
        client.onPageFinished(view, activity.mUrl);
        assertTrue(cancelled[0]);
        assertEquals(View.VISIBLE, activity.mTextView.getVisibility());

        client.onPageStarted(view, activity.mUrl, null);
        // Round four uses the older callback with an int code and another host's URL; afterwards
        // the retry text is still visible.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "http://ads.example/x.js");
        client.onPageFinished(view, activity.mUrl);
        assertEquals(View.VISIBLE, activity.mTextView.getVisibility());
    }

    @Test
    public void retryTapLoadsThePageAgain() {
        // Nothing is granted, so nothing loaded during setup; dismissing the dialog and showing
        // the text reproduces the screen after a failed load.
        MainActivity activity = start(false).get();
        activity.loadingDialog.dismiss();
        activity.mTextView.setVisibility(View.VISIBLE);
        activity.mTextView.performClick();
        assertTrue(activity.loadingDialog.isShowing());
        assertEquals(View.GONE, activity.mTextView.getVisibility());
        assertEquals(activity.mUrl, shadowOf(activity.view).getLastLoadedUrl());
    }

    @Test
    public void pageKeepsNavigationsAndConfirmsAlerts() {
        MainActivity activity = startGranted();
        // Returning true tells the WebView the navigation has been handled by the app, so the page
        // URL stays as loaded.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.view,
                request("http://elsewhere.example/", "GET", Collections.<String, String>emptyMap())));
        WebChromeClient chrome = shadowOf(activity.view).getWebChromeClient();
        final boolean[] answered = {false};
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) { answered[0] = true; }
        });
        // The alert is confirmed at once: the receiver is called and the result reads as
        // confirmed, so pages never block on a dialog.
        assertTrue(chrome.onJsAlert(activity.view, activity.mUrl, "hi", result));
        assertTrue(answered[0]);
        assertTrue(result.getResult());
    }

    @Test
    public void interceptedRequestsHideOverlaysOnlyOutsideCollectMode() throws Exception {
        MainActivity activity = startGranted();
        intercept(activity, "http://play.example/a.png");
        // Idling the main looper runs work posted to it, since the bridge's script runs on the
        // view's thread; outside collect mode that script contains booster-tab.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity.view).getLastEvaluatedJavascript().contains("booster-tab"));

        server.enqueue(new MockResponse().setBody("x"));
        server.start();
        MainActivity collecting = start(true).get();
        intercept(collecting, server.url("/a.png").toString());
        shadowOf(Looper.getMainLooper()).idle();
        // In collect mode an intercepted request evaluates no script at all.
        assertNull(shadowOf(collecting.view).getLastEvaluatedJavascript());
    }

    @Test
    public void backTwiceWithinTwoSecondsCloses() {
        MainActivity activity = startGranted();
        activity.onBackPressed();
        assertEquals("再次点击退出", ShadowToast.getTextOfLatestToast());
        // Moving lastClickTime back by 2001 ms puts it past the two-second window, so the next
        // press counts as a first press again: it only shows the toast, and the press after it,
        // inside the window, finishes the activity.
        activity.lastClickTime -= 2001;
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cacheLookUpsUseTheHashedName() throws Exception {
        MainActivity activity = startGranted();
        // Hashed names are 32-character lowercase hex digests; this fixes the digest expected for
        // the one-character key a.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", activity.getNameByUrl("a"));
        String url = "http://play.example/js/b.js?v=1";
        assertEquals(activity.getCacheDir().getAbsolutePath(), activity.getMCacheDir());
        File cached = new File(activity.getMCacheDir(), activity.getNameByUrl(url));
        assertEquals("file:///" + cached.getAbsolutePath(), activity.getCacheUri(url));
        // isHaveCache only checks that a file with the hashed name exists; an empty file counts as
        // cached.
        assertFalse(activity.isHaveCache(url));
        assertTrue(cached.createNewFile());
        assertTrue(activity.isHaveCache(url));

        activity.isHashName = false;
        // With hashing of names off, the name is the digest of the whole URL plus the extension of
        // the path, so b.js?v=1 keeps .js and the query is dropped.
        assertEquals(MainActivity.md5(url) + ".js", activity.getNameByUrl(url));
    }

    @Test
    public void destroyTurnsScriptsOffAndBlanksTheView() {
        // Destroying the activity turns JavaScript off, loads about:blank and destroys the
        // WebView; the view is kept beforehand because the activity's reference is no longer
        // checked after destroy.
        ActivityController<MainActivity> controller = start(false, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebView view = controller.get().view;
        controller.destroy();
        assertFalse(view.getSettings().getJavaScriptEnabled());
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        assertTrue(shadowOf(view).wasDestroyCalled());
    }
}
