/*
 * Shows the signed-in user's messages in a pull-to-refresh list. Each load, from the first call in
 * initData or from a pull or a retry tap, asks ItemApi's enableItem for one page and replaces the
 * whole list with the page's "list" array. A delete from the adapter calls ItemApi's loadItem with
 * the message id and drops the message locally only once that succeeds. The list and the status
 * frame share one rule through show(): an empty list shows the error frame with a "no messages"
 * text instead of the list.
 */
package com.calsalio.sdk.demo.ui.activity.message;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;

import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.open.lib.api2.ItemApi;
import com.calsalio.open.lib.callback.ResultListener;
import com.calsalio.open.lib.model.message.MessageBean;
import com.calsalio.recyclerview.XRecyclerView;
import com.calsalio.recyclerview.swipemenu.SwipeMenuRecyclerView;
import com.calsalio.sdk.demo.R;
import com.calsalio.sdk.demo.adapter.MessageAdapter;
import com.calsalio.sdk.demo.base.BaseHetActivity;
import com.calsalio.sdk.demo.base.BasePresenter;
import com.calsalio.sdk.demo.widget.MultipleStatusView;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's messages, newest first (their first page): pull to refresh, and a message swiped open
 * to its delete button.
 */
public class MessageListActivity extends BaseHetActivity<BasePresenter> implements XRecyclerView.LoadingListener {
    private SwipeMenuRecyclerView list;
    private MultipleStatusView status;
    private MessageAdapter adapter;
    /**
     * Replaced as a whole by each refresh and changed in place by a delete; show() passes it to
     * the adapter again after either.
     */
    private List<MessageBean> messages = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_message_list;
    }

    @Override
    protected void initViews() {
        getTopBar().setTitle(getString(R.string.menu_messages));
        getTopBar().setLeftClick(v -> finish());
        status = (MultipleStatusView) findViewById(R.id.message_status);
        list = (SwipeMenuRecyclerView) findViewById(R.id.message_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Only one page is ever loaded, so the load-more footer is switched off and onLoadMore has
        // nothing to do.
        list.setLoadingMoreEnabled(false);
        list.setSwipeDirection(SwipeMenuRecyclerView.DIRECTION_LEFT);
        list.setArrowImageView(R.mipmap.iconfont_downgrey);
        adapter = new MessageAdapter(this);
        list.setAdapter(adapter);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        onRefresh();
    }

    @Override
    protected void initListeners() {
        list.setLoadingListener(this);
        // The retry button of the error frame reruns the same load as a pull, whether the frame
        // shows a failure or an empty list.
        status.setOnRetryClickErrListener(v -> onRefresh());
        adapter.setDeleteListener((bean, position) -> ItemApi.getInstance().loadItem(new ResultListener() {
            @Override
            public void onSuccess(int code, String msg) {
                // The bean is removed by equals, so the position the adapter passes is not used.
                messages.remove(bean);
                show();
            }

            @Override
            public void onFailure(int code, String msg) {
                showToast(msg);
            }
        }, String.valueOf(bean.getMessageId())));
    }

    /** Pulled to refresh: loads the first page again. */
    @Override
    public void onRefresh() {
        ItemApi.getInstance().enableItem(new ResultListener() {
            @Override
            public void onSuccess(int code, String json) {
                // Stops the pull header on both paths; without it the spinner would stay after the
                // answer arrived.
                list.refreshComplete();
                JsonObject page = GsonUtil.getInstance().getGson().fromJson(json, JsonObject.class);
                // The parsed list replaces the old one, so messages deleted locally meanwhile and
                // not yet reloaded are simply overwritten.
                messages = GsonUtil.getInstance().getGson().fromJson(page.get("list"), new TypeToken<List<MessageBean>>() {
                }.getType());
                show();
            }

            @Override
            public void onFailure(int code, String msg) {
                list.refreshComplete();
                status.setErrorText(msg);
                status.showError();
            }
        }, null, "1", "20");
    }

    @Override
    public void onLoadMore() {
    }

    private void show() {
        adapter.setListAll(messages);
        // An empty list reuses the error frame, which also gives the user the retry button.
        if (messages.isEmpty()) {
            status.setErrorText(getString(R.string.demo_no_messages));
            status.showError();
        } else {
            status.showContent();
        }
    }
}
