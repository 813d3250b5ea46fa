/*
 * Shows the page_game_detail layout as a bare activity with no further logic.
 */
package com.soldavio.shenmacenter;

import android.app.Activity;
import android.os.Bundle;

public class GuideActivity extends Activity {
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_game_detail);
	}

}
