/*
 * Hosts one web page in a WebView and answers every page request from files on disk, so the page
 * can be replayed from a local copy. onCreate sets the mode flags, copies bundled asset files into
 * the cache directory, builds a vertical layout with a hidden retry label and the WebView, then
 * loads the page once storage write permission is granted. The WebViewClient's
 * shouldInterceptRequest maps each request URL to a hashed file name. It returns the stored body
 * and headers, or in collecting mode fetches the resource with OkHttp and stores it first. Page
 * start, error and finish callbacks share an error flag that decides between showing the page and
 * showing the retry label. The loading dialog stays up in between.
 */
package com.ixlaren.base.switcher;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apkfuns.jsbridge.JsBridge;
import com.ixlaren.R;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity {
    /**
     * Log tag shared by every Log call in this class.
     */
    public static final String TAG = "xxxx";
    String mUrl1 = "http://www.baidu.com";
    String mUrl0 = "http://play.7724.com/olgames/scdbp/?from=wap";
    /**
     * A javascript: URL that sets window.location to mUrl0; only mUrl is loaded.
     */
    String mUrl2 = "javascript:window.location.href=\"" + mUrl0 +"\"";
    /**
     * Loaded by loadUrl. The error callbacks also match against it, so a failure counts only when
     * the failing request URL contains this string.
     */
    String mUrl  = mUrl0;
    /**
     * When true, initSwitch overwrites the flags below from isDoCollect, so each field's own
     * initial value only matters when this is false.
     */
    boolean isSingleSwitch = true;
    /**
     * Selects collecting mode (fetch and store every resource) versus replay mode (serve only what
     * is stored) in initSwitch.
     */
    boolean isDoCollect = false;
    /**
     * When true, getNameByUrl returns the bare 32-character hex digest; when false it may append
     * the URL's file extension.
     */
    boolean isHashName = true;
    boolean isOrg = false;
    /**
     * When true, shouldInterceptRequest returns its first response at once and never touches the
     * disk cache.
     */
    boolean isDirectreturn = false;
    /**
     * When true, every request is fetched from the network and the stored copy is overwritten,
     * even if one exists.
     */
    boolean isnotloadcache = false;
    /**
     * Gates network fetching: when false, a request with no stored body gets the empty placeholder
     * response.
     */
    boolean isDev = true;
    /**
     * Enables hideOverlays.
     */
    boolean isDoHid = true;
    /**
     * Chooses the app's internal cache directory over the external one; read once by getMCacheDir
     * and then fixed.
     */
    boolean isInnerCache = true;
    /**
     * Returned as-is from shouldOverrideUrlLoading.
     */
    boolean isOverrideUrlLoading = true;
    /**
     * Derives the mode flags from isDoCollect. With the defaults (isSingleSwitch true, isDoCollect
     * false) the else branch runs and leaves isDev, isOrg and isnotloadcache false and isDoHid and
     * isInnerCache true. The result is replay-only mode from the internal cache, with no network
     * fetches. isDirectreturn is set only in the collecting branch.
     */
    private void initSwitch() {
        if (isSingleSwitch){
            if (isDoCollect) {
                isOrg = true;
                isDirectreturn = false;
                isnotloadcache = true;
                isDev = true;
                isDoHid = false;
                isInnerCache = false;
            }else {
                isnotloadcache = false;
                isDev = false;
                isOrg = false;
                isDoHid = true;
                isInnerCache = true;
            }
        }
    }

    /**
     * Memoised by getMCacheDir on its first call; null until then.
     */
    String cacheDirPath;
    WebView view;
    /**
     * Shown by loadUrl and onPageStarted, dismissed in onPageFinished; it cannot be cancelled by
     * the user.
     */
    ProgressDialog loadingDialog;
    TextView mTextView;
    JsBridge jsBridge;
    /**
     * Time in milliseconds of the last back press that showed the exit prompt; zero until the
     * first press.
     */
    long lastClickTime;
    /**
     * Startup order matters. initSwitch must run before anything calls getMCacheDir, because that
     * call fixes the cache directory from isInnerCache. extractFile must finish before the page
     * loads, so the bundled files are in place. The loading dialog and the views must exist before
     * loadUrl or any WebView callback uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initSwitch();
        //extract
        try {
            // A failure here is only logged, and startup goes on with whatever files were copied.
            extractFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        initUI();

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(linearParams);

        // The retry label is added before the WebView, so it sits above it in the vertical layout.
        // Only one of the two is visible at a time.
        initTextView(linearParams, layout);

        initLoadDialog();

        initWebView(linearParams, layout);

        setContentView(layout);

        //load after permission check
        RxPermissions rxPermissions = new RxPermissions(this);
        // requestEach emits one Permission per name. Only the storage write result decides between
        // loading and the error label; the other two are ignored.
        rxPermissions.requestEach(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE
        ).subscribe(new Consumer<Permission>() {
            @Override
            public void accept(Permission permission) {
                if (permission.name.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (permission.granted) {
                        loadUrl();
                    } else {
                        showError();
                    }
                }
            }
        });
    }

    /**
     * Builds the WebView and wires three handlers: a chrome client that mostly logs and defers to
     * the defaults, a page client that routes every request through the disk cache and tracks load
     * errors, and a download listener that only logs. It then applies the JavaScript bridge and
     * the settings and adds the view to the layout.
     */
    private void initWebView(LinearLayout.LayoutParams linearParams, LinearLayout layout) {
        view = new WebView(this);
        view.setLayoutParams(linearParams);
        view.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Log.d(TAG, "onJsAlert() called with: view = [" + view + "], url = [" + url + "], message = [" + message + "], result = [" + result + "]");
                // Confirming dismisses the JS alert at once, so the page never blocks on a dialog;
                // returning true tells the WebView it was handled.
                result.confirm();
                return true;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                Log.d(TAG, "onShowCustomView() called with: view = [" + view + "], callback = [" + callback + "]");
                super.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                Log.d(TAG, "onHideCustomView() called");
                super.onHideCustomView();
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Log.d(TAG, "onCreateWindow() called with: view = [" + view + "], isDialog = [" + isDialog + "], isUserGesture = [" + isUserGesture + "], resultMsg = [" + resultMsg + "]");
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                Log.d(TAG, "onGeolocationPermissionsShowPrompt() called with: origin = [" + origin + "], callback = [" + callback + "]");
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                Log.d(TAG, "onGeolocationPermissionsHidePrompt() called");
                super.onGeolocationPermissionsHidePrompt();
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                Log.d(TAG, "onPermissionRequest() called with: request = [" + request + "]");
                super.onPermissionRequest(request);
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                Log.d(TAG, "onPermissionRequestCanceled() called with: request = [" + request + "]");
                super.onPermissionRequestCanceled(request);
            }
        });
        view.setWebViewClient(new WebViewClient() {
            // Per-page error flag. onPageStarted clears it, the error callbacks set it, and
            // onPageFinished reads it to pick the error label or the content.
            boolean isError = false;
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "onPageFinished() XXXX called with: view = [" + view + "], url = [" + url + "]");
                // Both branches run on every page finish, so a failed page shows the retry label
                // while the WebView stays hidden.
                if (isError){
                    showError();
                }else{
                    showContent();
                }
                loadingDialog.dismiss();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                Log.d(TAG, "onReceivedHttpError() XXXX called with: view = [" + view + "], request = [" + request.getUrl()+ "], errorResponse = [" + errorResponse + "] == "+ errorResponse.getStatusCode());
                // Substring match against mUrl: errors from subresources on other URLs do not mark
                // the page as failed.
                if (request.getUrl().toString().contains(mUrl)){
                       isError = true;
                }
            }

            // Returning true keeps the WebView from loading the navigation itself; with the
            // default flag every link or redirect the page triggers is cancelled.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d(TAG, "shouldOverrideUrlLoading() XXXX called with: view = [" + view + "], request = [" + request + "] "+ request.getUrl().toString());
                return isOverrideUrlLoading;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.d(TAG, "onReceivedError() XXXX called with: view = [" + view + "], request = [" + request.getUrl() + "], error = [" + error + "] xxxxx "+ error.getErrorCode()+" desc:" + error.getDescription() + " -- ");
                if (request.getUrl().toString().contains(mUrl)){
                    isError = true;
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                Log.d(TAG, "onReceivedSslError() XXXX called with: view = [" + view + "], handler = [" + handler + "], error = [" + error + "]");
                // Cancelling stops the load over the bad certificate; unlike the HTTP and resource
                // errors, this marks the page failed whatever URL caused it.
                handler.cancel();
                isError = true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.d(TAG, "onReceivedError() XXXX called with: view = [" + view + "], errorCode = [" + errorCode + "], description = [" + description + "], failingUrl = [" + failingUrl + "]");
                // The older error callback has no URL filter, so any such error marks the page
                // failed.
                isError = true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "onPageStarted() called with: view = [" + view + "], url = [" + url + "], favicon = [" + favicon + "]");
                super.onPageStarted(view, url, favicon);
                loadingDialog.show();
                // Reset after showing the dialog so errors from the last load don't carry over
                // into this one.
                isError = false;
            }

            // Runs for every resource the page requests. In replay mode a stored resource is
            // served from disk. A missing one gets an empty response with type "text", because
            // isDev is false and the loop breaks at once. In collecting mode each resource is
            // downloaded, its body and filtered headers are written to the cache directory, and
            // the fresh file is served. hideOverlays runs after each request.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Log.d(TAG, "shouldInterceptRequest() XXXX called with: " +
                        "view = [" + view + "], request = [" + request + "] "+ request.getMethod()+" "+ request.getUrl());
                WebResourceResponse response;
                // The first response is the default interception result when isOrg is set.
                // Otherwise it is an empty placeholder, which is what the WebView gets if the loop
                // below breaks or every attempt fails.
                if(isOrg) {
                    response = super.shouldInterceptRequest(view, request);
                }
                else{
                    response = new WebResourceResponse("text", "UTF-8",
                            new ByteArrayInputStream("".getBytes()));
                }
                if (isDirectreturn) return response;
                // Up to 30 attempts per request. A successful cache read or fetch sets triesLeft to 0
                // to end the loop. An IOException leaves the empty fallback response in place and
                // tries again.
                for(int triesLeft=30;triesLeft>0;triesLeft--) {
                    String url = request.getUrl().toString();
                    String mCacheDir = getMCacheDir();
                    // The same URL always maps to the same name, so the body file and its
                    // ".header" sibling are found again on later requests and across launches.
                    String cacheName = getNameByUrl(url);
                    File cacheFilePath = new File(mCacheDir + "/" + cacheName);
                    Map<String, String> allHeaders = new HashMap<>();
                    // The header file holds the response headers as a serialised
                    // Map<String,String>, next to the body file under the same name.
                    File cacheHeaderFilePath = new File(mCacheDir + "/" + cacheName + ".header");
                    try {
                        String mimetype = "";
                        Log.i(TAG, "shouldInterceptRequest: XXXZZZZ haveCache " + cacheFilePath.exists() + " try:" + triesLeft + " - " + cacheFilePath.getAbsolutePath() +" == "+ url);
                        // With isnotloadcache set, the network copy is always fetched and
                        // overwrites the cached body and header files on success, even when
                        // they already exist.
                        if (!cacheFilePath.exists() || isnotloadcache) {
                            if (!isDev) break;
                            // A new client is built for each attempt, with 20-second read and
                            // connect timeouts. The event listener overrides only call the
                            // defaults.
                            OkHttpClient okHttpClient = new OkHttpClient.Builder().eventListener(
                                    new EventListener(){
                                        @Override
                                        public void responseHeadersStart(Call call) {
                                            super.responseHeadersStart(call);
                                        }

                                        @Override
                                        public void responseHeadersEnd(Call call, Response response) {
                                            super.responseHeadersEnd(call, response);
                                        }

                                        @Override
                                        public void responseBodyStart(Call call) {
                                            super.responseBodyStart(call);
                                        }

                                        @Override
                                        public void responseBodyEnd(Call call, long byteCount) {
                                            super.responseBodyEnd(call, byteCount);
                                        }
                                    }
                            ).readTimeout(20, TimeUnit.SECONDS)
                                                .connectTimeout(20, TimeUnit.SECONDS).build();
                            Request.Builder builder = new Request.Builder();
                            // The page's own request headers are copied, so the fetch goes out
                            // with the same headers the WebView would have sent.
                            Map<String, String> headers = request.getRequestHeaders();
                            Iterator<Map.Entry<String, String>> headerIter = headers.entrySet().iterator();
                            while (headerIter.hasNext()){
                                Map.Entry<String, String> header = headerIter.next();
                                builder.addHeader(header.getKey(), header.getValue());
                            }
                            builder.url(url);
                            RequestBody requestBody = null;
                            Log.i(TAG, "shouldInterceptRequest: request.getMethod()  "+request.getMethod());
                            // OkHttp rejects a POST with no body, so an empty placeholder body is
                            // attached. The page's real POST body is not carried over, because
                            // WebResourceRequest does not expose it.
                            if (request.getMethod().equalsIgnoreCase("post")){
                                requestBody = RequestBody.create(MediaType.parse(""), "");
                                Log.i(TAG, "shouldInterceptRequest: ZZZZZZZZZZ IS POST");
                            }
                            builder.method(request.getMethod(), requestBody);
                            Request okRequest = builder.build();
                            Call call = okHttpClient.newCall(okRequest);
                            // Blocking call made on the thread that invoked
                            // shouldInterceptRequest.
                            Response okResponse = call.execute();
                            // An error status is a failed fetch: its body is not stored.
                            if (!okResponse.isSuccessful()) {
                                okResponse.close();
                                throw new IOException("HTTP " + okResponse.code() + " " + url);
                            }
                            InputStream is = okResponse.body().byteStream();
                            // Opening the output stream creates or truncates the body file before
                            // any bytes are read, so an older stored copy is replaced.
                            OutputStream os = new FileOutputStream(cacheFilePath);
                            try {
                                readto(is, os);
                                os.flush();
                            } catch (IOException e) {
                                // A body cut off midway is not left as a cached copy.
                                cacheFilePath.delete();
                                throw e;
                            } finally {
                                os.close();
                                is.close();
                            }

                            // Caching and proxy headers are dropped, and every other header is
                            // stored. The first Content-Type value becomes the MIME type passed to
                            // WebResourceResponse.
                            Set<Map.Entry<String, List<String>>> headersSet = okResponse.headers().toMultimap().entrySet();
                            Iterator<Map.Entry<String, List<String>>> it = headersSet.iterator();
                            while (it.hasNext()){
                                Map.Entry<String, List<String>> next = it.next();
                                // The empty statement makes this branch a no-op that skips the
                                // listed headers.
                                if (next.getKey().equalsIgnoreCase("cache-control")
                                        || next.getKey().equalsIgnoreCase("etag")
                                        || next.getKey().equalsIgnoreCase("last-modified")
                                        || next.getKey().equalsIgnoreCase("age")
                                        || next.getKey().equalsIgnoreCase("via")
                                        || next.getKey().equalsIgnoreCase("x-cache"));
                                else{
                                    if (next.getKey().equalsIgnoreCase("content-type"))
                                        if (next.getValue().size() > 0)
                                            mimetype = next.getValue().get(0);
                                    // Values are joined with commas. For a header with values
                                    // ["a","b"] the loop builds "a,b," and the trim gives "a,b".
                                    String value = "";
                                    for (String s : next.getValue()) {
                                        value += s + ",";
                                    }
                                    // Math.max guards the header with no values: value is "" and
                                    // substring(0, 0) stays "".
                                    value = value.substring(0, Math.max(value.length() - 1, 0));
                                    Log.i(TAG, "shouldInterceptRequest: HEAD "+url +" -- VVVVVV "+next.getKey()+" : "+value);
                                    allHeaders.put(next.getKey(), value);
                                }
                            }
                            // The headers are written only after the body is fully saved, so an
                            // existing header file always follows a finished body write.
                            ObjectOutputStream dos = new ObjectOutputStream(new FileOutputStream(cacheHeaderFilePath));
                            try {
                                dos.writeObject(allHeaders);
                            } finally {
                                dos.close();
                            }
                            Log.i(TAG, "shouldInterceptRequest: XXXZZZZ newfile "+ cacheFilePath.getAbsolutePath() +" == "+ url);

                            Log.i(TAG, "shouldInterceptRequest: savesuccess mimeType: "+mimetype);
                            // The stored file is served rather than the network stream, which has
                            // already been consumed and closed.
                            InputStream cacheFile = new FileInputStream(cacheFilePath);
                            response = new WebResourceResponse(mimetype, "UTF-8", cacheFile);
                            response.setResponseHeaders(allHeaders);
                        } else {
                            Log.d(TAG, "shouldInterceptRequest() called with: CACHE!! view = [" + view + "], request = [" + request + "] ");
                            // Replay path: the header map is read back first. The MIME type comes
                            // from the exact key "content-type" and stays "" when that key is
                            // absent.
                            ObjectInputStream dis = new ObjectInputStream(new FileInputStream(cacheHeaderFilePath));
                            Map<String, String> headerMap = new HashMap<>();
                            try {
                                // Unchecked cast of the deserialised object; a class-not-found
                                // failure keeps the empty map and only logs.
                                headerMap = (Map<String, String>) dis.readObject();
                                if (headerMap.containsKey("content-type")) {
                                    mimetype = headerMap.get("content-type");
                                }
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            } finally {
                                dis.close();
                            }
                            // The body is opened only once its header file has been read.
                            InputStream cacheFile = new FileInputStream(cacheFilePath);
                            // The encoding is fixed at UTF-8 for every stored resource, whatever
                            // its type.
                            response = new WebResourceResponse(mimetype, "UTF-8", cacheFile);
                            response.setResponseHeaders(headerMap);
                        }
                        // Forcing the counter to zero ends the loop after the first attempt that
                        // did not throw.
                        triesLeft = 0;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Resets to the empty placeholder so a half-built response from this
                        // attempt is never returned.
                        response = new WebResourceResponse("text", "UTF-8",
                                new ByteArrayInputStream("".getBytes()));
                        Log.i(TAG, "shouldInterceptRequest: XXXZZZZ excpeiton  "+url);
                    }
                }

                // Runs once per intercepted request, so the overlay script is evaluated over and
                // over as the page loads.
                hideOverlays();
                    Log.i(TAG, "shouldInterceptRequest: XXXXXX 2");

                return response;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Log.d(TAG, "onLoadResource() XXXX called with: view = [" + view + "], url = [" + url + "]");
            }

            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                super.onReceivedClientCertRequest(view, request);
                Log.d(TAG, "onReceivedClientCertRequest() called with: view = [" + view + "], request = [" + request + "]");
            }

            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                super.onUnhandledKeyEvent(view, event);
                Log.d(TAG, "onUnhandledKeyEvent() called with: view = [" + view + "], event = [" + event + "] ");
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                Log.d(TAG, "onRenderProcessGone() called with: view = [" + view + "], detail = [" + detail + "]");
                return super.onRenderProcessGone(view, detail);
            }
        });
        view.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Log.d(TAG, "onDownloadStart() called with: url = [" + url + "], userAgent = [" + userAgent + "], contentDisposition = [" + contentDisposition + "], mimetype = [" + mimetype + "], contentLength = [" + contentLength + "]");
            }
        });

        // Tells the page's JavaScript that the network is unavailable (navigator.onLine becomes
        // false); the Java-side fetching above is not affected.
        view.setNetworkAvailable(false);
        // The bridge is injected into this WebView and later used by hideOverlays to run script in
        // the page.
        jsBridge = JsBridge.loadModule();
        jsBridge.injectJs(view);
        view.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Strictly greater than LOLLIPOP, so this applies from API 22 up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//webview cache
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        // No size limit on the application cache, which shares the app cache directory with the
        // extracted files and the database path.
        settings.setAppCacheMaxSize(Long.MAX_VALUE);
        settings.setAppCachePath(getCacheDir().getAbsolutePath());
        settings.setDatabasePath(getCacheDir().getAbsolutePath());
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // use for response like <meta name="viewport" content="width=device-width, initial-scale=1.0">
        settings.setUseWideViewPort(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setLoadWithOverviewMode(true);//content fit screen
        // File access is allowed, but file: pages cannot read other files or other origins, per
        // the two settings that follow.
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowContentAccess(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        layout.addView(view);
    }

    /**
     * Tints the status bar with the app's main colour on API 21 and up; any failure is logged and
     * the default bar is kept.
     */
    private void initUI() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setStatusBarColor(getResources().getColor(R.color.main_color));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each file under the asset folder datas/cache into the internal cache directory,
     * keeping its name and overwriting any existing copy. These names must match what getNameByUrl
     * produces for the replayed URLs. A failure on one file is logged and the loop goes on to the
     * next.
     */
    private void extractFile() throws IOException {
        for (String name : getAssets().list("datas/cache")) {
            InputStream open = null;
            OutputStream os = null;
            try {
                // Always the internal cache directory, whatever isInnerCache says; replay mode
                // reads from the same place only because that flag is true there.
                File file = new File(getCacheDir().getAbsolutePath()+"/"+name);
                open = getAssets().open("datas/cache/"+name);
                os = new FileOutputStream(file);
                readto(open, os);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (open != null) {
                    open.close();
                }
                if (os != null) {
                    os.close();
                }
            }
        }
    }

    /**
     * Copies the input to the output in 4 KB chunks until end of stream; neither stream is flushed
     * or closed here, which is left to the caller.
     */
    private void readto(InputStream open, OutputStream os) throws IOException {
        byte[] datas = new byte[1024*4];
        int length;
        while ((length = open.read(datas))!=-1){
            os.write(datas,0,length);
        }
    }

    /**
     * Builds the modal loading dialog; because it cannot be cancelled by touch or back, only
     * onPageFinished dismisses it.
     */
    private void initLoadDialog() {
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("加载中...");
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
    }

    /**
     * Builds the full-size, initially hidden error label; tapping it calls loadUrl again as a
     * retry.
     */
    private void initTextView(LinearLayout.LayoutParams linearParams, final LinearLayout layout) {
        mTextView = new TextView(this);
        mTextView.setLayoutParams(linearParams);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mTextView.setTextColor(Color.BLACK);
        mTextView.setVisibility(View.GONE);
        mTextView.setText("加载失败！点击重试。");
        mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadUrl();
            }
        });
        layout.addView(mTextView);
    }

    /**
     * Hides both the WebView and the error label and shows the dialog. Nothing is visible until
     * onPageFinished picks one of the two.
     */
    private void loadUrl() {
        loadingDialog.show();
        mTextView.setVisibility(View.GONE);
        view.setVisibility(View.GONE);
            view.loadUrl(mUrl);
    }

    /**
     * Back exits only when pressed twice within 2000 ms. With lastClickTime at 10000, a press at
     * 11500 gives a gap of 1500 and exits. A press at 12500 gives 2500, so it shows the prompt
     * again and resets the timer.
     */
    @Override
    public void onBackPressed() {
        long currentMS = System.currentTimeMillis();
        if (currentMS - lastClickTime > 2000) {
            lastClickTime = currentMS;
            Toast.makeText(this, "再次点击退出", Toast.LENGTH_LONG).show();
        } else {
            super.onBackPressed();
        }
    }

    private void showError() {
        view.setVisibility(View.GONE);
        mTextView.setVisibility(View.VISIBLE);
    }

    private void showContent() {
        view.setVisibility(View.VISIBLE);
        mTextView.setVisibility(View.GONE);

    }

    public String getNameByUrl(String url) {
        String name = md5(url);
        if (isHashName)
            return name;
        // A URL with no slash after index 0 falls through to the bare digest.
        if (url.lastIndexOf('/') > 0){
            try {
                String filename = url.substring(url.lastIndexOf('/') + 1, url.length());
                if (filename.lastIndexOf('.') > 0)
                    filename = filename.substring(filename.lastIndexOf('.'),  filename.length());
                // indexOf('?') > 0 requires text before the '?', so a segment starting with '?' is
                // appended whole.
                filename = name + (filename.indexOf('?')>0 ? filename.substring(0, filename.indexOf('?')): filename);
                return filename;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return name;
    }

    /**
     * Returns the MD5 of the string's bytes in the platform default charset as 32 lowercase hex
     * characters. If MD5 is unavailable it returns the decimal hashCode instead, which is shorter
     * and may be negative.
     */
    public static String md5(String text){
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(text.getBytes());
            byte[] md = messageDigest.digest();
            return bytesToHexString(md);
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(text.hashCode());
        }
    }
    /**
     * Each byte is masked to 0..255 and written as two lowercase hex digits. For example, -1
     * becomes 255, written "ff", and 10 becomes "a", padded to "0a".
     */
    private static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            int i = b & 0xFF;
            String hexString = Integer.toHexString(i);
            if (hexString.length() == 1){
                sb.append('0');
            }
            sb.append(hexString);
        }
        return sb.toString();
    }
    /**
     * Checks only for the body file; the matching ".header" file is not checked.
     */
    public boolean isHaveCache(String url){
        String mCacheDir = getMCacheDir();
        String cacheName = getNameByUrl(url);
        File cacheFilePath = new File(mCacheDir+"/"+cacheName);
        return cacheFilePath.exists();
    }

    /**
     * The first call fixes the directory for the rest of the activity's life, so later changes to
     * isInnerCache have no effect.
     */
    public String getMCacheDir() {
        if (cacheDirPath!=null)
            return cacheDirPath;
        if (isInnerCache)
            cacheDirPath = getCacheDir().getAbsolutePath();
        else
            cacheDirPath = getExternalCacheDir().getAbsolutePath();
        return cacheDirPath;
    }
    public String getCacheUri(String url) {
        String mCacheDir = getMCacheDir();
        String cacheName = getNameByUrl(url);
        File cacheFilePath = new File(mCacheDir+"/"+cacheName);
        return "file:///"+cacheFilePath.getAbsolutePath();
    }

    /**
     * Injects script into the current page. The first call defines a function that removes every
     * div whose inline z-index is above 9000. The second reruns that function on each DOM change.
     * The third removes the element with id "booster-tab".
     */
    private void hideOverlays() {
        if (!isDoHid)
            return;
            jsBridge.evaluateJavascript("var xxx = function(){var ddd = document.getElementsByTagName(\"div\"); for(var tm=0;tm < ddd.length; tm++){if(ddd[tm].style.zIndex > 9000){ddd[tm].parentNode.removeChild(ddd[tm])}}};");
            jsBridge.evaluateJavascript("document.addEventListener(\"DOMSubtreeModified\",function(){xxx();console.log(\"EEEEEEEE\")});");
            // If that element does not exist, getElementById returns null and this statement
            // throws in the page; the two earlier scripts have already run.
            jsBridge.evaluateJavascript("var tmpzz = document.getElementById(\"booster-tab\");tmpzz.parentNode.removeChild(tmpzz);");
    }

    /**
     * Turns off JavaScript and loads a blank page before destroying the WebView, so page scripts
     * stop first. The field is nulled so the view is not reused after teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (view != null) {
            view.getSettings().setJavaScriptEnabled(false);
            view.loadUrl("about:blank");
            view.destroy();
            view = null;
        }
    }
}
