package com.calsalio.sdk.demo.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for QMUI's bottom sheet (the QMUI Android library, not served by any registry): a sheet
 * at the bottom of the screen with a list of texts or a grid of icons with texts, built in code. A
 * tap on an item calls the builder's listener with the sheet and the item's view. Only the members
 * the demo calls.
 */
public class QMUIBottomSheet extends Dialog {

    public QMUIBottomSheet(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
    }

    private void setSheetContent(View content) {
        setContentView(content);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static TextView itemText(Context context, CharSequence text) {
        TextView view = new TextView(context);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(0xFF212121);
        view.setText(text);
        return view;
    }

    /**
     * A sheet with one text per line; the listener gets the line's position and its text as tag.
     */
    public static class BottomListSheetBuilder {
        private final Context context;
        private final List<String> items = new ArrayList<>();
        private OnSheetItemClickListener listener;

        public interface OnSheetItemClickListener {
            void onClick(QMUIBottomSheet dialog, View itemView, int position, String tag);
        }

        public BottomListSheetBuilder(Context context) {
            this.context = context;
        }

        public BottomListSheetBuilder addItem(String text) {
            items.add(text);
            return this;
        }

        public BottomListSheetBuilder setOnSheetItemClickListener(OnSheetItemClickListener listener) {
            this.listener = listener;
            return this;
        }

        public QMUIBottomSheet build() {
            final QMUIBottomSheet sheet = new QMUIBottomSheet(context);
            LinearLayout lines = new LinearLayout(context);
            lines.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < items.size(); i++) {
                final int position = i;
                final String text = items.get(i);
                TextView item = itemText(context, text);
                item.setTag(text);
                item.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onClick(sheet, v, position, text);
                    }
                });
                lines.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            sheet.setSheetContent(lines);
            return sheet;
        }
    }

    /**
     * A sheet with icons and texts side by side, in a first line (style 0) and a second line (any
     * other style); each item's view carries the tag it was added with.
     */
    public static class BottomGridSheetBuilder {
        private final Context context;
        private final List<View> firstLine = new ArrayList<>();
        private final List<View> secondLine = new ArrayList<>();
        private OnSheetItemClickListener listener;

        public interface OnSheetItemClickListener {
            void onClick(QMUIBottomSheet dialog, View itemView);
        }

        public BottomGridSheetBuilder(Context context) {
            this.context = context;
        }

        public BottomGridSheetBuilder addItem(int imageRes, CharSequence text, Object tag, int style) {
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(context);
            icon.setImageResource(imageRes);
            item.addView(icon);
            item.addView(itemText(context, text));
            item.setTag(tag);
            (style == 0 ? firstLine : secondLine).add(item);
            return this;
        }

        public BottomGridSheetBuilder setOnSheetItemClickListener(OnSheetItemClickListener listener) {
            this.listener = listener;
            return this;
        }

        public QMUIBottomSheet build() {
            final QMUIBottomSheet sheet = new QMUIBottomSheet(context);
            LinearLayout grid = new LinearLayout(context);
            grid.setOrientation(LinearLayout.VERTICAL);
            for (List<View> items : new List[]{firstLine, secondLine}) {
                LinearLayout line = new LinearLayout(context);
                for (View item : items) {
                    item.setOnClickListener(v -> {
                        if (listener != null) {
                            listener.onClick(sheet, v);
                        }
                    });
                    line.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                }
                if (!items.isEmpty()) {
                    grid.addView(line);
                }
            }
            sheet.setSheetContent(grid);
            return sheet;
        }
    }
}
