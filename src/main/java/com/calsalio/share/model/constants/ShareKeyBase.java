/*
 * Holds string constants shared by the share model: an action name and an identifier suffix.
 */
package com.calsalio.share.model.constants;

public class ShareKeyBase {
    public static final String doShareAction = "doShare";
    public static final String idSuffix = "_Id";
}
