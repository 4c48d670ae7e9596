/*
 * Declares conversions between byte buffers and strings; implementations choose the encodings.
 */
package com.calsalio.open.lib.control.listener;

public interface DataCodec {

    String bytesToText(byte[] buffer);

    byte[] textToBytes(String text);

    String bytesToHex(byte[] buffer);

    String bytesToAltText(byte[] buffer);

}
