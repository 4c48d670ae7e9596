/*
 * Swipeable RecyclerView adapter for a message list. Each row shows the message description and
 * icon and exposes a delete button behind a swipe menu. Delete clicks go to an
 * OnMessageDeleteListener set by the host, which also removes the item.
 */
package com.calsalio.sdk.demo.adapter;

import android.content.Context;
import android.net.Uri;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calsalio.open.lib.model.message.MessageBean;
import com.calsalio.recyclerview.recycler.HelpRecyclerViewDragAdapter;
import com.calsalio.recyclerview.recycler.HelperRecyclerViewHolder;
import com.calsalio.recyclerview.swipemenu.SwipeMenuLayout;
import com.calsalio.sdk.demo.R;

public class MessageAdapter extends HelpRecyclerViewDragAdapter {

    protected void bindMessage(HelperRecyclerViewHolder helper, final int position, MessageBean data) {
        // The root of het_message_item_message_device must be a SwipeMenuLayout, or this cast
        // fails.
        SwipeMenuLayout menuLayout = (SwipeMenuLayout) helper.itemView;
        menuLayout.setSwipeEnable(true);

        helper.setText(R.id.tv_title, data.getDescription())
                .setOnClickListener(R.id.btDelete, v -> {
                    // The listener is read at click time with no null check, so setDeleteListener
                    // must be called before any delete button can be clicked.
                    deleteListener.onDelete(data, position);
                });

        SimpleDraweeView controller = (SimpleDraweeView) helper.getView(R.id.sv_msg_item);
        // The icon string is parsed as is, with no empty check or default image.
        Uri imgUri = Uri.parse(data.getIcon());
        controller.setImageURI(imgUri);
    }

    @Override
    protected void HelperBindData(HelperRecyclerViewHolder helper, int viewtype, Object item) {
        // Items must be MessageBean, and the viewtype value is passed as the position handed to
        // onDelete.
        bindMessage(helper,viewtype, (MessageBean) item);
    }

    public MessageAdapter(Context context) {
        super(context, R.layout.het_message_item_message_device);
    }

    private OnMessageDeleteListener deleteListener;

    public void setDeleteListener(OnMessageDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public interface OnMessageDeleteListener {
        void onDelete(MessageBean bean, int position);
    }
}
