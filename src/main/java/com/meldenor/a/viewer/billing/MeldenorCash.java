package com.meldenor.a.viewer.billing;

import android.os.Bundle;

import com.meldenor.a.viewer.MeldenorViewerActivity;
import com.meldenor.a.viewer.R;

/**
 * The Q-cash screen.
 */
public class MeldenorCash extends MeldenorViewerActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meldenor_cash_2);
	}
}
