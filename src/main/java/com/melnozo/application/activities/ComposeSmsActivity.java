/*
 * Declares an Activity subclass that adds no members, keeping Activity's default behavior.
 */
package com.melnozo.application.activities;

import android.app.Activity;

public class ComposeSmsActivity extends Activity {
}
