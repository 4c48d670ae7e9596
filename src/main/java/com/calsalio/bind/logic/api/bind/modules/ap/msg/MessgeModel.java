package com.calsalio.bind.logic.api.bind.modules.ap.msg;

/**
 * A progress message of an AP configuration run (the run sends none with content yet).
 */
public class MessgeModel {
}
