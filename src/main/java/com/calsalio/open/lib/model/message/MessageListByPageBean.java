package com.calsalio.open.lib.model.message;

import com.calsalio.open.lib.model.PagerModel;

import java.util.List;

/**
 * One page of the user's messages.
 */
public class MessageListByPageBean {
    private List<MessageBean> list;
    private PagerModel pager;
}
