package com.calsalio.ui.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calsalio.ui.sdk.wheelview.WheelView;

/**
 * A bottom dialog with up to three wheels, each with a label, a title, two toggles, and cancel and
 * confirm buttons. The constructor builds the views and then calls {@link #initWheels()}, where a
 * subclass fills the wheels.
 */
public abstract class BaseWheelViewDialog extends BaseBottomDialog implements View.OnClickListener {

    /**
     * How many wheels are shown.
     */
    public enum WheelViewType {
        TWO, THREE
    }

    protected WheelView firstWheel;
    protected WheelView secondWheel;
    protected WheelView thirdWheel;
    protected TextView firstLabel;
    protected TextView secondLabel;
    protected TextView thirdLabel;
    protected TextView titleText;
    protected View firstToggle;
    protected View secondToggle;

    public BaseWheelViewDialog(Context context) {
        this(context, true);
    }

    public BaseWheelViewDialog(Context context, boolean isCanceledOnTouchOutside) {
        super(context);
        View root = LayoutInflater.from(context).inflate(R.layout.common_dialog_wheel, null, false);
        firstWheel = (WheelView) root.findViewById(R.id.common_wheel_first);
        secondWheel = (WheelView) root.findViewById(R.id.common_wheel_second);
        thirdWheel = (WheelView) root.findViewById(R.id.common_wheel_third);
        firstLabel = (TextView) root.findViewById(R.id.common_wheel_first_label);
        secondLabel = (TextView) root.findViewById(R.id.common_wheel_second_label);
        thirdLabel = (TextView) root.findViewById(R.id.common_wheel_third_label);
        titleText = (TextView) root.findViewById(R.id.common_wheel_title);
        firstToggle = root.findViewById(R.id.common_wheel_first_toggle);
        secondToggle = root.findViewById(R.id.common_wheel_second_toggle);
        firstToggle.setOnClickListener(this);
        secondToggle.setOnClickListener(this);
        root.findViewById(R.id.common_wheel_cancel).setOnClickListener(this);
        root.findViewById(R.id.common_wheel_confirm).setOnClickListener(this);
        setContentLayout(root);
        setCanceledOnTouchOutside(isCanceledOnTouchOutside);
        initWheels();
    }

    /**
     * Shows two or three wheels; the third wheel and its label go with the type.
     */
    public void setWheelViewType(WheelViewType type) {
        int visibility = type == WheelViewType.THREE ? View.VISIBLE : View.GONE;
        thirdWheel.setVisibility(visibility);
        thirdLabel.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.common_wheel_cancel) {
            onCancel();
        } else if (id == R.id.common_wheel_confirm) {
            onConfirm();
        } else if (id == R.id.common_wheel_first_toggle) {
            onToggleFirst();
        } else if (id == R.id.common_wheel_second_toggle) {
            onToggleSecond();
        }
    }

    /**
     * Sets the wheels' adapters, labels and first items; called once from the constructor.
     */
    protected abstract void initWheels();

    protected abstract void onCancel();

    protected abstract void onConfirm();

    protected abstract void onToggleFirst();

    protected abstract void onToggleSecond();
}
