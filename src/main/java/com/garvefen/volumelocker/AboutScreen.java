/*
 * Shows the about layout and closes the screen when its close button is pressed, handing back a
 * cancelled result.
 */
package com.garvefen.volumelocker;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class AboutScreen extends Activity {
	 @Override
	
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.about_screen);
		
		 // Handle when the "Close" button is clicked
		 Button closeButton = (Button) findViewById(R.id.aboutScreenClose);
		 closeButton.setOnClickListener(new View.OnClickListener() {	
			 public void onClick(View v) {
				 // Setting RESULT_CANCELED before finish means a caller that started this screen
				 // for a result gets a cancelled code.
				 setResult(RESULT_CANCELED);
				 finish();
				 return;
			 }
		 });
	 }
}
