/*
 * A WebView set up for the app's pages. JavaScript and DOM storage are on, pages use a wide
 * viewport and are zoomed out to fit, and a WittyJSBridge is installed under its NAME. Every
 * constructor calls init, so each instance gets the same settings, clients and bridge. The
 * built-in WebViewClient and WebChromeClient forward a few events to whichever WittyWebClient is
 * set when each event fires, so the client can be set or replaced after construction. The bridge
 * reads the WittyJSAction field each time it dispatches a message, so a null field makes the quit,
 * face and onPost messages go nowhere.
 */
package com.velrito.wittyedu.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView with JavaScript and DOM storage on. Page and chrome events go to the WittyWebClient;
 * messages the page posts through the WittyJSBridge object go to the WittyJSAction.
 */
public class WittyWebView extends WebView {

    private WittyWebClient wittyWebClient;
    private WittyJSAction wittyJSAction;

    public WittyWebView(Context context) {
        super(context);
        init();
    }

    public WittyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WittyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // Each callback calls super first and then forwards only if a client is set. With no
        // client, the WebView keeps its default behaviour.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (wittyWebClient != null) wittyWebClient.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (wittyWebClient != null) wittyWebClient.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (wittyWebClient != null) wittyWebClient.onReceivedError(view, request, error);
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (wittyWebClient != null) wittyWebClient.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Returning false tells WebView that no chooser was opened, so the file input gets
                // nothing. With a client set, its answer decides, and a true answer commits it to
                // calling filePathCallback.
                if (wittyWebClient != null) {
                    return wittyWebClient.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                }
                return false;
            }
        });

        // The bridge keeps a reference to this view. Pages loaded after this call can reach the
        // bridge under the name in NAME.
        addJavascriptInterface(new WittyJSBridge(this), WittyJSBridge.NAME);
    }

    public WittyWebClient getWittyWebClient() {
        return wittyWebClient;
    }

    /**
     * May be null or replaced at any time. Each callback reads the field when it fires.
     */
    public void setWittyWebClient(WittyWebClient wittyWebClient) {
        this.wittyWebClient = wittyWebClient;
    }

    public WittyJSAction getWittyJSAction() {
        return wittyJSAction;
    }

    /**
     * Read by the bridge on the main thread for every dispatched message. Null turns those
     * messages into no-ops.
     */
    public void setWittyJSAction(WittyJSAction wittyJSAction) {
        this.wittyJSAction = wittyJSAction;
    }
}
