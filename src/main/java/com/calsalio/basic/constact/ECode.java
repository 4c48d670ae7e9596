package com.calsalio.basic.constact;

/**
 * Base of the error-code tables of the SDK's modules (e.g. BindErrorCodes).
 */
public class ECode {
}
