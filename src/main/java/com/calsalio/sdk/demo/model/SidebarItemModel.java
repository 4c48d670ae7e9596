package com.calsalio.sdk.demo.model;

/**
 * One row of the home screen's side menu: an icon and a label.
 */
public class SidebarItemModel {
    private final int imageView;
    private final String text;

    public SidebarItemModel(int imageView, String text) {
        this.imageView = imageView;
        this.text = text;
    }

    public int getImageView() {
        return imageView;
    }

    public String getText() {
        return text;
    }
}
