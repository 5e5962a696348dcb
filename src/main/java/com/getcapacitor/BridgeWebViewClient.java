package com.getcapacitor;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Passes WebView callbacks to the bridge: URL routing, request interception, and page listeners,
 * each picked by the sub-interface it implements.
 */
public class BridgeWebViewClient extends WebViewClient {

  private Bridge bridge;

  public BridgeWebViewClient(Bridge bridge) {
    this.bridge = bridge;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);

    if (bridge.getPageListeners() != null) {
      // onPageFinished can fire before a load completes, so listeners hear only at full progress,
      // and get the view's current URL rather than the callback argument.
      if (view.getProgress() == 100) {
        for (PageLoadingListener listener : bridge.getPageListeners()) {
          if (listener instanceof PageLoadingListener.DidPageLoaded) {
              ((PageLoadingListener.DidPageLoaded) listener).onPageLoaded(view.getUrl());
          }
        }
      }
    }
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    super.onPageStarted(view, url, favicon);

    // Viewer setup runs before any start listener is told.
    bridge.configureViewer();

    if (bridge.getPageListeners() != null) {
      for (PageLoadingListener listener : bridge.getPageListeners()) {
        if (listener instanceof PageLoadingListener.DidPageLoadStarted) {
          ((PageLoadingListener.DidPageLoadStarted) listener).onStarted(view.getUrl());
        }
      }
    }
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    return bridge.shouldOverrideUrl(request.getUrl());
  }

  /**
   * Older WebViews call only this string overload, and both overloads share the bridge's routing
   * decision.
   */
  @SuppressWarnings("deprecation")
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    return bridge.shouldOverrideUrl(Uri.parse(url));
  }

  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    super.onReceivedError(view, request, error);

    if (bridge.getPageListeners() != null) {
      for (PageLoadingListener listener : bridge.getPageListeners()) {
        if (listener instanceof PageLoadingListener.DidPageLoadFailedWithError) {
          int errorCode = error.getErrorCode();
          String errorDescription = error.getDescription().toString();
          String url = request.getUrl().toString();
          ((PageLoadingListener.DidPageLoadFailedWithError) listener).onError(errorCode, errorDescription, url);
        }
      }
    }

    String errorPath = bridge.getErrorUrl();
    // Only a main-frame failure swaps in the error page; a failed subresource leaves the current
    // page in place.
    if (errorPath != null && request.isForMainFrame()) {
      view.loadUrl(errorPath);
    }
  }

  @Override
  public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
    super.onReceivedHttpError(view, request, errorResponse);

    if (bridge.getPageListeners() != null) {
      for (PageLoadingListener listener : bridge.getPageListeners()) {
        if (listener instanceof PageLoadingListener.DidPageLoadFailedWithError) {
          // The HTTP status code reaches listeners in the same slot as network error codes.
          int errorCode = errorResponse.getStatusCode();
          String errorDescription = errorResponse.getReasonPhrase();
          String url = request.getUrl().toString();
          ((PageLoadingListener.DidPageLoadFailedWithError) listener).onError(errorCode, errorDescription, url);
        }
      }
    }

    String errorPath = bridge.getErrorUrl();
    if (errorPath != null && request.isForMainFrame()) {
      view.loadUrl(errorPath);
    }
  }

  @Override
  public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
    super.onRenderProcessGone(view, detail);

    if (bridge.getPageListeners() != null) {
      for (PageLoadingListener listener : bridge.getPageListeners()) {
        if (listener instanceof PageLoadingListener.DidPageLoadFailedWithError) {
          // The renderer priority at exit exists only from API 26; older versions report -1.
          int errorCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? detail.getRendererPriorityAtExit() : -1;
          String errorDescription = "The WebView rendering process crashed";
          String errorUrl = 
            view != null ? view.getUrl() : "";
          ((PageLoadingListener.DidPageLoadFailedWithError) listener).onError(errorCode, errorDescription, errorUrl);
        }
      }
    }

    // Returning false tells the system the crash was not handled, so the app process is killed.
    return false;
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    // Every request passes through the local server; under the WebView contract, a null response
    // lets the WebView fetch it itself.
    return bridge.getLocalServer().interceptRequest(request);
  }
}
