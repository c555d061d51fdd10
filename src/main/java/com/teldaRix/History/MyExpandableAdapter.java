/*
 * Builds arrays of group titles, child labels and child counts once, in the constructor, from the
 * shared history and favorite lists in StreamData, and then serves those arrays to an expandable
 * list. When param is 1, every history record from index 0 becomes a group whose children are its
 * channels. A parallel favorite table marks the channels that are favorites so their rows show an
 * icon. With any other param, group 0 is a "Favorite" group listing each favorite as "name -
 * channel", and history records fill the groups from index 1. Changes made to the lists after
 * construction are not seen.
 */
package com.teldaRix.History;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldaRix.R;
import com.teldaRix.StreamData;

public class MyExpandableAdapter extends BaseExpandableListAdapter {

	/**
	 * Mode switch: 1 selects history with favorite marks, and any other value puts the Favorite
	 * group first.
	 */
	private int param = 0;
	private Activity activity;
	private String[] groups;
	private String[][] children;
	/**
	 * Allocated only when param is 1 and indexed [group][channel]; a non-null entry means that
	 * channel of that device is a favorite.
	 */
	private String[][] favorite;
	private int[] childrenCount;
	private String favoriteSn = "Favorite";

	public MyExpandableAdapter(Activity activity, int param) {
		this.activity = activity;
		this.param = param;
		int i = 0;
		groups = new String[StreamData.myHistoryRecList.size()];
		childrenCount = new int[StreamData.myHistoryRecList.size()];
		// Each group holds at most 64 children, or as many as there are favorites, so a MaxChannel
		// above 64 overflows this row.
		children = new String[StreamData.myHistoryRecList.size()][Math.max(64, StreamData.myFavoriteRecList.size())];
		if (param != 1) {
			int end = StreamData.myFavoriteRecList.size();
			// Group 0 takes the Favorite title, so the history loop starts at 1 and history record
			// 0 gets no group, while the group count still equals the history size.
			groups[0] = favoriteSn;
			childrenCount[0] = end;
			for (int j = 0; j < end; j++) {
				Record rec = StreamData.myFavoriteRecList.get(j);
				// Default label uses the 1-based channel number, so CurrentC "2" on a record shown
				// as "Cam" gives "Cam - Channel 3"; the stored channel name replaces it below when
				// one exists.
				children[i][j] = rec.getSn() + " - "
						+ "Channel " + (Integer.parseInt(rec.getCurrentC()) + 1);
				if (StreamData.myFavoriteRecList.get(j).getChannels() != null && StreamData.myFavoriteRecList.get(j).getChannels().size() > 0) {
					int CurrentC = Integer.parseInt(rec.getCurrentC());
					// Guards the index: with CurrentC 2 and only two stored names, the numbered
					// label stays.
					if(rec.getChannels().size() > CurrentC)
						children[i][j] = rec.getSn() + " - " 
								+ rec.getChannels().get(CurrentC);
						
				}
			}
			i = 1;
		} else {
			favorite = new String[StreamData.myHistoryRecList.size()][64];
		}
		for (; i < StreamData.myHistoryRecList.size(); i++) {
			String showName = StreamData.myHistoryRecList.get(i).getSn();
			// Falls back to the address when no show name was stored.
			if (showName != null)
				groups[i] = StreamData.myHistoryRecList.get(i).getSn();
			else
				groups[i] = StreamData.myHistoryRecList.get(i).getAd();
			if (param == 1) {
				String port = StreamData.myHistoryRecList.get(i).getPt();
				String address = StreamData.myHistoryRecList.get(i).getAd();
				for (int k = 0; k < StreamData.myFavoriteRecList.size(); k++) {
					Record rec = StreamData.myFavoriteRecList.get(k);
					// A favorite matches this device only when show name, port and address are all
					// equal, and its CurrentC picks the channel slot to mark.
					if (groups[i].equals(rec.getSn())
							&& port.equals(rec.getPt())
							&& address.equals(rec.getAd())) {
						favorite[i][Integer.parseInt(rec.getCurrentC())] = "OK";
					}
				}
			}
			// MaxChannel, parsed from text, sets the child count; each channel first gets a
			// numbered label, which a stored name overwrites when the name list reaches that
			// index.
			childrenCount[i] = Integer.parseInt(StreamData.myHistoryRecList.get(i).getMC());
			for (int j = 0; j < Integer.parseInt(StreamData.myHistoryRecList.get(i).getMC()); j++) {
				children[i][j] = "Channel " + (j + 1);
				if (StreamData.myHistoryRecList.get(i).getChannels() != null && StreamData.myHistoryRecList.get(i).getChannels().size() > j) {
					children[i][j] = StreamData.myHistoryRecList.get(i).getChannels().get(j);
				}
			}
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children[groupPosition][childPosition];
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child position doubles as the id, which hasStableIds reports as stable.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childrenCount[groupPosition];
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// A new row is inflated on every call; convertView is not reused.
		View view = LayoutInflater.from(activity).inflate(R.layout.childlistitem, null);
		TextView mTextView = (TextView) view.findViewById(R.id.cTextView);
		mTextView.setText(getChild(groupPosition, childPosition).toString());
		ImageView mimg = (ImageView) view.findViewById(R.id.cImageView);
		// The icon is set only in mode 1; in other modes it keeps the visibility from the layout.
		if (param == 1) {
			if (favorite[groupPosition][childPosition] != null) {
				mimg.setVisibility(View.VISIBLE);
			} else {
				mimg.setVisibility(View.GONE);
			}
		}
		return view;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return groups.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(activity).inflate(R.layout.mylistitem, null);
		TextView mTextView = (TextView) view.findViewById(R.id.ItemTitle);
		mTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		mTextView.setPadding(36, 0, 0, 0);
		mTextView.setText(getGroup(groupPosition).toString());
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
