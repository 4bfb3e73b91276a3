/*
 * Holds one static flag that markChecked sets and nothing in this class clears.
 */
package com.quanolix.app.activities;

/**
 * Process-wide flags. markChecked records that the check for the old app found it installed.
 */
final class AppFlags {

    private static boolean checked;

    private AppFlags() {
    }

    static void markChecked() {
        checked = true;
    }

}
