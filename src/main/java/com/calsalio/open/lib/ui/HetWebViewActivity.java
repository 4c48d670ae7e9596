/*
 * Hosts an authorization web page in a full-screen activity whose views are built entirely in
 * code. onCreate reads an AuthPlugin request from the intent extras, and doing so also builds the
 * AuthWebViewClient. It then builds the view tree, attaches that client and a progress-tracking
 * chrome client to the WebView, and loads the request URL. Load progress drives the shared loading
 * flag, which switches the header between a loading text and the page title and shows or hides the
 * loading bar. Leaving by the close button or the back key reports result code 3 to the request
 * before finishing.
 */
package com.calsalio.open.lib.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsalio.log.Logc;
import com.calsalio.open.lib.auth.flow.AuthData;
import com.calsalio.open.lib.auth.flow.AuthManager;
import com.calsalio.open.lib.auth.flow.AuthParams;
import com.calsalio.open.lib.auth.flow.AuthPlugin;
import com.calsalio.open.lib.auth.listener.AuthWebCallback;
import com.calsalio.open.lib.auth.view.LoadingBar;
import com.calsalio.open.lib.auth.webview.AuthListener;
import com.calsalio.open.lib.auth.webview.AuthWebViewClient;
import com.calsalio.open.lib.utils.ActivityCleaner;
import com.sina.weibo.sdk.utils.ResourceManager;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * WebView
 *
 */
public class HetWebViewActivity extends Activity implements AuthWebCallback {

    private final String TAG = HetWebViewActivity.class.getName();

    /**
     * 授权Request
     */
    private AuthPlugin request;

    /**
     * 要访问的URL
     */
    private String url;

    /**
     * 要显示的标题
     */
    private String title;

    /**
     * Cleared by the reload button after it reissues the load.
     */
    private boolean reloading = false;

    /**
     * 网页加载
     */
    private boolean loading = false;

    /**
     * Takes priority over title in updateTitle whenever it is non-empty.
     */
    private String customTitle;

    /**
     * 标题
     */
    private TextView titleView;

    /**
     * 关闭按钮
     */
    private TextView closeButton;

    /**
     * 重新加载按钮
     */
    private Button reloadButton;

    /**
     * 加载错误
     */
    private LinearLayout errorLayout;

    /**
     * 加载Web页面
     */
    private WebView webView;

    /**
     * Web页面响应类
     */
    private AuthWebViewClient webViewClient;

    /**
     * Thin progress strip under the title bar. It is reset to 0 when built and hidden once
     * progress reaches 100.
     */
    private LoadingBar loadingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which buildLayout calls; the platform rejects window
        // features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        parseIntent(getIntent());
        // When the extras give no request or an empty URL, the activity finishes before any layout
        // is built, so none of the view fields are ever set.
        if (!parseIntent(getIntent())) {
            finish();
            // 解析出错终止
            return;
        } else {
            // Order matters: configureWebView needs the webView created by buildLayout and the
            // webViewClient created while parsing, and loadUrl does nothing until webView exists.
            buildLayout();
            configureWebView();
            loadUrl(url);
        }

    }

    /**
     * Rebuilds request, and through createRequest also webViewClient, from the extras each time it
     * is called. It returns false for a missing request or an empty URL; title may still be null,
     * which shows as empty text.
     */
    private boolean parseIntent(Intent intent) {
        Bundle savedBundle = intent.getExtras();
        request = (AuthPlugin) createRequest(savedBundle);
        if (request == null) {
            return false;
        }
        url = request.getUrl();
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        title = request.getTitle();
        return true;
    }

    private void loadUrl(final String url) {
        Logc.e(TAG, url);
        // Guards against calls made before buildLayout has created the view.
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    private void buildLayout() {
        // The root stacks three children: the header column, the web view and the error layout.
        // The last two fill the same area below the header, and errorLayout is added last, so it
        // draws over the page when made visible.
        RelativeLayout root = new RelativeLayout(this);
        ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(rootParams);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout llLayout = new LinearLayout(this);
        llLayout.setVisibility(View.VISIBLE);
        llLayout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams llParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        llLayout.setLayoutParams(llParams);
        // Id 1 is the anchor that both the web view and the error layout use for
        // RelativeLayout.BELOW. The error layout refers to the literal 1, so the id and that rule
        // must change together.
        llLayout.setId(1);

        // 标题栏
        RelativeLayout titleLayout = new RelativeLayout(this);
        ViewGroup.LayoutParams titleLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ResourceManager.dp2px(this, 45));
        titleLayout.setLayoutParams(titleLayoutParams);
        titleLayout.setBackgroundColor(0xfff0eff5);

        // 关闭按钮
        closeButton = new TextView(this);
        closeButton.setClickable(true);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        closeButton.setText("关闭");
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeParams.addRule(RelativeLayout.ALIGN_LEFT);
        closeParams.addRule(RelativeLayout.CENTER_VERTICAL);
        closeParams.leftMargin = ResourceManager.dp2px(this, 10);
        closeParams.rightMargin = ResourceManager.dp2px(this, 10);
        closeButton.setLayoutParams(closeParams);
        titleLayout.addView(closeButton);

        // 标题
        titleView = new TextView(this);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTextColor(Color.WHITE);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine(true);
        titleView.setGravity(Gravity.CENTER);
        titleView.setMaxWidth(ResourceManager.dp2px(this, 160));
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleView.setLayoutParams(titleParams);
        titleLayout.addView(titleView);

        // 分隔符
        TextView divider = new TextView(this);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                ResourceManager.dp2px(this, 2));
        divider.setLayoutParams(dividerParams);

        // 加载进度
        loadingBar = new LoadingBar(this);
        loadingBar.setBackgroundColor(0x0535fe90);
        loadingBar.updateProgress(0);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                ResourceManager.dp2px(this, 3));
        loadingBar.setLayoutParams(progressParams);

        llLayout.addView(titleLayout);
        llLayout.addView(divider);
        llLayout.addView(loadingBar);

        // web页面
        webView = new WebView(this);
        webView.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // llLayout has id 1, so the web view is placed below the title bar and loading bar.
        webViewParams.addRule(RelativeLayout.BELOW, llLayout.getId());
        webView.setLayoutParams(webViewParams);

        // 网络出错界面
        errorLayout = new LinearLayout(this);
        errorLayout.setVisibility(View.GONE);
        errorLayout.setOrientation(LinearLayout.VERTICAL);
        errorLayout.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams errorLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Matches llLayout's id, so the error screen starts below the header just like the web
        // view.
        errorLayoutParams.addRule(RelativeLayout.BELOW, 1);
        errorLayout.setLayoutParams(errorLayoutParams);

        ImageView error_imageView = new ImageView(this);
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int imageMargin = ResourceManager.dp2px(this, 8);
        imageLayoutParams.bottomMargin = imageMargin;
        imageLayoutParams.topMargin = imageMargin;
        imageLayoutParams.rightMargin = imageMargin;
        imageLayoutParams.leftMargin = imageMargin;
        error_imageView.setLayoutParams(imageLayoutParams);
        errorLayout.addView(error_imageView);

        TextView error_text = new TextView(this);
        error_text.setGravity(Gravity.CENTER_HORIZONTAL);
        error_text.setTextColor(Color.WHITE);
        error_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        error_text.setText("网络出错啦，请点击按钮重新加载");
        error_text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        errorLayout.addView(error_text);

        reloadButton = new Button(this);
        reloadButton.setGravity(Gravity.CENTER);
        reloadButton.setTextColor(Color.WHITE);
        reloadButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        reloadButton.setText("重新加载");
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ResourceManager.dp2px(
                this, 142), ResourceManager.dp2px(this, 46));
        buttonLayoutParams.topMargin = ResourceManager.dp2px(this, 10);
        reloadButton.setLayoutParams(buttonLayoutParams);

        // Reissues the load of the original request URL rather than the page currently shown, then
        // clears the reloading flag.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUrl(url);
                reloading = false;
            }
        });
        errorLayout.addView(reloadButton);

        root.addView(llLayout);
        root.addView(webView);
        root.addView(errorLayout);
        setContentView(root);
        // Runs only after the views exist, because it writes to titleView and closeButton.
        bindTitleBar();
    }

    private void bindTitleBar() {
        titleView.setText(this.title);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports result code 3 to the request, the same code the back key sends, and then
                // finishes.
                request.notifyResult(HetWebViewActivity.this, 3);
                finish();
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        // JavaScript is on for the auth page, and the web view is told not to save passwords.
        webView.getSettings().setSavePassword(false);
        // webViewClient was built during parseIntent through bindWebClient, so parsing must happen
        // before this call or the client set here is null.
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.requestFocus();
    }

    /**
     * Returns a new AuthPlugin filled from the bundle. As a side effect, it replaces webViewClient
     * with a client bound to that request.
     */
    private AuthData createRequest(Bundle savedBundle) {
        AuthPlugin request = new AuthPlugin(this);
        request.readFromBundle(savedBundle);
        bindWebClient(request);
        return request;
    }

    private void bindWebClient(AuthPlugin request) {
        // The client gets this activity as its AuthWebCallback, so page events reach the callback
        // methods below.
        webViewClient = new AuthWebViewClient(this, new AuthParams(request));
        ((AuthListener) webViewClient).setCallback(this);
    }

    /**
     * Hands a non-empty result URL to the AuthManager singleton and finishes the given activity. A
     * null or empty URL does nothing and leaves the activity open.
     */
    public static void sendResultAndFinish(Activity activity, String url) {
        AuthManager auth = AuthManager.getInstance(activity.getApplicationContext());
        if (!TextUtils.isEmpty(url)) {
            auth.handleResultUrl(url);
            activity.finish();
        }

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        // Returning false lets the web view load every URL itself.
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancels on any certificate error, so such a page never loads.
        handler.cancel();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // 按返回键时取消授权并结束页面
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Handled on key up and consumed by returning true, so super does not also process the
            // back key.
            request.notifyResult(this, 3);
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Feeds page-load progress into loadingBar and the loading flag.
     */
    private class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            loadingBar.updateProgress(newProgress);
            // Refreshes the header only when the state flips. For example, progress 10 sets
            // loading and shows the loading text, 50 only moves the bar, and 100 restores the
            // title and hides the bar.
            if (newProgress == 100) {
                loading = false;
                refreshTitleAndProgress();
            } else if (loading == false) {
                loading = true;
                refreshTitleAndProgress();
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
        }
    }

    /**
     * Shows the loading text with a visible bar while loading; otherwise it shows the resolved
     * title and hides the bar.
     */
    protected void refreshTitleAndProgress() {
        if (loading) {
            titleView.setText("加载中....");
            loadingBar.setVisibility(View.VISIBLE);
        } else {
            updateTitle();
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses customTitle first, then title. If both are null or empty, the header is set to an
     * empty string.
     */
    private void updateTitle() {
        String currentTitle = "";
        if (!TextUtils.isEmpty(customTitle)) {
            currentTitle = customTitle;
        } else if (!TextUtils.isEmpty(title)) {
            currentTitle = title;
        }
        titleView.setText(currentTitle);
    }

    /**
     * True only when the parsed URL's authority equals sinaweibo, ignoring case; a null or empty
     * URL gives false.
     */
    private boolean isSinaWeiboUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "sinaweibo".equalsIgnoreCase(uri.getAuthority());
    }

    @Override
    protected void onDestroy() {
        // Releases resources through ActivityCleaner before the platform's own teardown runs.
        ActivityCleaner.release(this);
        super.onDestroy();
    }
}
