package com.calsalio.bind.logic.bean;

/**
 * One configuration parameter of the cloud, as name and value.
 */
public class ParamValueBean {
    private String name;
    private String value;

    public String getValue() {
        return value;
    }
}
