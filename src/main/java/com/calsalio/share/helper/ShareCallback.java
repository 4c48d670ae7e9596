package com.calsalio.share.helper;

/**
 * The Weibo token store under the name the share dialog and senders use: the same as
 * AccessTokenKeeper.
 */
public class ShareCallback extends AccessTokenKeeper {
}
