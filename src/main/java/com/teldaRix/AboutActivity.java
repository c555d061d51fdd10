/*
 * Shows a portrait-locked about screen whose back button closes it. It can also build an
 * indeterminate spinner dialog for the loading id through the platform's managed-dialog callback.
 */
package com.teldaRix;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class AboutActivity extends Activity {
	private Button mBack ;

	private static final int DLG_BASE = 0 ;
	/**
	 * Dialog ids count up from DLG_BASE, so the loading dialog's id is 1.
	 */
	private static final int DLG_LOADING = DLG_BASE + 1 ;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.about);
        
		mBack = (Button)findViewById(R.id.about_back);
		mBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AboutActivity.this.finish();
			}			
		});
	}
	
	/**
	 * Returns a new spinner dialog for DLG_LOADING and null for any other id.
	 */
	public Dialog onCreateDialog(int id){
		final ProgressDialog dlg ;
		
		switch(id){
		case DLG_LOADING:
			dlg = new ProgressDialog(this);
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setMessage(getText(R.string.loading));
			dlg.setIndeterminate(true);
			
			return dlg ;
		}
		return null;		
	}

}
