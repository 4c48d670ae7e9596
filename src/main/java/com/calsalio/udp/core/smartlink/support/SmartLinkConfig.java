package com.calsalio.udp.core.smartlink.support;

/**
 * The configuration a smart-link scan runs with (no settings are read from it yet).
 */
public class SmartLinkConfig {
}
