/*
 * Shows up to four live video feeds in a two-by-two grid, one MEPlayerCore per pane, with
 * pan-tilt-zoom (PTZ), snapshot, sound and favorite controls that act on the selected pane.
 * onCreate binds the views, creates the players and both handlers, and only then starts a polling
 * thread. Every 500 ms that thread reads each player's state and posts it to myhandler, which
 * updates the status bar, titles and dialogs on the main thread. Broken-link states also go to
 * myhandler1, which restarts the affected player. Pane settings live in CurrentRecord and are
 * written back to StreamData lists and XML on result, pause and exit.
 */
package com.teldaRix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdView;
import com.teldaRix.History.Record;
import com.teldaRix.History.SaveRecord;
import com.player.Core.MEPlayerCore;
import com.player.Source.SDKError;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as the touch listener for the four video panes and the ten PTZ buttons; onTouch tells
 * them apart by comparing the view against mImageView and mCH.
 */
public class LivePreviewActivity extends Activity implements OnClickListener,OnTouchListener{

	
    public static final int	RESULT_HISTORY    	= 1;
	/**
	 * Request code used when opening HistoryActivity; onActivityResult matches only this code and
	 * then loads the chosen device into the selected pane.
	 */
	public static final int RESULT_MangerDeviceList	= 2;
    public static final int RESULT_SNAP		    	= 5;
	
	/**
	 * Shows text for the selected pane only; reports for the other panes are not written here.
	 */
	public TextView mStatusBar;
	private ImageButton favorite;
	private ImageButton stop;
	private ImageButton menu_switch;
	private ImageButton mSnap;
	private ImageButton menu_sound;
	private ImageButton ptz;
	private LinearLayout ll_menu;
	private TableLayout ll_ptz;
	private Button back;
	private LinearLayout Adlinear;
	private LinearLayout StatuLinear;
	private LinearLayout mCLinear;
	private LinearLayout mPlayLinear;
	private RelativeLayout TitleLinear;
	/**
	 * Filled from IButton_List in the same order, so mCH[i] sends PTZ_List[i].
	 */
	private ImageButton [] mCH= new ImageButton[10];	
	private boolean [] mIsSel= new boolean[10];	
	private AudioManager mAudioManager;
    private int volume;
	
	/**
	 * Maps button index to PTZ command: for example mCH[2] (ch3) sends MD_RIGHT, which is 12, and
	 * mCH[9] sends ACTION_Circle_Reduce, which is 14.
	 */
	private int []PTZ_List ={MD_UP,MD_DOWN,MD_RIGHT,MD_LEFT
			,ACTION_ZOOMADD,ACTION_ZOOMReduce,ACTION_FOCUSADD,ACTION_FOCUSReduce
			,ACTION_Circle_Add,ACTION_Circle_Reduce};
	
	private int []IButton_List={R.id.ch1,R.id.ch2,R.id.ch3,R.id.ch4,R.id.ch5,R.id.ch6,R.id.ch7,R.id.ch8,R.id.ch9,R.id.ch10};
	
	/**
	 * Command codes passed to SetPtz; to stop a motion the code sends MD_STOP as the first
	 * argument and the motion's own code as the second.
	 */
	public static final byte MD_STOP=0;
	public static final byte ACTION_ZOOMADD=6;
	public static final byte ACTION_ZOOMReduce=5;
	public static final byte ACTION_FOCUSADD=7;
	public static final byte ACTION_FOCUSReduce=8;
	public static final byte MD_UP=9;
	public static final byte MD_DOWN=10;
	public static final byte MD_LEFT=11;
	public static final byte MD_RIGHT=12;
	public static final byte ACTION_Circle_Add=13;
	public static final byte ACTION_Circle_Reduce=14;
	
	// player states reported by MEPlayerCore.GetPlayerState()
	private static final int Statue_InitOK=0;
	private static final int Statue_Playing=1;
	private static final int Statue_Stop=2;
	private static final int Statue_ConnectFail=3;
	private static final int Statue_ConnectServer=4;
	private static final int Statue_ConnectServerSucess=5;
	/**
	 * Negative states are login or device errors; myhandler shows a dialog for each one it
	 * handles, and stops the player for most of them.
	 */
	private static final int Statue_PasswordErrOR=-1;
	private static final int Statue_USERINVAILD=-2;
	private static final int Statue_LOGINFAIL=-3;
	private static final int Statue_Replace=-4;
	private static final int Statue_LOCKEDUSER=-5;
	private static final int Statue_SystemBusy=-6;
	private static final int Statue_NetStoped=-9;
	private static final int Statue_VideoNodata=-10;
	private static final int Statue_InvaildDevice=-12;
	private static final int Statue_USERMaxChannel=-13;
	
	/**
	 * Per-pane channel bookkeeping: mGroupNbr is the group of four that holds the current channel
	 * (channel/4), GroupNum is the number of such groups, and ChannelNum is the device's channel
	 * count.
	 */
	int[] mGroupNbr=new int[4];
	int[] GroupNum=new int[4];
	int []ChannelNum=new int[4];
	public boolean flag=false;
	public short CurrentChannel=0;
	/**
	 * Pane arrays below are all indexed 0 to 3 by the same pane number that messages carry in
	 * arg1.
	 */
	public ImageView [] mImageView= new ImageView[4];
	public TextView [] mTitle= new TextView[4];
	private RelativeLayout [] ImageRelativeLayout= new RelativeLayout[4]; 
	private LinearLayout [] LinearLayout_Group= new LinearLayout[2]; 
	/**
	 * If a pane's animation is running, onTouch leaves its frame background unchanged; a null
	 * entry counts as not running.
	 */
	public AnimationDrawable [] rocketAnimation=new AnimationDrawable[4];
	public MEPlayerCore [] mPlayerCore= new MEPlayerCore[4];
	public int [] Player_Chanel= new int[4];
	public String [] Player_Title= new String[4];
	public Record [] CurrentRecord = new Record[4];
	/**
	 * Pane that the stop, snap, sound, favorite and PTZ controls act on; set on ACTION_DOWN over a
	 * pane.
	 */
	int CurrentSelectPlayer=0;
	int screenWidth = 0;  
	int screenHeight = 0;
	private Handler myhandler=null;
	private Handler myhandler1=null;
	/**
	 * Loop condition of the polling thread; cleared by Release and onDestroy so the loop exits
	 * after its current sleep.
	 */
	private boolean ThreadisTrue=false;
	/**
	 * While false, the polling loop sends no messages; it is set false before HistoryActivity
	 * opens and true again in playView.
	 */
	public boolean IsinPlayerView=true;
	/**
	 * Drag origin in pixels, plus the number of 10-pixel steps already acted on along each axis.
	 */
	public int curposx=0;
	public int curposy=0;
	public int curposindex=0;
	public int curposindexy=0;
	/**
	 * When true, the next Playing report for that pane refreshes its title and history entry once,
	 * then clears the flag.
	 */
	private boolean []isTouchs={true,true,true,true};
	/**
	 * Created on the main thread, so SetPtz runs there even though the repeat timer posts from its
	 * own thread; the message code is passed as both arguments.
	 */
	final Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			mPlayerCore[CurrentSelectPlayer].SetPtz(msg.what, msg.what);
			super.handleMessage(msg);
		}
	};
	/**
	 * Null means no PTZ repeat is running; startPtzTimer schedules only while it is null.
	 */
	public Timer time=null;
	/**
	 * Double-tap state: count of consecutive taps on pane whichView and the times of the first and
	 * second taps.
	 */
	int count=0;
	int whichView=0;
	long firClick=0; long secClick=0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts locked to portrait; the first Playing report unlocks rotation and a Stop report
        // with no pane playing locks it again.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
        setContentView(R.layout.livepreview);
        
        // Must run before the thread starts: the thread posts to myhandler, which is only created
        // at the end of setViews.
        initViews();
        Thread ThreadGetStatu = new Thread(new Runnable() { 
            public synchronized void run() { 
               GetPlayerStateThread(); 
            } 
        }); 
        	// One below normal priority, so the polling loop yields to the UI thread.
        	ThreadGetStatu.setPriority(Thread.NORM_PRIORITY - 1); 
        	ThreadGetStatu.start();
    }
    private void initViews() {
    	stop = ((ImageButton) findViewById(R.id.stop));
    	favorite =  ((ImageButton) findViewById(R.id.favorite));
    	mSnap = ((ImageButton) findViewById(R.id.snap));
    	menu_sound=((ImageButton)findViewById(R.id.menu_sound));
    	mCLinear = (LinearLayout) findViewById(R.id.ll_bottom);
    	mPlayLinear = (LinearLayout) findViewById(R.id.ll_main_menu);
    	
    	Adlinear=(LinearLayout)findViewById(R.id.adlinear);
    	StatuLinear=(LinearLayout)findViewById(R.id.Statulinear);
    	TitleLinear=(RelativeLayout)findViewById(R.id.Titilelinear);
    	mImageView[0]=((ImageView)findViewById(R.id.imageview));
    	mImageView[1]=((ImageView)findViewById(R.id.imageview1));
    	mImageView[2]=((ImageView)findViewById(R.id.imageview2));
    	mImageView[3]=((ImageView)findViewById(R.id.imageview3));
    	mTitle[0]=((TextView)findViewById(R.id.title));
    	mTitle[1]=((TextView)findViewById(R.id.title1));
    	mTitle[2]=((TextView)findViewById(R.id.title2));
    	mTitle[3]=((TextView)findViewById(R.id.title3));
    	ImageRelativeLayout[0]=((RelativeLayout)findViewById(R.id.LinearLayout_Image0));
    	ImageRelativeLayout[1]=((RelativeLayout)findViewById(R.id.LinearLayout_Image1));
    	ImageRelativeLayout[2]=((RelativeLayout)findViewById(R.id.LinearLayout_Image2));
    	ImageRelativeLayout[3]=((RelativeLayout)findViewById(R.id.LinearLayout_Image3));
    	LinearLayout_Group[0]=((LinearLayout)findViewById(R.id.LinearLayout_Group0));
    	LinearLayout_Group[1]=((LinearLayout)findViewById(R.id.LinearLayout_Group1));
    	ImageRelativeLayout[0].setBackgroundResource(R.drawable.fourview_1);
    	ImageRelativeLayout[1].setBackgroundResource(R.drawable.fourview_0);
    	ImageRelativeLayout[2].setBackgroundResource(R.drawable.fourview_0);
    	ImageRelativeLayout[3].setBackgroundResource(R.drawable.fourview_0);
    	ll_ptz = (TableLayout)findViewById(R.id.ll_ptz);
    	ll_menu = (LinearLayout)findViewById(R.id.ll_menu);
    	menu_switch = (ImageButton)findViewById(R.id.menu_switch);
    	ptz = (ImageButton)findViewById(R.id.ptz);
    	back = (Button)findViewById(R.id.back);
    	adView = (AdView)findViewById(R.id.ad);
    	// The null check lets the layout leave out the ad view.
    	if(adView!=null){
    		// Tapping the ad removes it and brings the title bar back in its place.
    		adView.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {
    				adView.setVisibility(View.GONE);
    				if(TitleLinear!=null){
    					TitleLinear.setVisibility(View.VISIBLE);
    				}
    				
    			}
    		});
    		adView.setAdListener(new AdListener() {
				public void onReceiveRefreshedAd(AdView ad) {
					Log.d("AD","Receive Refresh AD");
				}
				// An ad that arrives while the view is visible replaces the title bar.
				public void onReceiveAd(AdView ad) {
					if(adView.getVisibility()==View.VISIBLE){
	    				if(TitleLinear!=null){
	    					TitleLinear.setVisibility(View.GONE);
	    				}
					}
					Log.d("AD","Receive AD");
				}

				public void onFailedToReceiveRefreshedAd(AdView ad) {
					Log.d("AD"," failed to refrewsh Receive AD");
				}

				public void onFailedToReceiveAd(AdView ad) {
					Log.d("AD"," failed to  Receive AD");
				}
			});
    	}
    	// Wires listeners and players, so it needs every view bound above.
    	setViews();
    }
    private void setViews() {
    	

    	// Adds the selected pane's device and channel to favorites. If address or port is empty,
    	// it only shows a tip. If an entry with the same channel, address and port already exists,
    	// it shows a different tip instead.
    	favorite.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String address=CurrentRecord[CurrentSelectPlayer].getAd();
				String password=CurrentRecord[CurrentSelectPlayer].getPw();
				String port=CurrentRecord[CurrentSelectPlayer].getPt();
				String cc=CurrentRecord[CurrentSelectPlayer].getCurrentC();
				String mc=CurrentRecord[CurrentSelectPlayer].getMC();
				String un=CurrentRecord[CurrentSelectPlayer].getUn();
				String sn=CurrentRecord[CurrentSelectPlayer].getSn();
				boolean isAdd=true;
				int end = StreamData.myFavoriteRecList.size();
				if("".equals(address)||"".equals(port)){
					Toast.makeText(LivePreviewActivity.this,R.string.emptytips, Toast.LENGTH_SHORT).show();
				}else{
					// Copies the channel-name list, so later edits to the pane's record do not
					// change the new favorite.
					ArrayList<String> channels=(ArrayList<String>) CurrentRecord[CurrentSelectPlayer].getChannels().clone();
					for(int i=0;i<end;i++){
						Record temp = StreamData.myFavoriteRecList.get(i);
						// The same device on a different channel counts as new; for example,
						// channels 2 and 3 of one address and port give two favorites.
						if((cc.equals(temp.getCurrentC()))&&(address.equals(temp.getAd()))
								&&(port.equals(temp.getPt()))){
							isAdd = false;
							break;
						}
					}
					if(isAdd){
						StreamData.myFavoriteRecList.add(new Record(0, address, port, sn, un, password, mc, cc,channels));
						Toast.makeText(LivePreviewActivity.this,R.string.favoritetips, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(LivePreviewActivity.this,R.string.existtips, Toast.LENGTH_SHORT).show();
					}
				}
			}	
    	});
		stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				// The press does nothing unless the selected player reports Playing.
				if(mPlayerCore[CurrentSelectPlayer].GetPlayerState()==Statue_Playing){
					mPlayerCore[CurrentSelectPlayer].Player_Stop();
				}
				
			}
		});
		menu_switch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	

           		Intent DeviceListview = new Intent(LivePreviewActivity.this,HistoryActivity.class);	
           		// Pauses polling while the list is shown; playView turns it back on after a device
           		// is chosen.
           		IsinPlayerView=false;
           		for(int i=0;i<4;i++){
           			mPlayerCore[i].SetIsinPlayerView(IsinPlayerView);
           		}
				startActivityForResult(DeviceListview, RESULT_MangerDeviceList);
			}
		});
		ptz.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				// Each tap flips both the PTZ pad and the menu.
				ll_ptz.setVisibility(ll_ptz.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				ll_menu.setVisibility(ll_menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});	
    	
    	// Built on the main thread so that Release's worker thread can close progress dialog 0 and
    	// finish the activity here.
    	backHandler=new Handler(){
			public void handleMessage(Message msg) {
				LivePreviewActivity.this.dismissDialog(0);
				LivePreviewActivity.this.finish();
				super.handleMessage(msg);
			}
		};
		back.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Goes through Release rather than finish, so records are saved and players
				// stopped first.
				Release();
			}
		});
		
        

        mAudioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        volume=mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
        class VoiceClickListener implements View.OnClickListener {
			public void onClick(View v) {
				// The icon shows the state after the toggle; onTouch resets it from voicePause
				// whenever another pane is selected.
				if(mPlayerCore[CurrentSelectPlayer].voicePause){
					mPlayerCore[CurrentSelectPlayer].ResumeVoice();
					menu_sound.setBackgroundResource(R.drawable.sel_menu_sound_on);
					
				}else{
					mPlayerCore[CurrentSelectPlayer].PauseVoice();
					menu_sound.setBackgroundResource(R.drawable.sel_menu_sound_off);
				}
			}
		}
		menu_sound.setOnClickListener(new VoiceClickListener());
			
	    mStatusBar=(TextView)findViewById(R.id.statusbar);
    	WindowManager windowManager = getWindowManager();  
    	Display display = windowManager.getDefaultDisplay();  
    	screenWidth = display.getWidth();  
    	screenHeight = display.getHeight();  
    	for(int i=0;i<4;i++){
    		mImageView[i].setVisibility(View.VISIBLE);
    		mImageView[i].setScaleType(ImageView.ScaleType.FIT_XY);
			// Being clickable makes the view consume ACTION_DOWN even though onTouch returns
			// false, so the MOVE and UP events of a drag keep arriving.
			mImageView[i].setClickable(true);
			mImageView[i].setOnTouchListener(this);
    	}
    	
    	for(int i=0;i<10;i++){
    		mCH[i] = ((ImageButton) LivePreviewActivity.this.findViewById(IButton_List[i]));
        	// Uses touch rather than click so that press and release can start and stop a PTZ
        	// motion.
        	mCH[i].setOnTouchListener(this);
        	mIsSel[i]=false;
        }	
    	StreamData.mContext=this;
    	try {
			
	    	// Set before the polling thread starts, which happens in onCreate after initViews
	    	// returns.
	    	ThreadisTrue=true;
	    	for(int i=0;i<4;i++){
	    		mGroupNbr[i]=0;
	    		GroupNum[i]=1;
	    		// Defaults for 24 channels; they are replaced from the records below.
	    		ChannelNum[i]=24;
	    		// Any exception here is only printed, and the loops below still dereference every
	    		// player.
	    		mPlayerCore[i]= new MEPlayerCore(this);
	    		mPlayerCore[i].SetPtzStep(StreamData.ptzStep);
	    		CurrentRecord[i]=new Record();
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	// Restores the saved panes only when exactly four are stored; otherwise each pane keeps
    	// the empty Record made above.
    	if(StreamData.myPlaybacksRecList.size()==CurrentRecord.length){
			for(int i=0;i<4;i++){
				CurrentRecord[i] = StreamData.myPlaybacksRecList.get(i);
			}
		}
    	for(int i=0;i<4;i++){
	    	// Port, CurrentC and MaxChannel must parse as integers here, because these parseInt
	    	// calls are outside any try.
	    	mPlayerCore[i].Init(CurrentRecord[i].Address, Integer.parseInt(CurrentRecord[i].Port), CurrentRecord[i].UserName, CurrentRecord[i].Password);		            
	    	Player_Chanel[i] = Integer.parseInt(CurrentRecord[i].CurrentC);
	    	ChannelNum[i]=Integer.parseInt(CurrentRecord[i].MaxChannel);
	    	// Truncating count, for example 16 channels give 4 groups and 10 give 2; playView
	    	// below recomputes it rounding up.
	    	GroupNum[i]=ChannelNum[i]/4;
	    	Player_Title[i]=CurrentRecord[i].ShowName;
	    	// Starts playback only for records whose name, address, port and channel count are all
	    	// non-empty.
	    	playView(CurrentRecord[i].Address, CurrentRecord[i].Port, CurrentRecord[i].UserName, 
	    			CurrentRecord[i].Password, CurrentRecord[i].ShowName, CurrentRecord[i].MaxChannel,
	    			Integer.parseInt(CurrentRecord[i].CurrentC),CurrentRecord[i].getChannels(),i);
    	}
    	
    	
    	// Group of the selected pane's channel, for example channel 5 falls in group 1.
    	mGroupNbr[CurrentSelectPlayer]=Player_Chanel[CurrentSelectPlayer]/4;
    	mSnap.setOnClickListener(new View.OnClickListener() 
    	{
    		public void onClick(View v) {
    			// A snapshot is requested only while playing and with external storage mounted;
    			// SetSnapPicture(true) hands the capture to the player.
    			if( GetPlayerState(CurrentSelectPlayer)==Statue_Playing)
    			{
    				if( Environment.getExternalStorageState().equals(  
    						  Environment.MEDIA_MOUNTED  ) ){ 
    					mPlayerCore[CurrentSelectPlayer].SetSnapPicture(true);
        				Toast.makeText(LivePreviewActivity.this, R.string.savetips, Toast.LENGTH_SHORT).show();
        				
    				}else{
    					Toast.makeText(LivePreviewActivity.this, R.string.NoSdcard, Toast.LENGTH_SHORT).show();
    				}
    			}
    			else 
    			{
    				Toast.makeText(LivePreviewActivity.this, R.string.nopictips, Toast.LENGTH_SHORT).show();	
    			}
    		}
    	});	
    	// restarts players whose connection broke
    	myhandler1=new Handler()
		{
			@Override 
			public void handleMessage(Message msg) 
			{ 
				// Only network-stopped, no-data and exception states pass this test; each restarts
				// the pane on its current channel and view, and no-data stops the player first.
				if(msg.what==Statue_NetStoped||msg.what==Statue_VideoNodata||msg.what==SDKError.Exception_ERRO)
				{
					if(msg.what==Statue_ConnectFail){
						Log.e("Reconect","Statue_ConnectFail");
						mStatusBar.setText(R.string.connectserverfail);
					}
					else if(msg.what==Statue_NetStoped){
						Log.e("Reconect","SDKError.NET_ERRO");
						mPlayerCore[msg.arg1].Player_Start(Player_Chanel[msg.arg1],mImageView[msg.arg1]);
					}else if(msg.what==Statue_VideoNodata){
						Log.e("Reconect","SDKError.NET_NODATAERRO");
						mPlayerCore[msg.arg1].Player_Stop();
						mPlayerCore[msg.arg1].Player_Start(Player_Chanel[msg.arg1],mImageView[msg.arg1]);
					}else if(msg.what==SDKError.Exception_ERRO){
						Log.e("Reconect","SDKError.Exception_ERRO");
						mPlayerCore[msg.arg1].Player_Start(Player_Chanel[msg.arg1],mImageView[msg.arg1]);
					}
				}
				super.handleMessage(msg); 
			}  
		}; 
		 myhandler=new Handler()
		 {
				@Override 
				public void handleMessage(Message msg) 
				{ 	
					// Receives every poll result with the pane number in arg1; status text changes
					// only for the selected pane, while errors raise a dialog whatever the pane.
					switch(msg.what)
					{
						case Statue_ConnectFail:
							mPlayerCore[msg.arg1].Player_Stop();
							openOptionsDialog(getResources().getString(R.string.connectserverfail));	
							break;
						case Statue_InitOK:
							if(msg.arg1==CurrentSelectPlayer)
							{
								mStatusBar.setText(R.string.version);
							}
							break;
						case Statue_NetStoped:
							if(msg.arg1==CurrentSelectPlayer){
								mStatusBar.setText(R.string.networkerro);
							}
							break;
						case Statue_VideoNodata:
							if(msg.arg1==CurrentSelectPlayer)
							{
								mStatusBar.setText(R.string.noresponse);
							}
							break;
						case Statue_Playing:
							int i=msg.arg1;
							// With currentC "2", the title becomes the serial plus the third
							// channel name. Channel names and count are then copied into every
							// history entry with the same address and port.
							if(isTouchs[msg.arg1]){
								int currentc1;
								String maxChftemp=String.valueOf(mPlayerCore[msg.arg1].Get_ChanelNum());
								CurrentRecord[i].setMC(maxChftemp);
								currentc1 = Integer.parseInt(CurrentRecord[msg.arg1].getCurrentC());
								Player_Title[msg.arg1]=CurrentRecord[msg.arg1].getSn()+" - "+CurrentRecord[msg.arg1].getChannels().get(currentc1);
								if(mTitle[msg.arg1]!=null){
									mTitle[msg.arg1].setText(Player_Title[msg.arg1]);
								}
								int end = StreamData.myHistoryRecList.size();
								for(int k=0;k<end;k++){
									Record record = StreamData.myHistoryRecList.get(k);
									if(CurrentRecord[msg.arg1].Address.equals(record.Address)&&CurrentRecord[msg.arg1].Port.equals(record.Port)){
										record.setChannels((ArrayList<String>)CurrentRecord[msg.arg1].getChannels().clone());
										record.setMC(CurrentRecord[msg.arg1].MaxChannel);
										StreamData.myHistoryRecList.set(k, record);
									}
								}
								// Cleared so this refresh runs once per connection instead of on
								// every 500 ms poll.
								isTouchs[i]=false;
							}
							
							if(msg.arg1==CurrentSelectPlayer){
								mStatusBar.setText(R.string.play);
							}
							ChannelNum[msg.arg1]=mPlayerCore[msg.arg1].Get_ChanelNum();
							// Rounds up, so 10 channels give (10+3)/4 = 3 groups.
							GroupNum[msg.arg1]=(ChannelNum[msg.arg1]+3)/4;
							// Any playing pane allows rotation, which onConfigurationChanged uses
							// to switch to full-screen video.
							LivePreviewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); 
							break;
						case Statue_Stop:
							if(msg.arg1==CurrentSelectPlayer)
							{
								mStatusBar.setText(R.string.stop);
							}
							// Only when no pane is playing does it return to portrait.
							boolean HavealivePlayer=false;
							for(int i1=0;i1<4;i1++){
								if(GetPlayerState(i1)==Statue_Playing){
									HavealivePlayer=true;
									break;
								}
							}
							if(!HavealivePlayer){
								LivePreviewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
							}
							break;
						case Statue_PasswordErrOR:
							openOptionsDialog(getResources().getString(R.string.passworderro));	
							mPlayerCore[msg.arg1].Player_Stop();
							break;
						case Statue_USERINVAILD:
							// retry once before reporting the user error
							if(mPlayerCore[msg.arg1].UserNameErrorIndex==0){
								mPlayerCore[msg.arg1].UserNameErrorIndex=1;
								mPlayerCore[msg.arg1].Player_Start(Player_Chanel[msg.arg1],mImageView[msg.arg1]);
							}else{
								mPlayerCore[msg.arg1].UserNameErrorIndex=0;
								mPlayerCore[msg.arg1].Player_Stop();
								openOptionsDialog(getResources().getString(R.string.usererro));	
							}							
							break;
						case Statue_LOGINFAIL:
							// Unlike the other login errors, the player is not stopped here.
							openOptionsDialog(getResources().getString(R.string.loginfail));	
							break;
						case Statue_LOCKEDUSER:
							mPlayerCore[msg.arg1].Player_Stop();
							openOptionsDialog(getResources().getString(R.string.LockedUser));	
							break;
						case Statue_ConnectServer:
							if(msg.arg1==CurrentSelectPlayer)
								mStatusBar.setText(R.string.connectserver);
							break;
						case Statue_ConnectServerSucess:
							if(msg.arg1==CurrentSelectPlayer)
								mStatusBar.setText(R.string.connectserversucess);
							break;
						case Statue_InvaildDevice:
							openOptionsDialog(getResources().getString(R.string.invaliddevice));
							mPlayerCore[msg.arg1].Player_Stop();
							break;
						case Statue_USERMaxChannel:
							mPlayerCore[msg.arg1].Player_Stop();
							openOptionsDialog(getResources().getString(R.string.Maxchannel));
							break;
						case Statue_Replace:
							mPlayerCore[msg.arg1].Player_Stop();
							openOptionsDialog(getResources().getString(R.string.ReloginUser));	
							break;
						case Statue_SystemBusy:
							mPlayerCore[msg.arg1].Player_Stop();
							openOptionsDialog(getResources().getString(R.string.SystemBusy));	
							break;
						default:break;
					}
					super.handleMessage(msg); 
				}  
		}; 
    	
				
		
    }
	/**
	 * Acts only while the selected pane is playing. It posts code i to handler at once and then
	 * every 150 ms on a daemon Timer, until stopPtzTimer cancels it. If a timer already exists,
	 * the new task is never scheduled.
	 */
	public void startPtzTimer(final int i){
		if(GetPlayerState(CurrentSelectPlayer)==Statue_Playing){
			TimerTask tt = new TimerTask() {  
				@Override  
				public void run() {  
					Message message = new Message();    
					message.what =  i;
					Log.w("Test", "!!!!!!!"+message.what);
					handler.sendMessage(message); 
				}  
			}; 
	
			if (time == null) { 		  		
				time = new Timer(true);  
		  			
				time.schedule(tt, 0,150); 		  		
			}
		}
	}
	/**
	 * Cancelling alone leaves the camera moving. While playing, the ACTION_UP and ACTION_CANCEL
	 * path in onTouch also sends MD_STOP for the same code.
	 */
	public void stopPtzTimer(){
		if (time != null) {
			time.cancel();
			time = null;
		}
	}
	
	 /**
	  * Id 0 is the non-cancelable "exiting" progress dialog shown by Release and dismissed by
	  * backHandler; other ids get null.
	  */
	 protected Dialog onCreateDialog(int id) {  
		 Dialog dialog = null;  
		 switch (id) {  
		 case 0:  
			 ProgressDialog pd = new ProgressDialog(LivePreviewActivity.this);  
			 pd.setTitle(getString(R.string.Message));  
			 pd.setMessage(getString(R.string.exiting));  
			 pd.setCancelable(false);  
			 pd.setIndeterminate(true);  
			 dialog = pd;  
		  		break;  
		}  
		return dialog;  
	}
 	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{			
		// The result code is not checked; the choice is read from StreamData's static fields.
		switch (requestCode)
		{
			case RESULT_MangerDeviceList:
				playView(StreamData.ADDRESS, StreamData.PORT, StreamData.USERID,
						StreamData.PASSWORD, StreamData.SHOWNAME, StreamData.MaxChannel, 
						StreamData.CurrentChannel,StreamData.CurrentMaxChannels,CurrentSelectPlayer);
				// Makes the next Playing report refresh this pane's title and history entry.
				isTouchs[CurrentSelectPlayer]=true;
				// Saves all four panes in order, so onCreate can restore them from the playbacks
				// list.
				StreamData.myPlaybacksRecList.clear();
				for(int i=0;i<4;i++){
					StreamData.myPlaybacksRecList.add(i, CurrentRecord[i]);
				}
				SaveRecord.saveRecordXml(StreamData.PlaybacksXmlname, StreamData.myPlaybacksRecList);
				break;
		}
	}
	/**
	 * Loads one device into pane current. Nothing but IsinPlayerView changes unless name, address,
	 * port and channel count are all non-empty. Any exception is swallowed, which can leave the
	 * pane partly updated.
	 */
	private void playView(String address, String port, String username, 
			String password, String showname, String maxChannel, int currentChannel,ArrayList<String> currentMaxChannels,int current)
	{
		try {
			
			IsinPlayerView=true;
			for(int i=0;i<4;i++){
				mPlayerCore[i].SetIsinPlayerView(IsinPlayerView);
        	}
			if(!"".equals(showname)&&!"".equals(address)&&!"".equals(port)&&!"".equals(maxChannel))
			{
				// Uses the channel's name when the list has one; otherwise uses its 1-based
				// number, for example channel 0 with no list shows "Cam - 1".
				if(currentMaxChannels!=null&&currentMaxChannels.size()>(currentChannel)){
					Player_Title[current]=showname+" - "+currentMaxChannels.get(currentChannel);
				} else {
					Player_Title[current]=showname+" - "+(currentChannel+1);
				}
				if(mTitle[current]!=null){
					mTitle[current].setText(Player_Title[current]);
				}		
				ChannelNum[current]=Integer.parseInt(maxChannel);
				// Rounds up: 9 channels give 9/4 = 2, plus 1 for the remainder, which is 3 groups.
				GroupNum[current]=ChannelNum[current]/4;
				if((ChannelNum[current]%4)!=0)
					GroupNum[current]+=1;
			
				Player_Chanel[current]=currentChannel;
				mGroupNbr[current]=Player_Chanel[current]/4;
				mPlayerCore[current].Init(address, Integer.parseInt(port), username, password);
				
				// The record is updated before Player_Start, so poll reports for the new
				// connection see the new values.
				CurrentRecord[current].Address=address;
				CurrentRecord[current].Port=port;
				CurrentRecord[current].UserName=username;
				CurrentRecord[current].Password=password;
				CurrentRecord[current].ShowName=showname;
				CurrentRecord[current].setChannels(currentMaxChannels);
				CurrentRecord[current].CurrentC=String.valueOf(Player_Chanel[current]);
				CurrentRecord[current].MaxChannel=String.valueOf(ChannelNum[current]);
				mPlayerCore[current].Player_Start(Player_Chanel[current],mImageView[current]);
				// Replaces the channel list with the player's names, so it must follow
				// Player_Start.
				CurrentRecord[current].setChannels(mPlayerCore[current].GetmyChanelName());
				
			}
		} catch (Exception e) {

		}
	}
	/**
	 * Buttons use their own listeners; this interface method does nothing.
	 */
	public void onClick(View v) {
		
	}
	
	/**
	 * Always returns false. ACTION_DOWN on a pane selects and highlights it and handles double
	 * taps. While the selected pane plays, PTZ buttons and drags on its video send camera
	 * commands.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		if(event.getAction()==MotionEvent.ACTION_DOWN)
		{
			for(int i=0;i<4;i++){
				if(view==mImageView[i]){
					CurrentSelectPlayer=i;
					if(rocketAnimation[i]!=null){
						if(!rocketAnimation[i].isRunning()){
							ImageRelativeLayout[i].setBackgroundResource(R.drawable.fourview_1);
						}
					}else{
						ImageRelativeLayout[i].setBackgroundResource(R.drawable.fourview_1);
					}
					// Other panes lose their highlight, and for the touched pane the sound icon is
					// synced to its voicePause flag.
					for(int j=0;j<4;j++){
						if(i!=j){
							if(rocketAnimation[j]!=null){
								if(!rocketAnimation[j].isRunning()){
									ImageRelativeLayout[j].setBackgroundResource(R.drawable.fourview_0);
								}
							}else{
								ImageRelativeLayout[j].setBackgroundResource(R.drawable.fourview_0);
							}
						}else{ 
							  if(mPlayerCore[j].voicePause){
								  menu_sound.setBackgroundResource(R.drawable.sel_menu_sound_off);
							  }else{
								  menu_sound.setBackgroundResource(R.drawable.sel_menu_sound_on);
							  }
						}
					}
					mGroupNbr[CurrentSelectPlayer]=Player_Chanel[CurrentSelectPlayer]/4;
					// double tap on the same view toggles between single and quad view
					if(whichView==CurrentSelectPlayer){
						count++;
					}else{
						count=1;
						firClick=0;
						secClick=0;
					}
					whichView=CurrentSelectPlayer;
				     // A first tap only records its time; break leaves the pane loop so the PTZ
				     // checks below still run.
				     if(count==1){
				    	 firClick=System.currentTimeMillis();
				    	 break;
				     }
				     if(count>=2){
				    	 secClick=System.currentTimeMillis();
				    	 // Taps at 1000 and 1500 ms (500 < 800) count as a double tap. Taps at
				    	 // 1000 and 2000 ms do not, and the second tap becomes the new first tap.
				    	 if((secClick-firClick)<800){
				    		
				    	 // True while no other pane is hidden, meaning the quad layout is showing.
				    	 boolean BOneS=true;
				    	 for(int j=0;j<4;j++){
				    		 if(mImageView[j]!=view){
				    			 if(mImageView[j].getVisibility()==View.GONE){
					    			 BOneS=false;
					    			 break;
					    		 } 
				    		 }
				    	 }
					   	

						// The other three panes flip visibility, and the row without the touched
						// pane is hidden: panes 0 and 1 sit in group 0, panes 2 and 3 in group 1.
						if(GetPlayerState(CurrentSelectPlayer)==Statue_Playing){
							for(int j=0;j<4;j++){
					    		   if(mImageView[j]!=view){
							    	 if ((mImageView[j].getVisibility()==View.GONE)){
							    		 BOneS=false;
							    		 mImageView[j].setVisibility(View.VISIBLE);
							    		 ImageRelativeLayout[j].setVisibility(View.VISIBLE);
							    	 }else{
							    		 mImageView[j].setVisibility(View.GONE);
							    		 ImageRelativeLayout[j].setVisibility(View.GONE);
							    	 }
					    		   }else{
					    			   if(j<2){
					    				 LinearLayout_Group[1].setVisibility(View.GONE);
					    			   }else{
					    				   LinearLayout_Group[0].setVisibility(View.GONE);
					    			   }
					    		   }
					    	 }
							// Going to single view gives every frame the fourview_2 background;
							// returning to quad shows both rows again.
							if(BOneS){
						    	 ImageRelativeLayout[0].setBackgroundResource(R.drawable.fourview_2);
						    	 ImageRelativeLayout[1].setBackgroundResource(R.drawable.fourview_2);
						    	 ImageRelativeLayout[2].setBackgroundResource(R.drawable.fourview_2);
						    	 ImageRelativeLayout[3].setBackgroundResource(R.drawable.fourview_2);
						     }else{
						    	 LinearLayout_Group[0].setVisibility(View.VISIBLE);
						    	 LinearLayout_Group[1].setVisibility(View.VISIBLE);
						     }
						}else{
							// When not playing, a double tap in single view restores the quad
							// layout, while in quad view it opens the device list for this pane.
							if(!BOneS){
								for(int j=0;j<4;j++){
						    		   if(mImageView[j]!=view){
								    	 if ((mImageView[j].getVisibility()==View.GONE)){
								    		 BOneS=false;
								    		 mImageView[j].setVisibility(View.VISIBLE);
								    		 ImageRelativeLayout[j].setVisibility(View.VISIBLE);
								    	 }else{
								    		 mImageView[j].setVisibility(View.GONE);
								    		 ImageRelativeLayout[j].setVisibility(View.GONE);
								    	 }
						    		   }else{
						    			   if(j<2){
						    				 LinearLayout_Group[1].setVisibility(View.GONE);
						    			   }else{
						    				   LinearLayout_Group[0].setVisibility(View.GONE);
						    			   }
						    		   }
						    	 }
								if(BOneS){
							    	 ImageRelativeLayout[0].setBackgroundResource(R.drawable.fourview_2);
							    	 ImageRelativeLayout[1].setBackgroundResource(R.drawable.fourview_2);
							    	 ImageRelativeLayout[2].setBackgroundResource(R.drawable.fourview_2);
							    	 ImageRelativeLayout[3].setBackgroundResource(R.drawable.fourview_2);
							     }else{
							    	 LinearLayout_Group[0].setVisibility(View.VISIBLE);
							    	 LinearLayout_Group[1].setVisibility(View.VISIBLE);
							     }
							}else{
								Intent DeviceListview = new Intent(this,HistoryActivity.class);	
				           		IsinPlayerView=false;
				           		for(int j=0;j<4;j++){
				           			mPlayerCore[j].SetIsinPlayerView(IsinPlayerView);
				           		}
								startActivityForResult(DeviceListview, RESULT_MangerDeviceList);
							}
						}
				    	 // Resets after a handled double tap, so a third tap starts a new
				    	 // sequence.
				    	 count=0;
				    	 firClick=0;
				    	 secClick=0;
				     }else{
				    	 count=1;
				    	 firClick=secClick;
				    	 secClick=0;
					 }
				     }
			     break;
				}
			}
			 
		}
		// Releasing or cancelling a PTZ button ends its repeat in any state.
		if((event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL)&&view instanceof ImageButton){
			stopPtzTimer();
		}
		// PTZ buttons and drag steering act only while the selected pane is playing.
		if(GetPlayerState(CurrentSelectPlayer)==Statue_Playing){ 
			if(event.getAction()==MotionEvent.ACTION_DOWN)
			{
			    for(int i=0;i<10;i++)
			    {
			  	  if(view==mCH[i]){
						startPtzTimer(PTZ_List[i]);
						Log.w("test","ptzcode is "+PTZ_List[i]);
						break;
			  	  }
			    }    	
			}else if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL){
					for(int i=0;i<10;i++)
					    {
					  	  if(view==mCH[i]){
					  		stopPtzTimer();
							// Sends MD_STOP paired with the button's own code to end that motion.
							mPlayerCore[CurrentSelectPlayer].SetPtz(MD_STOP,PTZ_List[i]);
							Log.w("test","STOP");
							break;
					  	  }
					    }
			}
			// dragging on the video steers the camera, one step per 10 pixels
			if(mImageView[CurrentSelectPlayer]==view){
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
					int x=(int)event.getX();
					int y=(int)event.getY();			
					curposx=x;
					curposy=y;
					curposindex=0;
					curposindexy=0;
					Log.i(".......","x is"+x+"y is"+y);
					return false;
				}else if(event.getAction()==MotionEvent.ACTION_MOVE){
					int x=(int)event.getX();
					int y=(int)event.getY();	
					
					// Integer division truncates toward zero, so a full 10 px either way counts as
					// one step. Each MOVE that enters a new step sends one command, even if it
					// jumps several steps: moving from 100 to 125 px sends a single MD_LEFT and
					// sets the index to 2.
					int tmpcurposindex=(x-curposx)/10;
					
						if(tmpcurposindex>curposindex){
							curposindex=tmpcurposindex;
							mPlayerCore[CurrentSelectPlayer].SetPtz(MD_LEFT,MD_LEFT);
							Log.i(".......","x1 is"+x+"y1 is"+y);
						}else if(tmpcurposindex<curposindex){
							curposindex=tmpcurposindex;
							mPlayerCore[CurrentSelectPlayer].SetPtz(MD_RIGHT,MD_RIGHT);
							Log.i(".......","x1 is"+x+"y1 is"+y);
						}
					tmpcurposindex=(y-curposy)/10;
					if(tmpcurposindex>curposindexy){
						curposindexy=tmpcurposindex;
						mPlayerCore[CurrentSelectPlayer].SetPtz(MD_UP,MD_UP);
						Log.i(".......","x1 is"+x+"y1 is"+y);
					}else if(tmpcurposindex<curposindexy){
						curposindexy=tmpcurposindex;
						mPlayerCore[CurrentSelectPlayer].SetPtz(MD_DOWN,MD_DOWN);
						Log.i(".......","x1 is"+x+"y1 is"+y);
					}
					return false;
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					int x=(int)event.getX();
					int y=(int)event.getY();	
						Log.i(".......","x2 is"+x+"y2 is"+y);
						try {
							// Waits 100 ms on the UI thread, then stops all four directions,
							// because the drag may have started any of them.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mPlayerCore[CurrentSelectPlayer].SetPtz(MD_STOP,MD_LEFT);
						mPlayerCore[CurrentSelectPlayer].SetPtz(MD_STOP,MD_RIGHT);
						mPlayerCore[CurrentSelectPlayer].SetPtz(MD_STOP,MD_UP);	
						mPlayerCore[CurrentSelectPlayer].SetPtz(MD_STOP,MD_DOWN);	
						return false;
				}
				return false;
			}
			return false;
		}
		return false;
	}
	public int GetPlayerState(int i){
		// A null slot reads as Statue_InitOK.
		if(mPlayerCore[i]!=null){
	    return mPlayerCore[i].GetPlayerState();
		}else{
			return Statue_InitOK;
		}
	}
	/**
	 * Runs on the background thread. Each message is a new Message with the state in what and the
	 * pane in arg1. Any exception, including an interrupt during sleep, is printed and ends the
	 * loop for good.
	 */
	public void GetPlayerStateThread(){
		int ret;
		try {
			Log.i("GetPlayerStateThread first", "player statu is:");
			while(ThreadisTrue){
				if(IsinPlayerView){
					for(int i1=0;i1<4;i1++){
						ret=GetPlayerState(i1);
							Message message = new Message();  
							message.what=ret;
							message.arg1=i1;
							myhandler.sendMessage(message);
							// Broken-link states are also sent to myhandler1 for reconnection, in
							// addition to the status update above.
							if(ret==Statue_NetStoped||ret==Statue_ConnectFail||ret==Statue_VideoNodata||ret==SDKError.Exception_ERRO){
							Message message1 = new Message();  
							message1.what=ret;
							message1.arg1=i1;
							myhandler1.sendMessage(message1);
							}
					}
					
				}
				Thread.sleep(500);
			}
		 } catch (Exception e) {  
			 e.printStackTrace();  
		 }
	}
	/**
	 * Landscape hides the status, title, ad and bottom bars so the video fills the screen;
	 * portrait shows them again. Android calls this only if the activity declares that it handles
	 * orientation changes itself; otherwise it recreates the activity.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) { 
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			StatuLinear.setVisibility(View.GONE);
			if(TitleLinear!=null){
				TitleLinear.setVisibility(View.GONE);
			}
			
			if(Adlinear!=null)
			Adlinear.setVisibility(View.GONE);
			
			
			if(mCLinear!=null)
				mCLinear.setVisibility(View.GONE);
			
			if(mPlayLinear!=null)
				mPlayLinear.setVisibility(View.GONE);
		}
		else{
			StatuLinear.setVisibility(View.VISIBLE);
			if(TitleLinear!=null){
				TitleLinear.setVisibility(View.VISIBLE);
			}if(Adlinear!=null)
			Adlinear.setVisibility(View.VISIBLE);
			
			
			if(mCLinear!=null)
				mCLinear.setVisibility(View.VISIBLE);
			
			if(mPlayLinear!=null)
				mPlayLinear.setVisibility(View.VISIBLE);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Release();
			// Returning true consumes the key, so Release decides when the activity finishes.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Stops polling and shows dialog 0. A worker thread then copies the panes into the playbacks
	 * list, saves history and favorites, stops every player, and signals backHandler to dismiss
	 * the dialog and finish.
	 */
	public void Release(){
		ThreadisTrue=false;
		
		showDialog(0);
		Thread t = new Thread() {
			public void run() {
				StreamData.myPlaybacksRecList.clear();
				for(int i=0;i<4;i++){
					StreamData.myPlaybacksRecList.add(i, CurrentRecord[i]);
				}
	   			SaveRecord.saveRecordXml(StreamData.RecordXmlname, StreamData.myHistoryRecList);
				SaveRecord.saveRecordXml(StreamData.FavoriteXmlname, StreamData.myFavoriteRecList);
				for(int i=0;i<4;i++){
					mPlayerCore[i].Player_Stop();
				}
				backHandler.sendEmptyMessage(1);
			}
		};
		t.start();
		
	}
	@Override
	protected void onDestroy() {
		ThreadisTrue=false;
		// Cancels any PTZ repeat before the players are released.
		stopPtzTimer();
		Log.w("onDestroy", "onDestroy...>>mPlayerCore[i] = null");
			for(int i=0;i<4;i++){
				// Slots are set to null after release, so GetPlayerState reads them as
				// Statue_InitOK.
				mPlayerCore[i].Player_Realse();
				mPlayerCore[i]=null;
			}
		super.onDestroy();
	}

	/**
	 * The OK button only closes the dialog; a new dialog opens each time a poll result reaches one
	 * of these cases.
	 */
	private void openOptionsDialog(String MessageTip) {  
		new AlertDialog.Builder(LivePreviewActivity.this)   
	    .setTitle(getResources().getString(R.string.Message))   
	    .setMessage(MessageTip)   
	    .setPositiveButton(getResources().getString(R.string.Okao),   
	      new DialogInterface.OnClickListener()   
	    {
			public void onClick(DialogInterface dialog, int i) {
				
			}   
	     })   
	    .show();   
	}

@Override
protected void onPause() {
	// Runs whenever the activity leaves the foreground, including when HistoryActivity opens, so
	// history and favorites are saved then as well.
	SaveRecord.saveRecordXml(StreamData.RecordXmlname, StreamData.myHistoryRecList);
	SaveRecord.saveRecordXml(StreamData.FavoriteXmlname, StreamData.myFavoriteRecList);
	super.onPause();
}
	/**
	 * Set in initViews; stays null if the layout has no ad view.
	 */
	private AdView adView=null;
	/**
	 * Created in setViews; Release's worker thread posts to it once its work is done.
	 */
	private Handler backHandler;

}
