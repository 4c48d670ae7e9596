/*
 * Callback that receives failure text, a typed success value, progress messages and a final finish
 * notice.
 */
package com.calsalio.bind.logic.api.bind.modules.ap.config;

import com.calsalio.bind.logic.api.bind.modules.ap.msg.MessgeModel;

public interface ResultCallback<T> {

    public void onFailure(String s);

    public void onSuccess(T t);

    public void onMessage(MessgeModel message);

    public void onFinish();
}
