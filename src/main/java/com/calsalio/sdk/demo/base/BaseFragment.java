/*
 * Base fragment that inflates the subclass layout, binds ButterKnife views and gets a presenter
 * from TUtil.getT(this, 0). It then attaches the activity and this view to that presenter and
 * calls initData last. Subclasses supply getLayoutId and initData, and onDestroyView unbinds the
 * views.
 */
package com.calsalio.sdk.demo.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.calsalio.basic.base.util.TUtil;
import com.calsalio.basic.utils.StringUtils;
import com.calsalio.ui.sdk.ToastUtils;

/**
 * Description : BaseFragment
 */
public abstract class BaseFragment<P extends BasePresenter> extends Fragment implements BaseView {

    protected Context context;
    /**
     * Fragment加载的贞
     */
    public View rootView;

    protected P presenter;

    // 在Fragment加载时给Fragment加载响应的界面

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final int layoutId = getLayoutId();
        context = getActivity();
        // An existing rootView is reused when the view is recreated, so inflation happens once per
        // fragment instance while binding, presenter setup and initData rerun each time.
        if (rootView == null) {
            rootView = inflater.inflate(layoutId, container, false);
        }
        ButterKnife.bind(this, rootView);
        rootView.setClickable(true);
        // A null presenter skips attach and setBaseView, so subclasses must cope with presenter
        // being null.
        presenter =TUtil.getT(this, 0);
        if (presenter != null) {
            presenter.attach(getActivity(), this);
            presenter.setBaseView(this);
        }
        initData(savedInstanceState);
        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    // 获取到Fragment的布局
    public abstract int getLayoutId();

    /**
     * 初始化数据
     */
    public abstract void initData(Bundle savedInstanceState);

    /**
     * 显示框
     *
     * @param msg
     */
    public void showToast(String msg) {
        // A message that StringUtils.isNull rejects is replaced by a fixed placeholder prompt, so
        // a toast is always shown.
        ToastUtils.showToast(context, StringUtils.isNull(msg) ? "提示语不能为空" : msg);
    }


    /**
     * 当Fragment隐藏或显示的时候调用的方法
     *
     * @param hidden true表示隐藏 false表示显示
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

}
