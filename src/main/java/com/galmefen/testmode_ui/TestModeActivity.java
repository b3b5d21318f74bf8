/*
 * Activity that titles itself "Test Mode" and shows the layout referenced by
 * TestModeLayoutIds.testmode_activity_layout.
 */
package com.galmefen.testmode_ui;

import android.os.Bundle;

import app.core.testmode.TestModeLayoutIds;

import d.b.k.l_2;

public class TestModeActivity extends l_2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Test Mode");
        setContentView(TestModeLayoutIds.testmode_activity_layout);
    }
}
