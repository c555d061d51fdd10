/*
 * Shows the pictures listed by SDcardImageService.getImagesFromSD as a strip of thumbnails with a
 * larger preview, and lets the user delete the previewed file through a context menu. pathImgs is
 * the one list shared by the adapter, the selection listener and the delete handler, and gallery
 * positions are used directly as indexes into it. Each thumbnail and each preview is decoded from
 * its file path when it is shown. onCreate locks the screen to portrait, and
 * onConfigurationChanged hides the strip in landscape.
 */
package com.teldaRix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SavedPhotosActivity extends Activity {
	List<Bitmap> imageList = new ArrayList<Bitmap>();
	List<File> imageFile = new ArrayList<File>();
	private Gallery gallery;
	/**
	 * Index in pathImgs of the picture in the preview, set on every gallery selection.
	 */
	int currentPic = 0;
	private ImageView imageView;
	private Button BackButton;
	private List<String> pathImgs = new ArrayList<String>();
	private ImageAdapter adapter;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.savedphotos);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // Replaces the empty starting list before the adapter is created, so the adapter's first
        // count already covers the card's images.
        pathImgs = SDcardImageService.getImagesFromSD();
                
        BackButton = (Button) findViewById(R.id.Photo_back);
        BackButton.setOnClickListener(listener);
        
        gallery = (Gallery) findViewById(R.id.picturesTaken);
        adapter = new ImageAdapter(SavedPhotosActivity.this);
        gallery.setAdapter(adapter);
        imageView = (ImageView) findViewById(R.id.ImageView01);
        
        //当前imageView注册删除图片事件
        imageView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo) {
				menu.setHeaderTitle(getResources().getString(R.string.Option)); 
				
				// Item ids are 0 for Delete and 1 for Cancel; onContextItemSelected acts only on
				// id 0.
				menu.add(0, 0, 0, getResources().getString(R.string.Delete)); 
				menu.add(0, 1, 0, getResources().getString(R.string.Cancel));
			}
		});
        gallery.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v,
                    int position, long id) {
                // Decodes the full file each time a thumbnail is selected.
                imageView.setImageBitmap(BitmapFactory.decodeFile(pathImgs.get(position)));
                currentPic = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
    }

    //指定选择某个删除事件后，删除本地相应路径图片
    public boolean onContextItemSelected(MenuItem item) {
            // Deletes the previewed file and its path, shows the first remaining picture or hides
            // the preview, refreshes the strip, then asks the media scanner to rescan the deleted
            // file's URI. Example: with three paths and currentPic 1, two paths remain and the
            // preview shows pathImgs[0], while currentPic stays 1 until the next selection.
            if (item.getItemId() == 0) {
            
            File file = new File(pathImgs.get(currentPic));

            file.delete();
            // remove(int) drops by index, so the list stays aligned with gallery positions.
            pathImgs.remove(currentPic);
            if(pathImgs.size() != 0)
            	imageView.setImageBitmap(BitmapFactory.decodeFile(pathImgs.get(0)));
            else
            	imageView.setVisibility(View.INVISIBLE);
            adapter.notifyDataSetChanged();
            sendBroadcast(new Intent( 
    	    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
    	   Uri.fromFile(file)));
            }

            // Returns true for both items, so the event counts as handled even for Cancel.
            return true;
    }
    
    /**
     * Reads pathImgs directly rather than a copy, so notifyDataSetChanged after a delete is enough
     * to shrink the strip.
     */
    public class ImageAdapter extends BaseAdapter {
        int mGalleryItemBackground;
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
            // Takes the first attribute of the Gallery1 styleable as each thumbnail's background;
            // 0 means none.
            TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
            mGalleryItemBackground = a.getResourceId(0, 0);
            a.recycle();
        }

        public int getCount() {
            return pathImgs.size();
        }

        /**
         * Returns the position itself, not a bitmap or path.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a fresh view on every call and ignores convertView; FIT_XY stretches each
            // picture to 120 by 120 without keeping its aspect ratio.
            ImageView i = new ImageView(mContext);
            
            i.setImageBitmap(BitmapFactory.decodeFile(pathImgs.get(position)));
            i.setScaleType(ImageView.ScaleType.FIT_XY);
            i.setLayoutParams(new Gallery.LayoutParams(120, 120));
            i.setBackgroundResource(mGalleryItemBackground);
            return i;
        }
    }
    
    OnClickListener listener = new OnClickListener(){

        @Override
        public void onClick(View v) {
            SavedPhotosActivity.this.finish();
        }
    };
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs only for changes the activity is declared to handle itself; for any other change
        // Android recreates the activity instead.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gallery.setVisibility(View.GONE);
        } else {
            gallery.setVisibility(View.VISIBLE);
        }
            super.onConfigurationChanged(newConfig);
    }
}
