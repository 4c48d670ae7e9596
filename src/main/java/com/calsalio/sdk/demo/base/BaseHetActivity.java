/*
 * Base activity that wraps every screen in a shared frame. It inflates activity_base, inserts the
 * subclass layout into its content frame, binds ButterKnife and gets and attaches a presenter. It
 * then styles the top bar and calls initViews, initData and initListeners in that order. It also
 * owns at most one loading dialog, which onDestroy dismisses before the activity is torn down.
 */
package com.calsalio.sdk.demo.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.calsalio.basic.base.HetBaseActivity;
import com.calsalio.basic.base.util.TUtil;
import com.calsalio.basic.utils.StringUtils;
import com.calsalio.ui.sdk.ToastUtils;
import com.calsalio.sdk.demo.R;
import com.calsalio.sdk.demo.widget.CommonLoadingDialog;
import com.calsalio.ui.sdk.CommonTopBar;

/**
 * Description : BaseHetActivity
 */
public abstract class BaseHetActivity<P extends BasePresenter> extends HetBaseActivity implements BaseView {
    protected View topBarView;
    public P presenter;
    /**
     * 上下文
     */
    protected Context context;
    /**
     * 内容布局
     */
    protected FrameLayout contentFrame;
    /**
     * 顶部导航栏
     */
    protected CommonTopBar topBar;

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // getLayoutId runs before super.onCreate, so a subclass must not rely on anything the
        // parent onCreate sets up when returning it.
        final int layoutId = getLayoutId();
        super.onCreate(savedInstanceState);
        context = this;
        View rootView = LayoutInflater.from(this).inflate(R.layout.activity_base, null);
        contentFrame = (FrameLayout) rootView.findViewById(R.id.base_content_view);
        // topBarView holds the subclass content layout, not the top bar; it is inflated without a
        // parent and then added to contentFrame.
        topBarView = LayoutInflater.from(this).inflate(layoutId, null);
        contentFrame.addView(topBarView);
        setContentView(rootView);
        // Binding must follow setContentView so ButterKnife can reach views in both the base frame
        // and the subclass layout.
        ButterKnife.bind(this);
        presenter = TUtil.getT(this, 0);
        if (presenter != null) {
            presenter.setBaseView(this);
            presenter.attach(this, this);
        }
        topBar = (CommonTopBar) rootView.findViewById(R.id.topbar);
        // Top bar defaults are applied before the subclass hooks run, so initViews can still
        // change the title, back button or color.
        initTopBar();
        initViews();
        initData(savedInstanceState);
        initListeners();
    }

    /**
     * 设置mTopBar
     */
    private void initTopBar() {
        topBar.setTitle(getString(R.string.app_name));
        topBar.hideBackButton();
        topBar.setBackgroundColor(ContextCompat.getColor(context, R.color.tab_text_color_press));
    }

    /**
     * 销毁ButterKnife
     */
    @Override
    protected void onDestroy() {
        dismissLoading();
        super.onDestroy();
        ButterKnife.unbind(this);
    }

    public CommonTopBar getTopBar() {
        return topBar;
    }

    /**
     * 加载布局文件
     */
    protected abstract int getLayoutId();

    /**
     * 初始化数据
     */
    protected abstract void initData(Bundle savedInstanceState);

    /**
     * 初始化视图
     */
    protected abstract void initViews();

    /**
     * 初始化监听器
     */
    protected abstract void initListeners();

    /**
     * 显示框
     *
     * @param msg
     */
    public void showToast(String msg) {
        ToastUtils.showToast(context, StringUtils.isNull(msg) ? "提示语不能为空" : msg);
    }


    private CommonLoadingDialog loadingDialog;
    public void showLoading(String txt) {
        // Only one dialog exists at a time: while one is open, further calls do nothing, and their
        // text is ignored.
        if (loadingDialog == null) {
            loadingDialog =new CommonLoadingDialog(this);
            loadingDialog.setText(txt);
            loadingDialog.show();
        }
    }

    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Clearing the field lets the next showLoading create and show a fresh dialog.
            loadingDialog = null;
        }
    }

}
