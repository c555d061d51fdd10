/*
 * Lists the saved history records held in the shared StreamData list. An edit/done button switches
 * the list between adapter mode NORMAL and mode DEVICELIST, and shows or hides the add and back
 * buttons to match. Tapping a row copies that record's connection fields into static StreamData
 * fields and opens SettingsActivity. Add opens the same screen for a new record. Every return from
 * settings rebuilds the adapter over the shared list.
 */
package com.teldaRix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.teldaRix.History.MyListAdapter;

public class DeviceListActivity extends Activity 
	implements AdapterView.OnItemClickListener{
	
	/**
	 * Request code for editing a tapped row. onActivityResult uses it to tell that case from the
	 * add request, which uses NORMAL (0).
	 */
	private final int RESULT_SETTINGS = 4 ;  
	/**
	 * Adapter mode used while the button reads done. NORMAL serves both as the plain adapter mode
	 * and as the add request code.
	 */
	private final int DEVICELIST = 1;
	private final int NORMAL = 0;
	private ListView mListView ;
	private MyListAdapter mAdapter;
	private Button edit,add,back;

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The row position indexes myHistoryRecList directly, so this relies on the adapter
		// listing that same list in the same order.
		StreamData.ADDRESS = StreamData.myHistoryRecList.get(position).getAd();
		StreamData.PORT = StreamData.myHistoryRecList.get(position).getPt();
		StreamData.USERID = StreamData.myHistoryRecList.get(position).getUn();
		StreamData.PASSWORD = StreamData.myHistoryRecList.get(position).getPw();
		StreamData.SHOWNAME = StreamData.myHistoryRecList.get(position).getSn();
		StreamData.MaxChannel  = StreamData.myHistoryRecList.get(position).getMC();
        
        Intent settings = new Intent(this, SettingsActivity.class);
        // The position also travels as the "Param" extra, so settings can tell which record it is
        // editing.
        settings.putExtra("Param", position);
        startActivityForResult(settings,RESULT_SETTINGS);		
	}

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.devicelist);
        
        initViews();
    }
    
    /**
     * Builds a new adapter so changes made to the shared list appear. resultCode is not checked,
     * so a cancelled settings screen also rebuilds. Request 4 comes back in mode 0; any other
     * request, such as add (0), comes back in mode 1.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	if(RESULT_SETTINGS == requestCode)
    	{
    		mAdapter = new MyListAdapter(this,StreamData.myHistoryRecList,NORMAL);
            mListView.setAdapter(mAdapter);
    	}
    	else
    	{
    		mAdapter = new MyListAdapter(this,StreamData.myHistoryRecList,DEVICELIST);
            mListView.setAdapter(mAdapter);    		
    	}
    }

    private void initViews() {
        mListView = (ListView)findViewById(R.id.devicelist);
        back = (Button)findViewById(R.id.back);
        edit = (Button)findViewById(R.id.edit);
        add = (Button)findViewById(R.id.add);
		setViews();		
	}
    private void setViews() {	

        mAdapter = new MyListAdapter(this,StreamData.myHistoryRecList,NORMAL);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        edit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// The mode is read from the button's current label. The edit label enters edit
				// mode, and any other label returns to plain mode.
				if(getString(R.string.edit).equals(edit.getText())){
					edit.setText(R.string.done);
					edit.setBackgroundResource(R.drawable.dh_button_h);
					add.setVisibility(View.VISIBLE);
					back.setVisibility(View.GONE);
		    		mAdapter = new MyListAdapter(DeviceListActivity.this,StreamData.myHistoryRecList,DEVICELIST);
		            mListView.setAdapter(mAdapter);
				}
				else{
					edit.setText(R.string.edit);
					edit.setBackgroundResource(R.drawable.sel_button);
					back.setVisibility(View.VISIBLE);
					add.setVisibility(View.GONE);
		    		mAdapter = new MyListAdapter(DeviceListActivity.this,StreamData.myHistoryRecList,NORMAL);
		            mListView.setAdapter(mAdapter);			
					
				}
			}    	
        });
        add.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
	            // Request code NORMAL makes onActivityResult return in DEVICELIST mode, which is
	            // the only mode where add is visible.
	            Intent i = new Intent();
	            i.setClass(DeviceListActivity.this, SettingsActivity.class);
	            startActivityForResult(i, NORMAL);				
			}
        	
        });
        back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
        	
        });		
	}
}
