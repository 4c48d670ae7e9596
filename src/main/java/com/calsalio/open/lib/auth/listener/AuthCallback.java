package com.calsalio.open.lib.auth.listener;

import com.calsalio.open.lib.utils.HetException;

/**
 * The end of an authorisation flow: the session as JSON, a cancel, or a failure.
 */
public interface AuthCallback {

    void onSuccess(String json);

    void onCancel();

    void onError(HetException e);

    /**
     * The same as onError, under the name the authorisation page uses.
     */
    default void onFailure(HetException e) {
        onError(e);
    }
}
