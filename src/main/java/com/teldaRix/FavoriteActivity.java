/*
 * Shows the favourites in StreamData.myFavoriteRecList. The edit button toggles the list between a
 * viewing mode (FAVORITE, 3) and an editing mode (EDITFAVORITE, 2), swapping the back and add
 * buttons to match. Add opens HistoryActivity in favourite-picking mode, where tapping channels
 * adds or removes favourites in that same shared list. When it returns, the list is rebuilt in
 * editing mode so the changes show.
 */
package com.teldaRix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.teldaRix.History.MyListAdapter;

public class FavoriteActivity extends Activity {

	public static final int RESULT_SETTINGS = 4;  
	private final int FAVORITE = 3;
	private final int EDITFAVORITE = 2;
	private ListView mListView;
	private MyListAdapter mAdapter;
	private Button back,add,edit;
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.favorite);
        
        initViews();
    }
    /**
     * Rebuilds in EDITFAVORITE mode whatever the request or result, because add, the only launch
     * from here, is visible only while editing.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
		mAdapter = new MyListAdapter(this, StreamData.myFavoriteRecList,EDITFAVORITE);
		mListView.setAdapter(mAdapter);    	
    }
	private void initViews() {
	
        mListView = (ListView)findViewById(R.id.devicelist);
        back = (Button)findViewById(R.id.back);
        add = (Button)findViewById(R.id.add);
        edit = (Button)findViewById(R.id.edit);
        
        setViews();
	}
	
	private void setViews() {
		
		mAdapter = new MyListAdapter(this, StreamData.myFavoriteRecList,FAVORITE);
		mListView.setAdapter(mAdapter);
        edit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The mode is keyed on the button label. In edit mode the button reads Okao, and
				// any label other than edit switches back to viewing.
				if(getString(R.string.edit).equals(edit.getText())){
					back.setVisibility(View.GONE);
					add.setVisibility(View.VISIBLE);
					edit.setText(R.string.Okao);
		    		mAdapter = new MyListAdapter(FavoriteActivity.this, StreamData.myFavoriteRecList,EDITFAVORITE);
		            mListView.setAdapter(mAdapter);
				}
				else{
					back.setVisibility(View.VISIBLE);
					add.setVisibility(View.GONE);
					edit.setText(R.string.edit);
		    		mAdapter = new MyListAdapter(FavoriteActivity.this, StreamData.myFavoriteRecList,FAVORITE);
		            mListView.setAdapter(mAdapter);			
				}
			}
        	
        });
        add.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
	            Intent intent = new Intent();
	            intent.setClass(FavoriteActivity.this, HistoryActivity.class);
	            // param 1 tells HistoryActivity to toggle favourites on child taps and to save
	            // them when it closes.
	            intent.putExtra("param", 1);
	            startActivityForResult(intent, 0);				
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
