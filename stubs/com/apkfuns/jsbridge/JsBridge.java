// Stand-in for the JsBridge library, which no registry this project reaches serves. It holds only
// what MainActivity calls: a bridge tied to one WebView that runs scripts in it on its own thread.
package com.apkfuns.jsbridge;

import android.webkit.WebView;

public class JsBridge {
    private WebView webView;

    public static JsBridge loadModule() {
        return new JsBridge();
    }

    public void injectJs(WebView webView) {
        this.webView = webView;
    }

    public void evaluateJavascript(final String js) {
        final WebView target = webView;
        target.post(new Runnable() {
            @Override
            public void run() {
                target.evaluateJavascript(js, null);
            }
        });
    }
}
