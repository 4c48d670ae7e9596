/*
 * Provides a showToast helper that posts a short toast through the host activity's runOnUiThread,
 * so callers off the main thread can use it.
 */
package com.calsalio.sdk.demo.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

public class ToastFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void showToast(final String message) {
        // getActivity() must be non-null, which means the fragment must still be attached when
        // this is called.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
