/*
 * Wraps a WebView in a FrameLayout with a centred indeterminate progress bar and a container for
 * custom views that pages ask to show. Callers configure it through setup, which builds
 * SetupProperties through a consumer, or init, which takes InitParams, or both. The inner
 * WebViewClient and WebChromeClient read these settings on each page start, commit and finish, and
 * the inner WebView reads them on each scroll. When either configuration is present, each page
 * started after the first one is by default stopped and handed to an external ACTION_VIEW
 * activity, unless a listener decides otherwise. Only the URL survives a state save, and the page
 * is reloaded from it on restore.
 */
package com.prilano.library.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.prilano.library.R;
import com.prilano.library.util.Activities;
import com.prilano.library.util.Devices;
import com.prilano.library.util.Intents;
import com.prilano.library.util.Logs;

import java9.util.Optional;
import java9.util.function.Consumer;

public class ExtendedWebView extends FrameLayout {

  public static final String NAME = "ExtendedWebView";

  public final ObservableWebView webView;
  public final ProgressBar progressBar;
  public final FrameLayout customViewContainer;
  public final ExtendedWebChromeClient chromeClient;
  public final ExtendedWebViewClient webViewClient;

  /**
   * Empty until setup is called. The clients read it for page, loader and scroll callbacks, but
   * custom views are tracked only through initParams.
   */
  private Optional<SetupProperties> setupProperties = Optional.empty();
  /**
   * Null until init is called. It is read alongside setupProperties, and it alone enables custom
   * views: the chrome client writes the view being shown and its callback back into it.
   */
  private InitParams initParams;
  private ShouldOverrideUrlLoadingListener shouldOverrideUrlLoadingListener;
  /**
   * Holds only the most recent runnable posted by loadWithDelay, which is the one destroy and
   * onDetachedFromWindow can cancel.
   */
  private Runnable loadWithDelayRunnable;
  /**
   * Counts onPageStarted calls and is never reset, so only the first page start of this view's
   * lifetime skips the listeners and the browser hand-off.
   */
  private int pagesLoaded;

  public ExtendedWebView(Context context) {
    this(context, null, 0);
  }

  public ExtendedWebView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ExtendedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    this.webView = new ObservableWebView(context);
    webView.setExtendedWebView(this);
    // Children are added in this order, so the progress bar draws above the WebView and the
    // custom-view container, added last, draws above both.
    this.addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    int progressBarSize = Devices.dipsToPixels(24);
    this.progressBar = new ProgressBar(context);
    progressBar.setIndeterminate(true);
    this.addView(progressBar, new FrameLayout.LayoutParams(progressBarSize, progressBarSize, Gravity.CENTER));

    this.customViewContainer = new FrameLayout(context);
    this.addView(customViewContainer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    this.chromeClient = new ExtendedWebChromeClient(this);
    this.webViewClient = new ExtendedWebViewClient(this);

    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setPluginState(WebSettings.PluginState.ON);

    // With multiple windows supported, requests for a new window reach
    // ExtendedWebChromeClient.onCreateWindow, which opens the link in an external activity.
    webView.getSettings().setSupportMultipleWindows(true);

    webView.setWebViewClient(webViewClient);
    webView.setWebChromeClient(chromeClient);

    webView.setFocusable(true);
    webView.setFocusableInTouchMode(true);
  }

  /**
   * Each call builds a fresh SetupProperties with default values, so settings from an earlier call
   * are replaced, not merged. For example, loadPagesInBrowser returns to true unless the consumer
   * sets it again.
   */
  public void setup(Consumer<SetupProperties> setupProperties) {
    SetupProperties setup = new SetupProperties();
    setupProperties.accept(setup);
    this.setupProperties = Optional.of(setup);
  }

  /**
   * Stores the caller's object by reference, so later changes the caller makes to it take effect.
   * The custom-view fields written by the chrome client are shared with the caller as well.
   */
  public void init(InitParams initParams) {
    this.initParams = initParams;
  }

  public void load(String url) {
    // A null URL is passed to loadUrl as an empty string.
    if (url == null) {
      url = "";
    }

    webView.loadUrl(url);
  }

  public void loadWithDelay(long delay, final String url) {
    // Posted on this view's message queue. The runnable is kept in a field so a pending load can
    // be removed if the view is destroyed or detached first.
    postDelayed(loadWithDelayRunnable = new Runnable() {
      @Override
      public void run() {
        load(url);
      }
    }, delay);
  }

  public void stopLoading() {
    webView.stopLoading();
    // Hides the progress bar directly instead of waiting for a page callback to hide it.
    progressBar.setVisibility(GONE);
  }

  /**
   * Cancels any pending delayed load. Then, only while the WebView is still a child of this
   * layout, it hides the keyboard, stops loading, closes any custom view and detaches the WebView.
   * Once removeView clears the parent, a second call skips that block.
   */
  public void destroy() {
    if (loadWithDelayRunnable != null) {
      removeCallbacks(loadWithDelayRunnable);
      loadWithDelayRunnable = null;
    }

    if (webView.getParent() != null) {
      Devices.hideKeyboard(getContext(), webView, false);

      webView.stopLoading();

      // Closes full-screen content before the WebView is removed, so the activity first returns to
      // its regular screen.
      chromeClient.onHideCustomView();

      removeView(webView);

      webView.removeAllViews();
    }
  }

  /**
   * Returns true when a custom view was showing and is now closed, so the caller should consume
   * the back press. Otherwise it returns false.
   */
  public boolean onBackPressed() {
    if (customViewContainer.getChildCount() > 0) {
      chromeClient.onHideCustomView();
      return true;
    }

    return false;
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    // Keeps only the current URL next to the parent's state. Page history and scroll position are
    // not saved.
    Bundle bundle = new Bundle();

    bundle.putParcelable("superState", super.onSaveInstanceState());
    bundle.putString("url", webView.getUrl());

    return bundle;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    String url = "";

    // Unwraps the bundle built by onSaveInstanceState, because super expects the state object it
    // produced itself. A missing or empty URL skips the reload.
    if (state instanceof Bundle) {
      Bundle bundle = (Bundle) state;

      url = bundle.getString("url", "");
      state = bundle.getParcelable("superState");
    }

    super.onRestoreInstanceState(state);

    if (!TextUtils.isEmpty(url)) {
      load(url);
    }
  }

  @Override
  protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
    // Freezes this view's own state only. Children such as the WebView save nothing of their own,
    // so the URL in the bundle is what brings the page back.
    dispatchFreezeSelfOnly(container);
  }

  @Override
  protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
    dispatchThawSelfOnly(container);
  }

  @Override
  protected void onDetachedFromWindow() {
    if (loadWithDelayRunnable != null) {
      removeCallbacks(loadWithDelayRunnable);
      loadWithDelayRunnable = null;
    }

    // A showing SSL prompt is dismissed and the field cleared, so the dialog does not outlive the
    // window and a later error builds a new one.
    if (webViewClient.dialog != null && webViewClient.dialog.isShowing()) {
      webViewClient.dialog.dismiss();
      webViewClient.dialog = null;
    }

    super.onDetachedFromWindow();
  }

  /**
   * Only one listener is kept. When set, it replaces the default URL-override decision in
   * ExtendedWebViewClient.
   */
  public void setShouldOverrideUrlLoadingListener(ShouldOverrideUrlLoadingListener shouldOverrideUrlLoadingListener) {
    this.shouldOverrideUrlLoadingListener = shouldOverrideUrlLoadingListener;
  }

  /**
   * Result of an OnPageStartedListener. continueLoading false stops the page. A non-empty
   * newUrlToLoad either replaces the URL sent to the external activity or, when pages stay here,
   * is loaded in this WebView.
   */
  public static final class OnPageStartedReturn {
    public final boolean continueLoading;
    public final String newUrlToLoad;

    public OnPageStartedReturn(boolean continueLoading, String newUrlToLoad) {
      this.continueLoading = continueLoading;
      this.newUrlToLoad = newUrlToLoad;
    }
  }

  /**
   * Returning null means no decision. In that case loadPagesInBrowser alone decides whether the
   * page leaves the WebView.
   */
  public interface OnPageStartedListener {
    OnPageStartedReturn onPageStarted(WebView view, String url, Bitmap favicon);
  }

  public interface OnPageFinishedListener {
    void onPageFinished(WebView view, String url);
  }

  /**
   * The result is returned as-is from WebViewClient.shouldOverrideUrlLoading. True keeps the
   * WebView from loading the request itself.
   */
  public interface ShouldOverrideUrlLoadingListener {
    boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request);
  }

  /**
   * A WebView that forwards each scroll change to the scroll listener in the owner's InitParams
   * and then to the one in its SetupProperties.
   */
  public final static class ObservableWebView extends WebView {

    private ExtendedWebView extendedWebView;

    public ObservableWebView(Context context) {
      this(context, null, 0);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
    }

    /**
     * Called by the ExtendedWebView constructor. Before this call, scroll changes are not
     * forwarded.
     */
    void setExtendedWebView(ExtendedWebView extendedWebView) {
      this.extendedWebView = extendedWebView;
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
      super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);

      if (extendedWebView != null && extendedWebView.initParams != null) {
        if (extendedWebView.initParams.onScrollChangeListener != null) {
          extendedWebView.initParams.onScrollChangeListener.onScrollChange(ObservableWebView.this, scrollX, scrollY, oldScrollX, oldScrollY);
        }
      }
      if (extendedWebView != null) {
        // map yields an empty Optional when no scroll listener was set, so nothing is called in
        // that case.
        extendedWebView.setupProperties.map(setup -> setup.onScrollChangeListener).ifPresent(listener -> listener.onScrollChange(ObservableWebView.this, scrollX, scrollY, oldScrollX, oldScrollY));
      }
    }

  }

  /**
   * Holds chained settings filled in by the consumer given to setup. The private constructor means
   * instances come only from setup.
   */
  public final static class SetupProperties {

    private OnPageStartedListener onPageStartedListener;
    private OnPageFinishedListener onPageFinishedListener;
    /**
     * True by default. Unless a caller switches it off, each page started after the first is
     * stopped and opened in an external activity.
     */
    private boolean loadPagesInBrowser = true;
    private boolean hideLoaderInPageCommitVisible = false;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private View.OnScrollChangeListener onScrollChangeListener;

    private SetupProperties() {
    }

    public SetupProperties onPageStarted(OnPageStartedListener listener) {
      this.onPageStartedListener = listener;
      return this;
    }

    public SetupProperties onPageFinished(OnPageFinishedListener listener) {
      this.onPageFinishedListener = listener;
      return this;
    }

    public SetupProperties loadPagesInBrowser(boolean loadPagesInBrowser) {
      this.loadPagesInBrowser = loadPagesInBrowser;
      return this;
    }

    public SetupProperties hideLoaderInPageCommitVisible(boolean hideLoaderInPageCommitVisible) {
      this.hideLoaderInPageCommitVisible = hideLoaderInPageCommitVisible;
      return this;
    }

    public SetupProperties onShowCustomView(View customView, WebChromeClient.CustomViewCallback customViewCallback) {
      this.customView = customView;
      this.customViewCallback = customViewCallback;
      return this;
    }

    public SetupProperties onScrollChange(View.OnScrollChangeListener onScrollChangeListener) {
      this.onScrollChangeListener = onScrollChangeListener;
      return this;
    }

  }

  /**
   * Holds the same settings as SetupProperties, but the caller creates the object and passes it to
   * init. Its customView and customViewCallback fields are also written by ExtendedWebChromeClient
   * to track the custom view on screen.
   */
  public final static class InitParams {

    OnPageFinishedListener onPageFinishedListener;
    private OnPageStartedListener onPageStartedListener;
    private boolean loadPagesInBrowser = true;
    private boolean hideLoaderInPageCommitVisible = false;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private View.OnScrollChangeListener onScrollChangeListener;

    public InitParams onPageStarted(OnPageStartedListener listener) {
      this.onPageStartedListener = listener;
      return this;
    }

    public InitParams onPageFinished(OnPageFinishedListener listener) {
      this.onPageFinishedListener = listener;
      return this;
    }

    public InitParams loadPagesInBrowser(boolean loadPagesInBrowser) {
      this.loadPagesInBrowser = loadPagesInBrowser;
      return this;
    }

    public InitParams hideLoaderInPageCommitVisible(boolean hideLoaderInPageCommitVisible) {
      this.hideLoaderInPageCommitVisible = hideLoaderInPageCommitVisible;
      return this;
    }

    public InitParams onShowCustomView(View customView, WebChromeClient.CustomViewCallback customViewCallback) {
      this.customView = customView;
      this.customViewCallback = customViewCallback;
      return this;
    }

    public InitParams onScrollChange(View.OnScrollChangeListener onScrollChangeListener) {
      this.onScrollChangeListener = onScrollChangeListener;
      return this;
    }

  }

  /**
   * Routes page events back to the owning ExtendedWebView. It toggles the progress bar, calls the
   * listeners from both InitParams and SetupProperties, and asks the user before continuing past
   * an SSL error.
   */
  public static class ExtendedWebViewClient extends WebViewClient {

    private final ExtendedWebView extendedWebView;
    /**
     * The SSL prompt currently shown, if any. Its buttons and the owner's onDetachedFromWindow
     * clear it.
     */
    private Dialog dialog;

    public ExtendedWebViewClient(ExtendedWebView extendedWebView) {
      this.extendedWebView = extendedWebView;
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
      String url = error != null && error.getUrl() != null ? error.getUrl() : "";

      SslCertificate sslCertificate = error != null ? error.getCertificate() : null;

      Logs.e(NAME + ".extendedWebViewClient.onReceivedSslError() :: error=" + error + " : url=" + url + " : certificate=" + sslCertificate);

      Context context = view != null ? view.getContext() : null;

      if (context != null) {
        if (context instanceof Activity) {
          if (!Activities.isValid((Activity) context)) {
            return;
          }
        }

        // A prompt left from an earlier error is dismissed first, so only one is on screen.
        if (dialog != null && dialog.isShowing()) {
          dialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setCancelable(false);
        builder.setMessage(R.string.extendedwebview_ssl_certificate_invalid);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            handler.proceed();

            if (ExtendedWebViewClient.this.dialog != null) {
              ExtendedWebViewClient.this.dialog.dismiss();
              ExtendedWebViewClient.this.dialog = null;
            }
          }
        });

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            handler.cancel();

            if (ExtendedWebViewClient.this.dialog != null) {
              ExtendedWebViewClient.this.dialog.dismiss();
              ExtendedWebViewClient.this.dialog = null;
            }
          }
        });

        dialog = builder.create();
        dialog.show();
      }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
      super.onPageCommitVisible(view, url);

      if (extendedWebView.initParams != null && extendedWebView.initParams.hideLoaderInPageCommitVisible) {
        extendedWebView.progressBar.setVisibility(GONE);
      } else {
        extendedWebView.setupProperties.ifPresent(setup -> {
          if (setup.hideLoaderInPageCommitVisible) {
            extendedWebView.progressBar.setVisibility(GONE);
          }
        });
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      extendedWebView.progressBar.setVisibility(VISIBLE);

      final InitParams initParams = extendedWebView.initParams;

      extendedWebView.pagesLoaded++;

      // Example: load(a) brings the count to 1 and returns here. A link to b then brings it to 2
      // and goes through the listener and browser rules.
      if (extendedWebView.pagesLoaded == 1) {
        return;
      }

      extendedWebView.setupProperties.ifPresent(setup -> {
        OnPageStartedReturn pageStartedReturn = null;

        if (setup.onPageStartedListener != null) {
          pageStartedReturn = setup.onPageStartedListener.onPageStarted(view, url, favicon);
        }

        if (pageStartedReturn != null) {
          // When continueLoading is false the page is stopped, and the checks below can only reach
          // the newUrlToLoad branch. A non-empty new URL is therefore still loaded in this
          // WebView.
          if (!pageStartedReturn.continueLoading) {
            extendedWebView.stopLoading();
            extendedWebView.progressBar.setVisibility(GONE);
          }

          // Runs only when the listener lets the page continue and pages belong in the browser. It
          // prefers the new URL, falls back to the started one, and starts the intent only if
          // Intents.isSupported accepts it.
          if (setup.loadPagesInBrowser && pageStartedReturn.continueLoading) {
            extendedWebView.stopLoading();
            extendedWebView.progressBar.setVisibility(GONE);

            Uri uri = null;

            // Uri.parse throws NullPointerException for a null string. The intent is then built
            // with a null data URI.
            try {
              uri = Uri.parse(!TextUtils.isEmpty(pageStartedReturn.newUrlToLoad) ? pageStartedReturn.newUrlToLoad : url);
            } catch (NullPointerException e) {
              Logs.printStackTrace(e);
            }

            Context context = extendedWebView.getContext();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            if (context != null) {
              if (Intents.isSupported(context, intent)) {
                context.startActivity(intent);
              }
            }
          } else if (!TextUtils.isEmpty(pageStartedReturn.newUrlToLoad)) {
            extendedWebView.stopLoading();
            extendedWebView.progressBar.setVisibility(GONE);
            extendedWebView.load(pageStartedReturn.newUrlToLoad);
          }
        } else {
          // When there is no listener or it returned null, loadPagesInBrowser alone decides, and
          // the started URL itself is sent out.
          if (setup.loadPagesInBrowser) {
            extendedWebView.stopLoading();
            extendedWebView.progressBar.setVisibility(GONE);

            Uri uri = null;

            try {
              uri = Uri.parse(url);
            } catch (NullPointerException e) {
              Logs.printStackTrace(e);
            }

            Context context = extendedWebView.getContext();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            if (context != null) {
              if (Intents.isSupported(context, intent)) {
                context.startActivity(intent);
              }
            }
          }
        }
      });

      // Applies the same rules as the block above, using the InitParams listener and flag.
      if (initParams != null) {
        OnPageStartedReturn pageStartedReturn = null;

        if (initParams.onPageStartedListener != null) {
          pageStartedReturn = initParams.onPageStartedListener.onPageStarted(view, url, favicon);
        }

        if (pageStartedReturn != null) {
          if (!pageStartedReturn.continueLoading) {
            extendedWebView.stopLoading();
            extendedWebView.progressBar.setVisibility(GONE);
          }

          if (initParams.loadPagesInBrowser && pageStartedReturn.continueLoading) {
            extendedWebView.stopLoading();
            extendedWebView.progressBar.setVisibility(GONE);

            Uri uri = null;

            try {
              uri = Uri.parse(!TextUtils.isEmpty(pageStartedReturn.newUrlToLoad) ? pageStartedReturn.newUrlToLoad : url);
            } catch (NullPointerException e) {
              Logs.printStackTrace(e);
            }

            Context context = extendedWebView.getContext();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            if (context != null) {
              if (Intents.isSupported(context, intent)) {
                context.startActivity(intent);
              }
            }
          } else if (!TextUtils.isEmpty(pageStartedReturn.newUrlToLoad)) {
            extendedWebView.stopLoading();
            extendedWebView.progressBar.setVisibility(GONE);
            extendedWebView.load(pageStartedReturn.newUrlToLoad);
          }
        } else {
          if (initParams.loadPagesInBrowser) {
            extendedWebView.stopLoading();
            extendedWebView.progressBar.setVisibility(GONE);

            Uri uri = null;

            try {
              uri = Uri.parse(url);
            } catch (NullPointerException e) {
              Logs.printStackTrace(e);
            }

            Context context = extendedWebView.getContext();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            if (context != null) {
              if (Intents.isSupported(context, intent)) {
                context.startActivity(intent);
              }
            }
          }
        }
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      extendedWebView.progressBar.setVisibility(GONE);

      final ExtendedWebView.InitParams initParams = extendedWebView.initParams;

      if (initParams != null) {
        if (initParams.onPageFinishedListener != null) {
          initParams.onPageFinishedListener.onPageFinished(view, url);
        }
      }
      extendedWebView.setupProperties.map(setup -> setup.onPageFinishedListener).ifPresent(listener -> listener.onPageFinished(view, url));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // When no listener is set, the base WebViewClient decides.
      if (extendedWebView.shouldOverrideUrlLoadingListener != null) {
        return extendedWebView.shouldOverrideUrlLoadingListener.shouldOverrideUrlLoading(view, request);
      } else {
        return super.shouldOverrideUrlLoading(view, request);
      }
    }

  }

  /**
   * Shows custom views requested by the page in customViewContainer in place of the WebView,
   * switches the activity to full screen while one is shown, and sends new-window requests to an
   * external activity.
   */
  public static class ExtendedWebChromeClient extends WebChromeClient {

    private final ExtendedWebView extendedWebView;

    private ExtendedWebChromeClient(ExtendedWebView extendedWebView) {
      this.extendedWebView = extendedWebView;
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback customViewCallback) {
      // The requested orientation is ignored; both overloads follow one path.
      onShowCustomView(view, customViewCallback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
      final ExtendedWebView.InitParams initParams = extendedWebView.initParams;

      // The shown view is recorded only in InitParams, so without init the request is ignored.
      if (initParams == null) {
        return;
      }

      // Only one custom view is shown at a time. A second request is refused by telling its
      // callback at once that the view is hidden.
      if (extendedWebView.customViewContainer.getChildCount() > 0) {
        if (customViewCallback != null) {
          customViewCallback.onCustomViewHidden();
        }

        return;
      }

      // Records the view, hides the WebView, fills the container with the view, then switches the
      // activity to full screen.
      initParams.customView = view;
      initParams.customViewCallback = customViewCallback;
      extendedWebView.webView.setVisibility(GONE);
      extendedWebView.customViewContainer.setVisibility(VISIBLE);
      extendedWebView.customViewContainer.addView(initParams.customView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

      onFullScreen(true);
    }

    @Override
    public void onHideCustomView() {
      final ExtendedWebView.InitParams initParams = extendedWebView.initParams;

      // Reverses onShowCustomView only when InitParams records a view and the container has a
      // child. Otherwise it returns unchanged, so repeated calls from destroy, onBackPressed or
      // the WebView do nothing.
      if (initParams == null) {
        return;
      }

      if (initParams.customView == null) {
        return;
      }

      if (extendedWebView.customViewContainer.getChildCount() == 0) {
        return;
      }

      extendedWebView.webView.setVisibility(VISIBLE);
      extendedWebView.customViewContainer.setVisibility(GONE);
      initParams.customView.setVisibility(GONE);
      extendedWebView.customViewContainer.removeView(initParams.customView);

      // The WebView is told the view is gone only after it has been removed. Clearing customView
      // makes the check above stop any later call.
      if (initParams.customViewCallback != null) {
        initParams.customViewCallback.onCustomViewHidden();
      }

      initParams.customView = null;

      onFullScreen(false);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
      // Opens the link under the last hit test, if there is one, in an external activity.
      // Returning false tells the WebView no window was created, so resultMsg is never sent.
      String url = view.getHitTestResult().getExtra();

      if (url != null) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (Intents.isSupported(view.getContext(), intent)) {
          view.getContext().startActivity(intent);
        }
      }

      return false; // no new window is created in the WebView
    }

    public void onFullScreen(boolean isFullScreen) {
      // Acts only when the view's context is an Activity. Devices applies the window changes for
      // full and regular screen.
      Context context = extendedWebView.getContext();

      if (!(context instanceof Activity)) {
        return;
      }

      Activity activity = (Activity) context;

      if (isFullScreen) {
        Devices.toFullScreen(activity, false, true, true, true);
      } else {
        Devices.toRegularScreen(activity, false);
      }
    }

  }

}
