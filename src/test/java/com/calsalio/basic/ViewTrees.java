package com.calsalio.basic;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;

import java.util.function.Predicate;

/** Looks through the views a screen shows. */
public final class ViewTrees {

    private ViewTrees() {
    }

    /** The first view under view (itself included) that matches. */
    public static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first X5 WebView under view, or null. */
    public static WebView find(View view) {
        return (WebView) find(view, v -> v instanceof WebView);
    }

    public static View withText(View view, String text) {
        return find(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    public static boolean hasText(View view, String text) {
        return withText(view, text) != null;
    }
}
