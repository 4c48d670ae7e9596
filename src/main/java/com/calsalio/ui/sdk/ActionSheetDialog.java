/*
 * Shows a bottom sheet of up to eight text rows and an optional cancel button. Every row and the
 * cancel button carry an Integer tag and share one click handler. The handler reports the tag to
 * the listener as a row position or as a cancel, then closes the dialog.
 */
package com.calsalio.ui.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 类描述: 类似IOS的ActionSheet与Menu Item列表
 */
public class ActionSheetDialog extends BaseBottomDialog implements View.OnClickListener {
    private final int maxItems = 8;
    /**
     * Tag value for the cancel button. Rows are tagged 0 to 7 at most, so onClick can tell this
     * value apart from any row.
     */
    private final int cancelCode = 999;
    private LayoutInflater inflater;
    private LinearLayout itemContainer;

    private View rootView;

    private OnSheetItemClickListener listener;

    public ActionSheetDialog(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.common_dialog_sheet, null, false);
        setContentLayout(rootView);

        itemContainer = (LinearLayout) rootView.findViewById(R.id.common_dialog_sheet_content);
    }

    @Override
    public void onClick(View v) {
        // Each view that gets this listener is given an Integer tag first, so the unboxing cast
        // finds a value.
        int id = (Integer) v.getTag();
        if (listener != null) {
            if (cancelCode == id) {
                listener.onCancel();
            } else {
                listener.onItemClick(id);
            }
        }
        // Runs whether or not a listener is set, so any click closes the sheet.
        dismiss();
    }

    /**
     * 设置/取消 条目被点击
     *
     * @param listener
     */
    public void setListener(OnSheetItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(String... items) {
        populateItems(items);
    }

    public void setCancelText(String text) {
        updateCancelButton(text);
    }

    private void populateItems(String... items) {
        // The old rows are removed before the check. A rejected list (null, empty or more than
        // eight items) therefore leaves the sheet with no rows rather than the previous ones.
        itemContainer.removeAllViews();
        if (items == null || items.length == 0 || items.length > maxItems) return;
        for (int i = 0; i < items.length; ++i) {
            View item = inflater.inflate(R.layout.common_dialog_sheet_item, null, false);
            // The tag is the row's index in the array, and onItemClick receives it; for example,
            // the third string reports 2.
            item.setTag(i);
            item.setOnClickListener(this);
            ((TextView) item.findViewById(R.id.common_dialog_sheet_text)).setText(items[i]);
            itemContainer.addView(item, i);
        }
    }

    private void updateCancelButton(String text) {
        TextView cancel = (TextView) rootView.findViewById(R.id.common_dialog_sheet_cancel);
        View cancelLine = rootView.findViewById(R.id.common_dialog_sheet_cancel_line);
        // Null or empty text hides both the button and its divider line, and the button keeps any
        // tag and listener set earlier.
        if (TextUtils.isEmpty(text)) {
            cancel.setVisibility(View.GONE);
            cancelLine.setVisibility(View.GONE);
        } else {
            cancel.setVisibility(View.VISIBLE);
            cancelLine.setVisibility(View.VISIBLE);
            cancel.setText(text);
            cancel.setTag(cancelCode);
            cancel.setOnClickListener(this);
        }
    }

    /**
     * Receives clicks on the sheet items and on the cancel button.
     */
    public interface OnSheetItemClickListener {

        /**
         * On item click.
         *
         * @param position the position
         */
        void onItemClick(int position);

        /**
         * On cancel.
         */
        void onCancel();
    }
}
