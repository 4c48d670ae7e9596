package com.calsalio.sdk.demo.base;

/**
 * View基类
 */
public interface BaseView {
    
}
