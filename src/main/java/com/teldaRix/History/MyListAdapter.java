/*
 * Supplies one freshly inflated row per Record, titled with its show name. Favorite modes add the
 * selected channel to the title and hide the selection mark. Edit modes wire an edit button that
 * shows or hides a delete button. Delete removes the record from the shared StreamData lists,
 * refreshes the list, and writes both lists back to their XML files.
 */
package com.teldaRix.History;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldaRix.R;
import com.teldaRix.StreamData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Row adapter over a Record list in one of three modes: DEVICELIST shows history, FAVORITE shows
 * favorites only, EDITFAVORITE shows favorites with delete.
 */
public class MyListAdapter extends BaseAdapter {

	private List<Record> records;
	HashMap<Integer, View> views;

	private LayoutInflater inflater;

	private int mode;
	
	/**
	 * Values that the constructor's mode argument is compared with.
	 */
	private final int FAVORITE = 3;
	private final int DEVICELIST = 1;
	private final int EDITFAVORITE = 2;
	
	public MyListAdapter(Activity activity, List<Record> records, int mode) {
		inflater = LayoutInflater.from(activity);
		this.records = records;
		this.mode = mode;
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, final ViewGroup parent) {

		View view = inflater.inflate(R.layout.devicelist_item, null);
		final TextView itemtitle = (TextView) view.findViewById(R.id.itemtitle);
		final Record record = (Record) this.getItem(position);

		final ImageView itemselected = (ImageView) view.findViewById(R.id.itemselected);
		itemtitle.setText(record.getSn());
		if(mode == EDITFAVORITE || mode == FAVORITE){
			
			// Same label rule as the favorite group of the expandable adapter: the stored name at
			// index CurrentC, or else the 1-based number, so CurrentC "0" with no names gives "Cam
			// - Channel 1".
			int CurrentC = Integer.parseInt(record.getCurrentC());
			if(record.getChannels() != null && record.getChannels().size() > CurrentC)
				itemtitle.setText(record.getSn() + " - " 
						+ record.getChannels().get(CurrentC));
			else
				itemtitle.setText(record.getSn() + " - "
						+ "Channel " + (Integer.parseInt(record.getCurrentC()) + 1));
			itemselected.setVisibility(View.GONE);
		}

		// FAVORITE mode skips this block, so its rows get no edit or delete handlers.
		if (mode == EDITFAVORITE || mode == DEVICELIST) {
			final Button delete = (Button) view.findViewById(R.id.itemdelete);
			ImageButton edit = (ImageButton) view.findViewById(R.id.itemedit);
			edit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each tap flips the delete button's visibility and swaps the edit icon
					// between its _h and _n backgrounds.
					if (delete.getVisibility() == View.GONE) {
						v.setBackgroundResource(R.drawable.dh_cell_accessory_edit_h);
						delete.setVisibility(View.VISIBLE);
					} else {
						v.setBackgroundResource(R.drawable.dh_cell_accessory_edit_n);
						delete.setVisibility(View.GONE);
					}
				}
			});

			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In history mode the device is removed, and any favorite with the same
					// address and port is dropped through the iterator; favorites are matched by
					// those two fields rather than by object identity.
					if (mode == DEVICELIST) {
						try {
							StreamData.myHistoryRecList.remove(record);

							// also drop favorites pointing at the same device
							Iterator<Record> frecord = StreamData.myFavoriteRecList
									.iterator();

							while (frecord.hasNext()) {
								Record fav = frecord.next();
								String address = fav.getAd();
								String port = fav.getPt();
								if (address
										.equals(record.getAd())
										&& port.equals(record
												.getPt())) {
									frecord.remove();
									StreamData.myFavoriteRecList
											.remove(record);
								}
							}
						} catch (Exception e) {

						}
					} else
						StreamData.myFavoriteRecList.remove(record);
					
					// Refreshes the rows first, then saves both lists so the files match memory
					// after either kind of delete.
					notifyDataSetChanged();
					SaveRecord.saveRecordXml(StreamData.RecordXmlname, StreamData.myHistoryRecList);
					SaveRecord.saveRecordXml(StreamData.FavoriteXmlname, StreamData.myFavoriteRecList);
				}
			});
			// Makes the edit button visible for DEVICELIST and EDITFAVORITE rows only.
			edit.setVisibility(View.VISIBLE);
			itemselected.setVisibility(View.GONE);
		}
		
		return view;
	}
}
