/*
 * Portrait home menu. On creation it makes the StreamData XML file names absolute under the app's
 * files directory, then loads history, favourites, playbacks and the PTZ step on a background
 * thread. Each menu button starts its screen for a result. The back key asks before exiting;
 * confirming saves history and then kills the process.
 */
package com.teldaRix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.teldaRix.History.ReadRecord;
import com.teldaRix.History.SaveRecord;

import java.io.File;

public class MainActivity extends Activity {

	/**
	 * Request code for live preview. The other buttons pass 0.
	 */
	private int LIVEPREVIEW = 1;
	private Button livepreview,devicelist,about,favorite,savedphotos,localconfig;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.main);
		
		File file = this.getFilesDir();
		// Prepends the app files directory to each name in place, once per process: a recreated
		// screen finds the names prefixed already.
		String memoryPath = file + File.separator;
		// Only RecordXmlname is tested, so this relies on all five names being prefixed together.
		if (!StreamData.RecordXmlname.startsWith(memoryPath)) {
			StreamData.RecordXmlname = memoryPath + StreamData.RecordXmlname;
			StreamData.PlaybacksXmlname = memoryPath + StreamData.PlaybacksXmlname;
			StreamData.FavoriteXmlname = memoryPath + StreamData.FavoriteXmlname;
			StreamData.LocalConfigXmlname = memoryPath + StreamData.LocalConfigXmlname;
			StreamData.ConfigXmlname = memoryPath + StreamData.ConfigXmlname;
		}
		initViews();
		
		// Nothing waits for this thread, so the StreamData lists are replaced whenever it
		// finishes, possibly after a menu screen has opened.
		Thread t = new Thread(){
			public void run(){
				initMyRecList();					
			}
		};
		t.start();
	}
	
    public boolean onKeyDown ( int keyCode, KeyEvent event ){
        boolean bRet = false;
        switch(keyCode){
        case KeyEvent.KEYCODE_BACK:
        	bRet = true;
        	ExitDialog();
			break;
		}

        if( !bRet ){
            bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;
    }
    
	private void initViews() {
		
		livepreview = (Button)findViewById(R.id.livepreview);
		devicelist = (Button)findViewById(R.id.devicelist);
		favorite = (Button)findViewById(R.id.favorite);
		savedphotos = (Button)findViewById(R.id.savedphotos);
		localconfig = (Button)findViewById(R.id.localconfig);
		about = (Button)findViewById(R.id.about);
		
		setViews();
	}

	
	private void setViews() {
		
		livepreview.setOnClickListener(new MainClickListener(LivePreviewActivity.class, LIVEPREVIEW));
		devicelist.setOnClickListener(new MainClickListener(DeviceListActivity.class, 0));
		about.setOnClickListener(new MainClickListener(AboutActivity.class, 0));
		favorite.setOnClickListener(new MainClickListener(FavoriteActivity.class, 0));
    	localconfig.setOnClickListener(new MainClickListener(LocalConfigActivity.class, 0));
    	savedphotos.setOnClickListener(new MainClickListener(SavedPhotosActivity.class, 0));
	}
	
	private void initMyRecList(){

		// History is loaded by a call whose result is not used here. The other three values are
		// assigned from return values.
		ReadRecord.readHistoryRecord();
		StreamData.myFavoriteRecList = ReadRecord.readRecord(StreamData.FavoriteXmlname);	
		StreamData.myPlaybacksRecList = ReadRecord.readRecord(StreamData.PlaybacksXmlname);
		StreamData.ptzStep = ReadRecord.readLocalConfig(StreamData.LocalConfigXmlname);
	}
	
	protected void ExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		          builder.setMessage(getResources().getString(R.string.ExitMessage));  
		          builder.setTitle(getResources().getString(R.string.Message));  
		          builder.setPositiveButton(getResources().getString(R.string.Okao), new DialogInterface.OnClickListener() {  
			              public void onClick(DialogInterface dialog, int which) {
			            	  // History is saved first because killProcess ends the process at
			            	  // once, before any later lifecycle callbacks can run.
			            	  SaveRecord.saveRecordXml(StreamData.RecordXmlname, StreamData.myHistoryRecList);
			            	  android.os.Process.killProcess(android.os.Process.myPid());
			              }  
		          });  
		          builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {  
			              public void onClick(DialogInterface dialog, int which) {  
			            	  // Cancel only dismisses the dialog and leaves the app running.
			            	  return;
			              }  
		          });  
		          builder.create().show();
	}

    /**
     * One listener type serves all six buttons. Each instance holds its target screen and request
     * code.
     */
    class MainClickListener implements View.OnClickListener {

        Class<?> cls;
        int requestCode;

        MainClickListener(Class<?> cls, int requestCode) {
            this.cls = cls;
            this.requestCode = requestCode;
        }
        
        public void onClick(View v) {
            Intent i = new Intent();
            i.setClass(MainActivity.this, cls);
            startActivityForResult(i, requestCode);
        }
    }
}
