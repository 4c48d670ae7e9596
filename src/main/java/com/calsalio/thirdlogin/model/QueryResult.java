package com.calsalio.thirdlogin.model;

/**
 * The platform's answer to a third-account query: first is 0 when the account already has a
 * platform user (a login), any other value when it is new (a bind).
 */
public class QueryResult {
    private int first;

    public int getFirst() {
        return first;
    }
}
