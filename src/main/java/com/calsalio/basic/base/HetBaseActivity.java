package com.calsalio.basic.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the SDK's screens: a support FragmentActivity that can open another screen.
 */
public abstract class HetBaseActivity extends FragmentActivity {

    /**
     * Opens {@code target}, handing it {@code bundle} as its extras (none when null).
     */
    public void jumpToTarget(Class<?> target, Bundle bundle) {
        Intent intent = new Intent(this, target);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }
}
