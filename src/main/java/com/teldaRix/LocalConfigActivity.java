/*
 * Lets the user set StreamData.ptzStep with a seek bar, with the value shown in a text view. The
 * bar is zero-based, so its progress is always the step minus one. The step is stored when the
 * user lets go of the bar and is written to the local config XML when leaving by the back button
 * or the back key.
 */
package com.teldaRix;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teldaRix.History.SaveRecord;

public class LocalConfigActivity extends Activity {	
		
	private Button back;
	private TextView context;
	private SeekBar ptzSeekBar; 
	/**
	 * Offset between step and progress: step 1 maps to progress 0.
	 */
	private final int DIFFER = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.localconfig);
		
		initViews();
	}
	
	private void initViews() {
				
		back = (Button)findViewById(R.id.back);
		context = (TextView)findViewById(R.id.context);
		ptzSeekBar = (SeekBar)findViewById(R.id.ptzSeekBar);
		
		setViewsByAttribute();
		// Events are wired after the initial setProgress, so that call does not reach the change
		// listener.
		setViewsByEvent();
	}
	
	private void setViewsByAttribute() {		
		context.setText(String.valueOf(StreamData.ptzStep));
		ptzSeekBar.setProgress(StreamData.ptzStep - DIFFER);	
	}
	
	private void setViewsByEvent() {

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				SaveRecord.saveLocalConfig(StreamData.ptzStep, StreamData.LocalConfigXmlname);
				LocalConfigActivity.this.finish();
			}			
		});
		
		ptzSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only the label follows the drag. StreamData changes on release.
				context.setText(String.valueOf(progress + 1));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {	}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				context.setText(String.valueOf(progress + 1));
				// For example, releasing at progress 4 stores step 5.
				StreamData.ptzStep = progress + 1;
			}
        	
        });
	}
	
    /**
     * The back key saves and closes just like the back button. Other keys get the default
     * handling.
     */
    public boolean onKeyDown ( int keyCode, KeyEvent event ){
        boolean bRet = false;
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                bRet = true;
				SaveRecord.saveLocalConfig(StreamData.ptzStep, StreamData.LocalConfigXmlname);
				finish();
                break;
            
        }
        if( !bRet ){
            bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;
    }
}
