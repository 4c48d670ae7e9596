package com.calsalio.open.lib.model.message;

import com.calsalio.open.lib.model.MessageModel;

/**
 * A message of the user's message list.
 */
public class MessageBean extends MessageModel {
}
