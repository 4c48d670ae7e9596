/*
 * Holds the per-request loading settings read by the loading interceptor: the activity to show a
 * dialog in, whether to show it, its message, an extra tag and the path used as its map key. Each
 * constructor sets a different subset of fields; unset fields keep their defaults, which are
 * needProgressBar true and null for the rest. canShowDialog combines the flag with the activity,
 * and clone makes a shallow field copy.
 */
package com.calsalio.basic.data.http.okhttp.util;

import android.app.Activity;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.Serializable;

/**
 * network Item
 * path : URL path; tag : additional information; needProgressBar : show the
 * progress bar default: true
 * showMsg: message showed in the progressBar default: null
 */
public class OkHttpTag implements Serializable, Cloneable {
	/**
	 * additional information
	 */
	private Object tag;
	/**
	 * whether show the progress bar
	 */
	private boolean needProgressBar = true;
	/**
	 * URL path
	 */
	private String path;

	/**
	 * Constructors without an Activity leave this null, which makes canShowDialog false.
	 */
	private Activity activity = null;

	private String showMsg = null;

	public OkHttpTag(Activity activity, Object tag, boolean needProgressBar, String showMsg) {
		this.activity = activity;
		this.tag = tag;
		this.needProgressBar = needProgressBar;
		this.showMsg = showMsg;
	}

	public OkHttpTag(Activity activity, boolean needProgressBar, String showMsg) {
		this.activity = activity;
		this.needProgressBar = needProgressBar;
		this.showMsg = showMsg;
	}

	public OkHttpTag(Object tag, boolean needProgressBar) {
		this.tag = tag;
		this.needProgressBar = needProgressBar;
	}

	public OkHttpTag(Object tag, boolean needProgressBar, String showMsg) {
		this.tag = tag;
		this.needProgressBar = needProgressBar;
		this.showMsg = showMsg;
	}

	/**
	 * The only constructor that sets path; the activity stays null, so this tag never allows a
	 * dialog until setActivity is called.
	 */
	public OkHttpTag(String path) {
		this.path = path;
	}

	public OkHttpTag(boolean needProgressBar, String showMsg) {
		this.needProgressBar = needProgressBar;
		this.showMsg = showMsg;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public boolean isNeedProgressBar() {
		return needProgressBar;
	}

	public void setNeedProgressBar(boolean needProgressBar) {
		this.needProgressBar = needProgressBar;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public String getShowMsg() {
		return showMsg;
	}

	public void setShowMsg(String showMsg) {
		this.showMsg = showMsg;
	}

	/**
	 * judge whether could show dialog
	 */
	public boolean canShowDialog() {
		// new OkHttpTag(activity, true, "Loading") gives true; new OkHttpTag("login") gives false
		// because activity is null.
		return needProgressBar && activity != null;
	}

	@Override
	public String toString() {
		// path and activity are left out of this text.
		return "OkHttpTag{" +
				"tag=" + tag +
				", needProgressBar=" + needProgressBar +
				", showMsg='" + showMsg + '\'' +
				'}';
	}

	@Override
	public OkHttpTag clone() {
		OkHttpTag o = null;
		try {
			// Object.clone copies fields shallowly, so the clone shares the same activity and tag
			// objects. Because the class implements Cloneable, this call does not throw here.
			o = (OkHttpTag) super.clone();
		} catch (CloneNotSupportedException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return o;
	}
}
