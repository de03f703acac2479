/*
 * Drives each of the library's custom views inside a Robolectric activity and checks what they
 * produce: heights measured from an aspect ratio, the image matrix for a crop type, the expandable
 * layout's heights and listener order, the values passed to over-scroll listeners, the web view's
 * loading, link hand-off, full-screen views and certificate prompt, and the media controller's
 * button container. The tests measure or lay out views by hand and idle the main looper where work
 * is posted, so each result can be read right after the call. Web view callbacks are called on its
 * clients directly rather than through real page loads.
 */
package com.prilano.library.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.http.SslError;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;

import com.prilano.library.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The library's views: aspect ratio, expanding, over-scroll, the web view and the media controller. */
@RunWith(RobolectricTestRunner.class)
public class ViewTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own freshly set-up
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Width exactly 300 and height unconstrained, so any height comes from the view's own rule;
     * e.g. a ratio of 1.5 gives 300 / 1.5 = 200.
     */
    private static int measuredHeight(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioViewsTakeTheirHeightFromTheWidth() {
        // The ratio is width over height, as the numbers show: 1.5 gives 200 and 2 gives 150.
        AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatio, "1.5").build();
        assertEquals(200, measuredHeight(new AspectRatioFrameLayout(activity, attributes)));
        assertEquals(200, measuredHeight(new AspectRatioRelativeLayout(activity, attributes)));
        ExtendedImageView image = new ExtendedImageView(activity, attributes);
        assertEquals(200, measuredHeight(image));
        // setAspectRatio returns the view itself, so its result can be measured directly.
        assertEquals(150, measuredHeight(image.setAspectRatio(2f)));

        // With no ratio set it reads 0, and this childless layout then measures 0 high.
        AspectRatioFrameLayout plain = new AspectRatioFrameLayout(activity);
        assertEquals(0f, plain.getAspectRatio(), 0f);
        assertEquals(0, measuredHeight(plain));
    }

    @Test
    public void imageViewCoversItsFrameByItsCropType() {
        ExtendedImageView image = new ExtendedImageView(activity);
        image.setScaleType(ImageView.ScaleType.MATRIX);
        // A 100 × 100 bitmap goes into a 300 × 200 frame.
        image.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        image.setCropType(ExtendedImageView.BOTTOM_CENTER);
        image.layout(0, 0, 300, 200);
        // Scaled by 3 to fill the width, the drawable is 300 high and shows its bottom 200.
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        assertEquals(3f, values[Matrix.MSCALE_X], 0f);
        // -100 = 200 − 300: the scaled drawable is shifted up by 100 so that its bottom edge meets
        // the frame's.
        assertEquals(-100f, values[Matrix.MTRANS_Y], 0f);
    }

    @Test
    public void expandableLayoutOpensAndClosesItsBottomView() {
        ExpandableLayout layout = new ExpandableLayout(activity);
        View top = new View(activity);
        // The layout finds its two children by these ids; the end of this test shows that
        // onFinishInflate refuses a layout without them.
        top.setId(R.id.expandableLayout_topView);
        FrameLayout bottom = new FrameLayout(activity);
        bottom.setId(R.id.expandableLayout_bottomView);
        bottom.addView(new View(activity), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
        // 8 of padding above and below the 120-high child make the open height 8 + 120 + 8 = 136.
        bottom.setPadding(0, 8, 0, 8);
        layout.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        layout.addView(bottom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Called by hand because the children were added in code rather than inflated.
        layout.onFinishInflate();
        activity.setContentView(layout);
        List<String> events = new ArrayList<>();
        layout.setOnExpandListener((t, b) -> events.add("expand"));
        layout.setOnCollapseListener((t, b) -> events.add("collapse"));
        // Idles the main looper so pending layout work runs before the height is read; the bottom
        // view starts closed at 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, bottom.getHeight());

        // With these arguments the height and the expand listener are updated without running the
        // looper.
        layout.expand(0, 0);
        assertTrue(layout.isExpanded());
        assertEquals(136, bottom.getLayoutParams().height);

        // With 200 as its first argument the collapse doesn't finish at once: the state flips now,
        // but the collapse listener and the 0 height wait for the looper.
        layout.collapse(200, 0);
        assertFalse(layout.isExpanded());
        assertEquals(List.of("expand"), events);
        // 500 ms of looper time is more than the 200 passed above, so the collapse has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, bottom.getLayoutParams().height);
        assertEquals(List.of("expand", "collapse"), events);

        // A bare layout has neither child id, so onFinishInflate throws IllegalArgumentException;
        // reaching the next line would mean it didn't.
        try {
            new ExpandableLayout(activity).onFinishInflate();
            throw new AssertionError("a layout without its two views is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void scrollViewsReportOverScroll() {
        List<String> calls = new ArrayList<>();
        ExtendedScrollView vertical = new ExtendedScrollView(activity);
        vertical.setOnOverScrollByListener(true, (dx, dy, sx, sy, rx, ry, mx, my, touch) ->
                calls.add(dy + " " + sy + " " + ry + " " + my + " " + touch));
        // The arguments follow View.overScrollBy: deltaX, deltaY, scrollX, scrollY, scrollRangeX,
        // scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent; the listener gets them in
        // the same order.
        vertical.overScrollBy(0, -30, 0, 0, 0, 400, 0, 40, true);

        ExtendedHorizontalScrollView horizontal = new ExtendedHorizontalScrollView(activity);
        horizontal.setOnOverScrollByListener(false, (dx, dy, sx, sy, rx, ry, mx, my, touch) ->
                calls.add(dx + " " + sx + " " + rx + " " + mx + " " + touch));
        // Set up with false, this view passes its real maxOverScrollX of 40 to the listener.
        horizontal.overScrollBy(25, 0, 500, 0, 500, 0, 40, 0, false);

        // The vertical view was told to ignore its limit, so its listener sees -1.
        assertEquals(List.of("-30 0 400 -1 true", "25 500 500 40 false"), calls);

        // Ignoring the limit, views that over-scroll (as when their content scrolls) still reach both ends.
        vertical.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        // From 0, a move of -30 ends clamped at the top, 0.
        vertical.overScrollBy(0, -30, 0, 0, 0, 400, 0, 40, true);
        assertEquals(0, vertical.getScrollY());
        ExtendedHorizontalScrollView ignoring = new ExtendedHorizontalScrollView(activity);
        ignoring.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        ignoring.setOnOverScrollByListener(true, (dx, dy, sx, sy, rx, ry, mx, my, touch) -> { });
        // From 490, a move of +25 would reach 515; it ends at 500, the end of its range.
        ignoring.overScrollBy(25, 0, 490, 0, 500, 0, 40, 0, true);
        assertEquals(500, ignoring.getScrollX());
    }

    @Test
    public void webViewLoadsAndHandsLinksOutAsSetUp() {
        ExtendedWebView web = new ExtendedWebView(activity);
        String page = "http://127.0.0.1:8080/page.html";
        String link = "http://127.0.0.1:8080/other.html";
        // A browser activity registered for http VIEW intents, so that a link handed out resolves
        // and startActivity records it.
        ComponentName browser = new ComponentName("com.browser", "com.browser.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        // addIntentFilterForActivity declares a checked exception, which is rethrown as a test
        // failure.
        try {
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }

        List<String> heard = new ArrayList<>();
        // With loadPagesInBrowser(true), a page other than the first one starts an activity
        // instead of loading in place.
        web.setup(setup -> setup.loadPagesInBrowser(true).onPageFinished((view, url) -> heard.add(url))
                .onScrollChange((view, x, y, oldX, oldY) -> heard.add("scroll " + y)));
        web.load(page);
        assertEquals(page, shadowOf(web.webView).getLastLoadedUrl());
        // The first page starting is the loaded page itself, so nothing is handed out.
        web.webViewClient.onPageStarted(web.webView, page, null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A link followed from the first page goes to the browser.
        web.webViewClient.onPageStarted(web.webView, link, null);
        assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());
        // The progress bar is GONE once the link has gone to the browser.
        assertEquals(View.GONE, web.progressBar.getVisibility());
        web.webViewClient.onPageFinished(web.webView, page);
        // scrollTo reaches the onScrollChange listener, which records "scroll 40".
        web.webView.scrollTo(0, 40);
        assertEquals(List.of(page, "scroll 40"), heard);

        // A setup that keeps pages inside loads the address its listener gives back.
        ExtendedWebView inside = new ExtendedWebView(activity);
        List<String> finished = new ArrayList<>();
        // init takes a built parameter object, where setup above took a lambda that configures
        // one.
        inside.init(new ExtendedWebView.InitParams().loadPagesInBrowser(false)
                .onPageStarted((view, url, favicon) -> new ExtendedWebView.OnPageStartedReturn(true, url + "?app=1"))
                .onPageFinished((view, url) -> finished.add(url)).onScrollChange((view, x, y, oldX, oldY) -> finished.add("scroll " + y)));
        inside.load(page);
        inside.webViewClient.onPageStarted(inside.webView, page, null);
        inside.webViewClient.onPageStarted(inside.webView, link, null);
        // The returned OnPageStartedReturn(true, url + "?app=1") makes the view load the rewritten
        // address, other.html?app=1, and start no activity.
        assertEquals(link + "?app=1", shadowOf(inside.webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The finish callback gets the rewritten address, and the listener records it as given.
        inside.webViewClient.onPageFinished(inside.webView, link + "?app=1");
        inside.webView.scrollTo(0, 40);
        assertEquals(List.of(link + "?app=1", "scroll 40"), finished);
    }

    @Test
    public void webViewShowsAPagesFullScreenViewAndDropsAWindowThatNoAppOpens() {
        ExtendedWebView web = new ExtendedWebView(activity);
        web.init(new ExtendedWebView.InitParams());
        List<String> told = new ArrayList<>();
        View video = new View(activity);
        // A second custom view arrives while the first is still shown; the first stays the
        // container's first child.
        web.chromeClient.onShowCustomView(video, () -> told.add("video hidden"));
        web.chromeClient.onShowCustomView(new View(activity), () -> told.add("second hidden"));
        assertSame(video, web.customViewContainer.getChildAt(0));
        // onBackPressed returns true while a custom view is shown, and runs both hide callbacks,
        // the second view's first.
        assertTrue(web.onBackPressed());
        assertEquals(List.of("second hidden", "video hidden"), told);

        // A new window's link that no app opens is dropped.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities(true), Robolectric's startActivity throws when nothing resolves an
        // intent; the "nosuch:" address has no handler, and the hit test result supplies it as the
        // new window's link.
        shadowOf(web.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "nosuch:page"));
        // false: no window is created, and no activity start is recorded.
        assertFalse(web.chromeClient.onCreateWindow(web.webView, false, true, null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void webViewAsksBeforeAcceptingABadCertificate() {
        ExtendedWebView web = new ExtendedWebView(activity);
        boolean[] proceeded = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        };
        // The handler only records proceed, so proceeded shows whether the view went on after the
        // prompt.
        web.webViewClient.onReceivedSslError(web.webView, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://127.0.0.1/"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.extendedwebview_ssl_certificate_invalid),
                shadowOf(dialog).getMessage().toString());
        // Clicking the positive button accepts; idling runs anything the click posted before
        // proceed is checked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(proceeded[0]);
    }

    @Test
    public void mediaControllerSubclassAddsItsButton() {
        ImageButton share = new ImageButton(activity);
        // onSetAnchorView runs during setAnchorView, which is where a subclass adds its own
        // buttons.
        ExtendedMediaController controller = new ExtendedMediaController(activity) {
            @Override
            public void onSetAnchorView() {
                getButtonContainer().addView(share);
            }
        };
        FrameLayout anchor = new FrameLayout(activity);
        activity.setContentView(anchor);
        controller.setAnchorView(anchor);

        assertSame(controller.getButtonContainer(), share.getParent());
        // The controller's own next button sits in the same container as the added one.
        assertSame(controller.getButtonContainer(), controller.getNextButton().getParent());
        assertNotNull(controller.getPlayPauseButton());
        assertNotNull(controller.getProgressBar());
        assertTrue(controller.getProgressContainer() instanceof ViewGroup);
        assertTrue(controller instanceof MediaController);
    }
}
