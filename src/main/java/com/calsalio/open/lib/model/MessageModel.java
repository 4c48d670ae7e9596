/*
 * Plain mutable record of one message with nine fields: integer id, sender, type, creation time
 * and status, plus string title, description, businessParam and icon. Setters store values as
 * given without checks.
 */
package com.calsalio.open.lib.model;

/**
 * Description:消息类
 */
public class MessageModel {
    private int messageId;     //消息ID
    private String title;    //消息标题
    private String description;   //消息内容
    private String businessParam;   //跳转预留字段
    private int sender;    //消息发送者
    private String icon;   //图标
    private int messageType;   //消息类型
    /**
     * This is an int, so any time value stored here must fit in 32 bits.
     */
    private int createTime;   //时间
    private int status;   //消息状态


    public int getMessageId() {
        return messageId;
    }

    /**
     * The default before any set is 0, so a model read back with id 0 may never have been
     * assigned.
     */
    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBusinessParam() {
        return businessParam;
    }

    public void setBusinessParam(String businessParam) {
        this.businessParam = businessParam;
    }

    public int getSender() {
        return sender;
    }

    public void setSender(int sender) {
        this.sender = sender;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getCreateTime() {
        return createTime;
    }

    public void setCreateTime(int createTime) {
        this.createTime = createTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Prints all nine fields; string fields are wrapped in single quotes, so a null one prints as
     * 'null'.
     */
    @Override
    public String toString() {
        return "MessageModel{" +
                "messageId=" + messageId +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", businessParam='" + businessParam + '\'' +
                ", sender=" + sender +
                ", icon='" + icon + '\'' +
                ", messageType=" + messageType +
                ", createTime=" + createTime +
                ", status=" + status +
                '}';
    }
}
