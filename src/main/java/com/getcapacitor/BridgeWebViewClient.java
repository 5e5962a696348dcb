/*
 * Acts as the WebView's client and turns each WebView event into calls on the shared Bridge.
 * Lifecycle and error events go to the bridge's listener list, which is skipped when null. Both
 * navigation overloads go to the bridge's intent launcher, and every resource request goes to its
 * local server. A page start resets the bridge first, and a main-frame load or HTTP error loads
 * the bridge's error URL when one is set.
 */
package com.getcapacitor;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Passes WebView callbacks to the bridge: URL routing, request interception, and page listeners.
 */
public class BridgeWebViewClient extends WebViewClient {

  /**
   * The bridge supplies the listeners, intent launcher, local server and error URL; it is assigned
   * only in the constructor.
   */
  private Bridge bridge;

  public BridgeWebViewClient(Bridge bridge) {
    this.bridge = bridge;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);

    if (bridge.getWebViewListeners() != null) {
      // onPageFinished can fire before a load completes, so listeners hear only at full progress,
      // and get the view itself rather than the callback's URL argument.
      if (view.getProgress() == 100) {
        for (WebViewListener listener : bridge.getWebViewListeners()) {
          listener.onPageLoaded(view);
        }
      }
    }
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    super.onPageStarted(view, url, favicon);

    // The bridge is reset before any start listener is told.
    bridge.reset();

    if (bridge.getWebViewListeners() != null) {
      for (WebViewListener listener : bridge.getWebViewListeners()) {
        listener.onPageStarted(view);
      }
    }
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    // If launchIntent returns true, the WebView does not load the URL itself; if it returns false,
    // the page loads in place.
    return bridge.launchIntent(request.getUrl());
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // This older overload receives a raw string, so it is parsed to a Uri to pass through the same
    // launchIntent check as the request-based overload.
    return bridge.launchIntent(Uri.parse(url));
  }

  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    super.onReceivedError(view, request, error);

    if (bridge.getWebViewListeners() != null) {
      for (WebViewListener listener : bridge.getWebViewListeners()) {
        listener.onReceivedError(view);
      }
    }

    String errorPath = bridge.getErrorUrl();
    // A failed subresource, such as an image or script, only notifies listeners; only a main-frame
    // failure replaces the page with the error URL.
    if (errorPath != null && request.isForMainFrame()) {
      view.loadUrl(errorPath);
    }
  }

  @Override
  public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
    super.onReceivedHttpError(view, request, errorResponse);

    if (bridge.getWebViewListeners() != null) {
      for (WebViewListener listener : bridge.getWebViewListeners()) {
        listener.onReceivedHttpError(view);
      }
    }

    String errorPath = bridge.getErrorUrl();
    // The main-frame rule from onReceivedError applies here too: an HTTP error status on a
    // subresource leaves the page as it is.
    if (errorPath != null && request.isForMainFrame()) {
      view.loadUrl(errorPath);
    }
  }

  @Override
  public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
    super.onRenderProcessGone(view, detail);

    if (bridge.getWebViewListeners() != null) {
      for (WebViewListener listener : bridge.getWebViewListeners()) {
        listener.onRenderProcessGone(view, detail);
      }
    }

    // Returning false tells the WebView that the app did not handle the lost renderer, so the
    // system treats it as a crash.
    return false;
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    // A null result lets the WebView fetch the request over the network as usual; a non-null
    // result is served in its place.
    return bridge.getLocalServer().shouldInterceptRequest(request);
  }
}
