package com.meldenor.a.qp1051;

/**
 * Opened from the home news line with sender, title, date and body extras. All behaviour comes
 * from MeldenorSingleAppActivity.
 */
public class SingleNewsActivity extends MeldenorSingleAppActivity {
}
