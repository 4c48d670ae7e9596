/*
 * No-op implementation of every BaseDeviceCallback hook: events are still posted to the main
 * thread but discarded, so subclasses need only override the hooks they use.
 */
package com.calsalio.open.lib.callback;

public class DefaultDeviceCallback extends BaseDeviceCallback {

	@Override
	protected void onRawDataDetail(int deviceId, byte[] data) {

	}

	@Override
	protected void onMessageDetail(int code, String message) {

	}

	@Override
	protected void onOffline() {
		
	}

	@Override
	protected void onReconnecting() {
		
	}

	@Override
	protected void onOnline() {
		
	}

	@Override
	protected void onInfoDetail(String text) {
		
	}

	@Override
	protected void onWarningDetail(String text) {
		
	}

	@Override
	protected void onStatusCode(int code) {
		
	}

}
