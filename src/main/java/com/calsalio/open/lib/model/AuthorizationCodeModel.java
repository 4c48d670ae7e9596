package com.calsalio.open.lib.model;

/**
 * The cloud's authorization code for an account, with the random code that checkRandomCode
 * exchanges for the account's tokens.
 */
public class AuthorizationCodeModel {
    private String authorizationCode;
    private String randomCode;
}
