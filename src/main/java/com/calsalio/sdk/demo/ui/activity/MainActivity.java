package com.calsalio.sdk.demo.ui.activity;

import com.calsalio.sdk.demo.ui.activity.sidebarlayout.SidebarMainActivity;

/**
 * The launcher: the demo's home screen, which the app returns to.
 */
public class MainActivity extends SidebarMainActivity {
}
