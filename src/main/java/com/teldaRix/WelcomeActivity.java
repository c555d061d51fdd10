/*
 * Splash screen that shows three welcome images half a second apart, then opens MainActivity and
 * finishes. A background thread counts the ticks and posts them to a Handler that changes the
 * image on the UI thread.
 */
package com.teldaRix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ImageView;

public class WelcomeActivity extends Activity{
	private ImageView welcome;
	private Handler handler;
	/**
	 * Loop flag shared by the tick thread and the UI thread; it is cleared after the fourth tick
	 * or when the screen is paused.
	 */
	private boolean isBack=true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setContentView(R.layout.welcome);
		
		welcome=(ImageView)this.findViewById(R.id.welcome);
		
		// Messages 1 to 3 set the matching image; any other value, which in practice is 4,
		// launches MainActivity.
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {

				super.handleMessage(msg);
				if(msg.what==1){
					welcome.setImageResource(R.drawable.welcome_1);
				}else if(msg.what==2){
					welcome.setImageResource(R.drawable.welcome_2);
				}else if(msg.what==3){
					welcome.setImageResource(R.drawable.welcome_3);
				}else{
					Intent i=new Intent();
					i.setClass(WelcomeActivity.this, MainActivity.class);
					startActivity(i);
					WelcomeActivity.this.finish();
				}
			
			
			
			}
		};
		
		Thread thread=new Thread(){
			public void run() {
				// Ticks come every 500 ms: i = 1, 2 and 3 change the image, and at i = 4 the loop
				// flag is cleared and 4 is sent, so MainActivity opens after about two seconds.
				int i=0;
				while (isBack) {
				
					i++;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					
						e.printStackTrace();
					}
					if(i>3){   
						isBack=false;
						
					}
					handler.sendEmptyMessage(i);
				}
				

			};
		};
		thread.start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key without calling super, so Activity's default handling of key
		// presses does not run.
		return false;
	}


	@Override
	protected void onPause() {
		// Stops the tick loop after its current sleep; one last message may still be sent.
		isBack=false;
		super.onPause();
	}
	@Override
	protected void onResume() {
		// On first start isBack is still true and nothing happens; after a pause the splash is
		// skipped and MainActivity opens at once.
		if(!isBack){
			Intent i = new Intent();
			i.setClass(this, MainActivity.class);
			startActivity(i);
			this.finish();
		}
		super.onResume();
	}

}
