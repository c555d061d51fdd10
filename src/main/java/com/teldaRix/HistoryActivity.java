/*
 * Shows connection history as an expandable list through MyExpandableAdapter, in one of two modes
 * chosen by the "param" extra. In normal mode a blank placeholder Record sits at index 0 of
 * myHistoryRecList, so group 0 stands for favourites and the real history starts at group 1.
 * Tapping a child there copies a connection into static StreamData fields and closes the screen.
 * With param 1 the placeholder is skipped, and each child tap toggles that channel in the
 * favourites, which are saved when OK or back is pressed. onPause takes the placeholder out and
 * saves history, and onResume puts it back.
 */
package com.teldaRix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.teldaRix.History.MyExpandableAdapter;
import com.teldaRix.History.Record;
import com.teldaRix.History.SaveRecord;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryActivity extends Activity {
	/**
	 * Request code that makes onActivityResult rebuild the adapter.
	 */
	public final static int RESULT_SETTINGS = 4;  
	private Button mBack,ok;
	public ExpandableListView mExpListview;
	public ExpandableListAdapter mAdapter;
	public SimpleAdapter mSchedule;
	/**
	 * Group of the most recent child tap. In normal mode it is also the index removed from
	 * history.
	 */
	public int clickedItem = 0;
	public boolean backfromhistory = false;
	/**
	 * Reset to true on each favourite-mode tap and cleared when a matching favourite is found.
	 */
	private boolean isAddFavorite = false;
	/**
	 * 1 means favourite-picking mode. Any other value, including the default 0 when the extra is
	 * absent, means normal mode.
	 */
	private int param;
	/**
	 * Blank placeholder put at the head of the history in normal mode, again on each resume, and
	 * removed in onPause by identity.
	 */
	private Record temp = new Record();
	public ArrayList<HashMap<String,String>> mylist;

	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.history);   
        param= getIntent().getIntExtra("param", 0);
        mBack = (Button)findViewById(R.id.back);
        mBack.setText(R.string.BackBtnText);
        mExpListview = (ExpandableListView) findViewById(R.id.historylist);
        Drawable indicator = getResources().getDrawable(R.drawable.expanicon);
        mExpListview.setGroupIndicator(indicator);

        mBack.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				StreamData.SHOWNAME = "";
				StreamData.ADDRESS = "";
				StreamData.PORT = "";
				StreamData.MaxChannel = "16";
				StreamData.CurrentChannel = 0;
				finish();
			}
        	
        });
        // The placeholder shifts history one group down. In favourite mode there is no shift, so
        // groups index myHistoryRecList directly.
        if(param != 1)
        	StreamData.myHistoryRecList.add(0, temp);
        mAdapter = new MyExpandableAdapter(this,param);
        mExpListview.setAdapter(mAdapter);
        
        mExpListview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Record myRec = new Record();
				clickedItem = groupPosition;
				// Group 0 children index the favourites. The channel comes from the favourite's
				// stored string through Integer.parseInt, which throws NumberFormatException on
				// non-numeric text.
				if(0 == groupPosition){
					StreamData.ADDRESS = StreamData.myFavoriteRecList.get(childPosition).getAd();
					StreamData.PORT = StreamData.myFavoriteRecList.get(childPosition).getPt();
					StreamData.USERID = StreamData.myFavoriteRecList.get(childPosition).getUn();
					StreamData.PASSWORD = StreamData.myFavoriteRecList.get(childPosition).getPw();
					StreamData.SHOWNAME = StreamData.myFavoriteRecList.get(childPosition).getSn();
					StreamData.MaxChannel  = StreamData.myFavoriteRecList.get(childPosition).getMC();
					StreamData.CurrentChannel  = Integer.parseInt(StreamData.myFavoriteRecList.get(childPosition).getCurrentC());
					StreamData.CurrentMaxChannels = StreamData.myFavoriteRecList.get(childPosition).getChannels();
					myRec = StreamData.myFavoriteRecList.get(childPosition);
				}else if(groupPosition < StreamData.myHistoryRecList.size())
				{
					// For history groups the child position is the channel. For example, group 3
					// child 2 selects channel 2 of the record at index 3, which then moves to
					// index 0, ahead of the placeholder. A group at or past the list size sets
					// nothing but still closes.
					StreamData.ADDRESS = StreamData.myHistoryRecList.get(groupPosition).getAd();
					StreamData.PORT = StreamData.myHistoryRecList.get(groupPosition).getPt();
					StreamData.USERID = StreamData.myHistoryRecList.get(groupPosition).getUn();
					StreamData.PASSWORD = StreamData.myHistoryRecList.get(groupPosition).getPw();
					StreamData.SHOWNAME = StreamData.myHistoryRecList.get(groupPosition).getSn();
					StreamData.MaxChannel  = StreamData.myHistoryRecList.get(groupPosition).getMC();
					StreamData.CurrentChannel  = childPosition;
					StreamData.CurrentMaxChannels = StreamData.myHistoryRecList.get(groupPosition).getChannels();
					myRec = StreamData.myHistoryRecList.get(groupPosition);
					// clickedItem is an int, so this removes by index. Followed by add(0), it
					// moves the picked record to the head of the history.
					StreamData.myHistoryRecList.remove(clickedItem);
					StreamData.myHistoryRecList.add(0, myRec);
				}

				backfromhistory = true;

				finish();
				return true;
			}
		});

        // Favourite mode replaces the child listener set above and shows OK in place of back.
        if(param == 1){
        	ok = (Button) findViewById(R.id.ok);
        	mBack.setVisibility(View.GONE);
        	ok.setVisibility(View.VISIBLE);
        	ok.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
		        	if(param == 1)
		        		SaveRecord.saveRecordXml(StreamData.FavoriteXmlname, StreamData.myFavoriteRecList);
					finish();
				}
        		
        	});
            mExpListview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// This local temp shadows the placeholder field. It copies the history record with
				// the tapped child as its channel, stored as a string.
				Record temp = new Record();
				Record oldrecord = StreamData.myHistoryRecList.get(groupPosition);
				temp.setAd(oldrecord.getAd());
				temp.setPt(oldrecord.getPt());
				temp.setSn(oldrecord.getSn());
				temp.SetUn(oldrecord.getUn());
				temp.setPw(oldrecord.getPw());
				temp.setMC(oldrecord.getMC());
				temp.setCurrentC(childPosition + "");
				temp.setChannels(oldrecord.getChannels());
				oldrecord = temp;
				backfromhistory = true;
				int end = StreamData.myFavoriteRecList.size();
				isAddFavorite = true;
				// Same name, channel, address and port removes the favourite, so a second tap
				// toggles it off. Same channel, address and port under another name shows the
				// exists toast and adds nothing. With no match, the copy is appended.
				for (int i = 0; i < end; i++) {
					temp = StreamData.myFavoriteRecList.get(i);

					if (oldrecord.getSn().equals(temp.getSn())
							&& oldrecord.getCurrentC().equals(temp.getCurrentC())
							&& oldrecord.getAd().equals(temp.getAd())
							&& oldrecord.getPt().equals(temp.getPt())) {
						StreamData.myFavoriteRecList.remove(i);
						isAddFavorite = false;
						break;
					} else if (oldrecord.getCurrentC().equals(temp.getCurrentC())
							&& oldrecord.getAd().equals(temp.getAd())
							&& oldrecord.getPt().equals(temp.getPt())) {
						Toast.makeText(HistoryActivity.this,R.string.existtips , Toast.LENGTH_SHORT).show();
						isAddFavorite = false;
						break;
					}
				}
				if (isAddFavorite)
					StreamData.myFavoriteRecList.add(oldrecord);
            	clickedItem = groupPosition;
            	// A fresh adapter shows the changed favourites. Re-expanding the tapped group
            	// keeps the user where they were.
            	mAdapter = new MyExpandableAdapter(HistoryActivity.this,param);
    	        mExpListview.setAdapter(mAdapter);
    	        mExpListview.expandGroup(groupPosition);
    	        return true;
			}
			});        	
        }
	}

    /**
     * Back clears the current selection, including the channel list, saves favourites when in
     * picking mode, and closes. Other keys get the default handling.
     */
    public boolean onKeyDown ( int keyCode, KeyEvent event ){
        boolean bRet = false;
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
            	StreamData.SHOWNAME = "";
				StreamData.ADDRESS = "";
				StreamData.PORT = "";
				StreamData.MaxChannel = "16";
				StreamData.CurrentChannel = 0;
				StreamData.CurrentMaxChannels = new ArrayList<>();
                bRet = true;
                if(param == 1)
                	SaveRecord.saveRecordXml(StreamData.FavoriteXmlname, StreamData.myFavoriteRecList);
                finish();
                break;
            
        }
        if( !bRet ){
            bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;
    }
    @Override
    protected void onResume () {
		// Back from a pause, the placeholder goes in front again so group 0 stays the favourites.
		if(param != 1 && StreamData.myHistoryRecList.indexOf(temp) < 0){
			StreamData.myHistoryRecList.add(0, temp);
		}
    	super.onResume();
    }
    @Override
    protected void onPause () {
		if(param != 1){
			StreamData.myHistoryRecList.remove(temp);
		}
    	// Runs after the placeholder is taken out, so the file holds only real records. It runs on
    	// every pause, including the finish after a pick.
    	SaveRecord.saveRecordXml(StreamData.RecordXmlname, StreamData.myHistoryRecList);
    	super.onPause();
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	if(RESULT_SETTINGS == requestCode)
    	{
    		mAdapter = new MyExpandableAdapter(this,param);
            mExpListview.setAdapter(mAdapter);
    	}
    }

}
