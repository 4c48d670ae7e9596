package com.calsalio.basic.model;

/**
 * The cloud's strategy for an app channel; its text goes out as the cookie header.
 */
public class StrategyBean {

    private String channel;
    private String strategy;



    public String getStrategy() {
        return strategy;
    }
}
