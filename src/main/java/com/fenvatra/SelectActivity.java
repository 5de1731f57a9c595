/*
 * Shows a grid of buttons, one per RF module row stored in a local SQLite database for the current
 * box IP, plus a fixed "All" group button, and routes each tap to a control screen chosen by the
 * row's model code. On creation it joins a fixed Wi-Fi access point and keeps the SSID that was
 * connected before, which onDestroy re-enables. onResume reads the box IP from shared preferences
 * and the port from resources, then update_Light refills the three parallel lists id, idName and
 * tagModel that the inner adapter reads by position. Taps on the Add button and on grid buttons
 * first open a TCP socket to IP:Port with a one-second timeout on a worker thread. The next
 * activity starts only if that connect succeeds; otherwise a toast is posted to the UI thread. A
 * long press on a non-group button offers modify or delete, and delete removes the row and
 * rebuilds the grid.
 */
package com.fenvatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class SelectActivity extends Activity {
	GridView gridView;
	
	/**
	 * The three lists are parallel: index i in id, idName and tagModel describes the same button.
	 * update_Light clears and refills all three together, and the adapter sizes the grid from
	 * idName.size().
	 */
	ArrayList<String> id=new ArrayList<String>();
	ArrayList<String> idName=new ArrayList<String>();
	ArrayList<String> tagModel=new ArrayList<String>();
	
	String DB_Name = "fenvatra.db";
	/**
	 * Set in onResume before any button can be tapped; used both as the database filter in
	 * update_Light and as the socket target of every reachability check.
	 */
	String IP; // Box IP
	int Port; // Box port

	/**
	 * Preferences file "SETTING"; only its "IP" key is read here, with a string resource as the
	 * fallback.
	 */
	SharedPreferences setting; // Box IP port configruation
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // call this function must be before Content view
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);        
        setContentView(R.layout.activity_select);
        
        setting = getSharedPreferences("SETTING", MODE_PRIVATE); // Setting BOX IP port
        
		/*----- Add Button -----*/
        Button BTN_Add =(Button)findViewById(R.id.Select_BTN_Add);
        Drawable dr_BTN_Add = getResources().getDrawable(R.drawable.btn_add);
        BTN_Add.setCompoundDrawablesWithIntrinsicBounds(null, dr_BTN_Add,null, null);
        BTN_Add.setBackgroundDrawable(getResources().getDrawable(R.layout.btn_white));
        
        /* Add button to add new device
         1.connect AP
         2.Add device activity
         */
        // Connect to AP()
        lastSSID = connectToAP("WiFi-X","1234567890");
        
        // The probe runs on a worker thread because connect can block for up to the 1000 ms
        // timeout. LightSetActivity is opened only when the connection succeeds.
        BTN_Add.setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick(View v) {
				new Thread(new Runnable(){
					@Override
					public void run() {
						Socket socket = new Socket();
	        	        InetSocketAddress isa = new InetSocketAddress(IP,Port);
		        	    try {
		        	    	// Check Socket
		        	    	socket.connect(isa, 1000);
		        	    	// The socket is only a reachability check; nothing is sent, so it is
		        	    	// closed straight after connecting.
		        	    	socket.close();
		        	    	// Jump to Light_Setting
		        	    	Intent i = new Intent();
		                	i.setClass(SelectActivity.this, LightSetActivity.class);
		                	startActivity(i);
		        	    }catch(IOException e){
							// The toast is shown on the UI thread, so this worker thread ends.
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									Toast_Display("WiFi-Box("+IP+") is not active!");
								}
							});
		        	    }
					}
				}).start();
        	}
        });
    }

    @Override
    public void onResume() {   	
    	// Select WiFi-BOX IP
    	IP = setting.getString("IP",getString(R.string.default_IP));
    	// Unlike IP, the port is not read from preferences and always comes from the default
    	// resource.
    	Port = Integer.valueOf(getString(R.string.default_Port));
    	
    	// Display the Light button
		update_Light();
		
    	// The IP must be loaded before update_Light, because the query filters rows by it.
    	super.onResume();
    }

    @Override
    public void onPause() {    	
		super.onPause();
	}

    @Override
    public void onDestroy() {
    	// WiFi resume to previos AP
    	resumeToAP(lastSSID);
    	
		super.onDestroy();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// Rebuilding the adapter on rotation matters because getView derives button and icon sizes
    	// from the current display size and orientation.
    	update_Light();
    	super.onConfigurationChanged(newConfig);
    }

	/**
	 * Rebuilds the grid from scratch: it queries the rows for the current IP ordered by remark,
	 * refills the parallel lists, appends the "All" group as the last entry and installs a new
	 * adapter. With no matching rows the grid still shows the single "All" button.
	 */
	public void update_Light() {
		mySQLHelp sqlHelp = new mySQLHelp(SelectActivity.this,DB_Name); // 第二個參數為DB_Name
		SQLiteDatabase sqlDB = sqlHelp.getWritableDatabase();
		// select * returns columns in table order (idx, ip, hid, gid, model, remark), so index 2
		// is hid, 4 is model and 5 is remark. For example, a row (1, ip, "A1", "3", "4", "Hall")
		// yields id "A1", tagModel "4" and label "Hall".
		Cursor sqlCur = sqlDB.rawQuery("select * from rf_module_info where ip=? order by remark", new String[]{IP});
		
		// Clear buffer
		id.clear();
		idName.clear();
		tagModel.clear();
		
    	// moveToFirst returns false on an empty result, so the do/while body never runs on a
    	// missing row.
    	if(sqlCur.moveToFirst()){//查詢成功,移至第一筆資料
    		do{
    			id.add(sqlCur.getString(2));
    			idName.add(sqlCur.getString(5));
    			tagModel.add(sqlCur.getString(4));
    		}while(sqlCur.moveToNext());
    	}
    	// Add All Group
    	id.add("15"); // All Group GID=15
    	// This row is the only one with tagModel "Group", which the click, icon and long-press
    	// code all test for.
    	idName.add("All");
    	tagModel.add("Group");

    	gridView = (GridView) findViewById(R.id.gridView);
        gridView.setAdapter(new ButtonAdapter(this,id,idName,tagModel));

		// Closing the cursor after the adapter is set is fine, because the adapter reads only the
		// lists, never the cursor.
		sqlCur.close(); // 釋放空間
    	sqlDB.close();
    	sqlHelp.close();	
	}
    
	/*---------- Button Adapter ----------*/
	 public class ButtonAdapter extends BaseAdapter
	 {
	  private Context mContext;
	  
	  /**
	   * Only the context is kept; getCount and getView read the activity's own lists, which
	   * update_Light refills in place.
	   */
	  public ButtonAdapter(Context c,ArrayList<String> id,ArrayList<String> idName,ArrayList<String> tagModel)
	  {
	   mContext = c;	   
	  }

	@Override
	public int getCount() {  // 按鈕個數
		return idName.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {		
		return position; // Not used here
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Get system setting Display Haight
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		
		// Worked example for a 1080x1920 portrait screen: button 337 px wide (1080/3.2) and 274 px
		// high (1920/7); icon 180 px wide (1080/6) and 160 px high (1920/12). In landscape the
		// heights divide by 3 and 6 instead.
		int btn_width=(int)(width/3.2);
		int btn_heigth;
		if(getResources().getConfiguration().orientation ==	Configuration.ORIENTATION_LANDSCAPE)
		{
			btn_heigth=height/3; // 3 is Temp number
		}
		else
		{
			btn_heigth=height/7; // 7 is Temp number
		}
		int btn_img_width=width/6;
		int btn_img_heigth;
		if(getResources().getConfiguration().orientation ==	Configuration.ORIENTATION_LANDSCAPE)
		{
			btn_img_heigth=height/6; // 6 is Temp number
		}
		else
		{
			btn_img_heigth=height/12;
		}
		Button btn;

		// Size, padding and text size are set only on newly created buttons, so a recycled button
		// keeps its earlier values. Text, icon, id, tag and listeners are reset below on every
		// call.
		if (convertView == null)
		{			
			btn = new Button(mContext);
					
			/* Size in pixels */
			btn.setLayoutParams(new GridView.LayoutParams(btn_width,btn_heigth));

			/* Set the distance each button */
			btn.setPadding(8, 8, 8, 8);
			// setTextSize(float) takes scaled-pixel units, so on a 1080 px-wide screen the text is
			// 33 sp.
			btn.setTextSize(width/32);
		}
		else
		{   
			btn = (Button) convertView;
		}
		
		btn.setText(idName.get(position));
		btn.setTextColor(Color.WHITE); // Text color
		btn.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
		
		// Button image resize
		if(tagModel.get(position).equals("Group"))
		{
			// Model codes map to icons: "Group" uses the group icon and background; "1", "2" and
			// "3" use the single icon; "4" dual; "5" color; any other code falls through to the
			// socket icon.
			Drawable dr_image_group = new BitmapDrawable(resizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_group), btn_img_width, btn_img_heigth));
			btn.setCompoundDrawablesWithIntrinsicBounds(null, dr_image_group, null, null); // order: left,top,right,bottom
			btn.setBackgroundDrawable(getResources().getDrawable(R.layout.btn_back_group));
		}
		else if(tagModel.get(position).equals("1") || tagModel.get(position).equals("2") || tagModel.get(position).equals("3"))
		{
			Drawable dr_image_single = new BitmapDrawable(resizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_single), btn_img_width, btn_img_heigth));
			btn.setCompoundDrawablesWithIntrinsicBounds(null, dr_image_single, null, null); // order: left,top,right,bottom
			btn.setBackgroundDrawable(getResources().getDrawable(R.layout.btn_back));
		}
		else if(tagModel.get(position).equals("4"))
		{
			Drawable dr_image_dual = new BitmapDrawable(resizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_dual), btn_img_width, btn_img_heigth));
			btn.setCompoundDrawablesWithIntrinsicBounds(null, dr_image_dual, null, null); // order: left,top,right,bottom
			btn.setBackgroundDrawable(getResources().getDrawable(R.layout.btn_back));
		}
		else if(tagModel.get(position).equals("5"))
		{
			Drawable dr_image_color = new BitmapDrawable(resizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_color), btn_img_width, btn_img_heigth));
			btn.setCompoundDrawablesWithIntrinsicBounds(null, dr_image_color, null, null); // order: left,top,right,bottom
			btn.setBackgroundDrawable(getResources().getDrawable(R.layout.btn_back));
		}
		else
		{
			Drawable dr_image_socket = new BitmapDrawable(resizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.socket), btn_img_width, btn_img_heigth));
			btn.setCompoundDrawablesWithIntrinsicBounds(null, dr_image_socket, null, null); // order: left,top,right,bottom
			btn.setBackgroundDrawable(getResources().getDrawable(R.layout.btn_back));
		}
		
		/* Button id is the list position */
		btn.setId(position);
		/* Button flag related */
		btn.setTag(tagModel.get(position));
		/* Button click event */
		btn.setOnClickListener(new OnClickListener(){
        	// position is final and captured per button, so each listener reads the list entries
        	// for its own row at the time of the click, not when the view was built.
        	@Override
        	public void onClick(final View v) {
				new Thread(new Runnable(){
					@Override
					public void run() {
						Socket socket = new Socket();
	        	        InetSocketAddress isa = new InetSocketAddress(IP,Port);
		        	    try {
		        	    	// Check Socket
		        	    	socket.connect(isa, 1000);
		        	    	socket.close();
		        	    	
		        	    	// Jump to Light_Control
		        	    	Button b = (Button)v;
		        	    	// The name sent along is the button's current text, which getView set
		        	    	// from idName at this position.
		        	    	Bundle bundle = new Bundle();
		        	    	
		        	    	// 0xf is "All Group" GID
		        	    	if(tagModel.get(position).equals("Group"))
		        	    	{
		        	    		// Only the appended "All" row has the "Group" model, so it is the
		        	    		// only one sent as a group ID (id "15"); every stored module is
		        	    		// addressed by its hardware ID.
		        	    		bundle.putString("IDType", "Group ID");
		        	    	}
		        	    	else
		        	    	{
		        	    		bundle.putString("IDType", "Hardware ID");
		        	    	}
		        	    	
		                	bundle.putString("Id", id.get(position));
		                	bundle.putString("Name", b.getText().toString());
		                	bundle.putString("Model", tagModel.get(position));
		                	Intent i = new Intent();
		                	// Routing by model: "1", "2" and "3" go to SingleActivity, "5" to
		                	// ColorActivity, "4" and "Group" to OperationActivity, and anything
		                	// else to ACPlugActivity. For example, a model "4" module opens
		                	// OperationActivity with IDType "Hardware ID".
		                	if(tagModel.get(position).equals("1") || tagModel.get(position).equals("2") || tagModel.get(position).equals("3"))
		                	{
		                		i.setClass(SelectActivity.this, SingleActivity.class);
		                	}
		                	else if(tagModel.get(position).equals("5"))
		                	{
		                		i.setClass(SelectActivity.this, ColorActivity.class);
		                	}
		                	else if(tagModel.get(position).equals("4") || tagModel.get(position).equals("Group"))
		                	{
		                		i.setClass(SelectActivity.this, OperationActivity.class);
		                	}
		                	else
		                	{
		                		i.setClass(SelectActivity.this, ACPlugActivity.class);
		                	}

		                	i.putExtras(bundle);
		                	startActivity(i);
		        	    }catch(Exception e){
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									Toast_Display("WiFi-Box("+IP+") is not active!");
								}
							});
		        	    }
					}
				}).start();
        	}
        });
		/*
		 *  Long click(Long button) to choose  modify or delete button
		 *  1.Modify button operation
		 *  2.Delete button operation
		*/
		btn.setOnLongClickListener(new OnLongClickListener(){
			// Index 0 is Modify and index 1 is Delete, matching the cases of the switch below.
			final CharSequence[] items ={getResources().getString(R.string.DLG_Modify),getResources().getString(R.string.DLG_Delete)};
			@Override
			public boolean onLongClick(final View v) {
				// The "All" group cannot be modified or deleted; returning false for it leaves the
				// long press unhandled.
				if(!tagModel.get(position).equals("Group"))
				{
					AlertDialog.Builder dlg =new AlertDialog.Builder(v.getContext());
					dlg.setTitle(getResources().getString(R.string.DLG_Action));
					dlg.setItems(items,new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,int which){
							Button b = (Button)v;
							switch (which)
							{
							case 0:
								{
				        	    	Bundle bundle = new Bundle();
									// Send ID
									bundle.putString("Id", id.get(position));
									bundle.putString("Name", b.getText().toString()); // Send Name
									bundle.putString("Model", tagModel.get(position)); // Send Model
									
									// Change Name & Model
									Intent i = new Intent();
									// LightModifyActivity receives the same Id, Name and Model
									// keys as the control screens.
									i.setClass(SelectActivity.this, LightModifyActivity.class);
									i.putExtras(bundle);
									startActivity(i);
								}
								break;
							case 1:
								{
									mySQLHelp sqlHelp = new mySQLHelp(v.getContext(), DB_Name); // 第二個參數為DB_Name
									SQLiteDatabase sqlDB = sqlHelp.getWritableDatabase();												
									// Matching on both hid and ip means that a module with the
									// same hid stored under a different box IP is kept, while
									// every row sharing this hid and IP is removed.
									sqlDB.execSQL("delete from rf_module_info where hid=? and ip=?", new Object[]{id.get(position), IP});
									// update_Light opens its own connection and re-reads the
									// table, so the deleted row disappears and the positions of
									// the remaining buttons shift down.
									update_Light(); // Update Display
									sqlDB.close();
									sqlHelp.close();
								}
								break;
							default:
								break;
							}
						}
					});
					AlertDialog dialog = dlg.create();
					dialog.show();
					// The menu consumes the long press, so no click follows it.
					return true;
				}
				return false;
			}
		});
		return btn;
	 }
	}
	/*
	 * resizeBitmap
	 * image resize(image origin, new width, new height)
	 * return: resize image
	*/
	public static Bitmap resizeBitmap(Bitmap bitmap,int newWidth, int newHeight)
	{
		// The width and height are scaled independently, so the aspect ratio is not kept. For
		// example, 200x100 scaled to 180x160 uses factors 0.9 and 1.6. Passing true to
		// createBitmap turns on filtering while scaling.
		int oldWidth = bitmap.getWidth();
		int oldHeight = bitmap.getHeight();		
		// calculate the scale
		float scaleWidth = ((float) newWidth) / oldWidth;
		float scaleHeight = ((float) newHeight) / oldHeight;
		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the Bitmap
		matrix.postScale(scaleWidth, scaleHeight);
		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, oldWidth, oldHeight, matrix, true);	
		return resizedBitmap;
	}
    /* Toast_Display
     * display Toast message
     * return: NULL
     */
    public void Toast_Display(String msg){
		// Toasts must be shown from the UI thread, which is why the worker threads above wrap this
		// call in runOnUiThread.
		Toast.makeText(SelectActivity.this, msg, Toast.LENGTH_SHORT).show();
	}
    /* Debug use code */
    public void toLog(String logStr){
		// Uses verbose level with the tag "Folus_Debug", the same tag that getScanResultSecurity
		// logs under at info level.
		Log.v("Folus_Debug","Folus=> " + logStr);
    }
    /* Sleep millisecond function
     *  input unit millisecond 
     */
	public void Delay_ms(long delay){
		try {
			// Blocks the calling thread; connectToAP calls it during onCreate, so its wait loop
			// pauses the UI thread.
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}	
	}
	/* Get local IP Address (first non-loopback IPv4 address) */
	public String getLocalIpAddress() { 
	        try { 
	            // The result depends on the order in which interfaces and their addresses are
	            // enumerated. It returns null when no address matches or when enumeration throws.
	            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); 
	            while (nis.hasMoreElements()) {
	                NetworkInterface ni = nis.nextElement();
	                Enumeration<InetAddress> ias = ni.getInetAddresses();
	                while (ias.hasMoreElements()) { 
						InetAddress ia = ias.nextElement();
	                    if (!ia.isLoopbackAddress() && ia instanceof Inet4Address) {
	                        return ia.getHostAddress();
	                    }
	                } 
	            } 
	        } catch (SocketException e) {
	        	e.printStackTrace();
	        }
		return null;
	}
	/* IP convert to integer
	 * return: integer 
	 */
	public static long ip2long(String ip) {
	    //将ip地址转化为长整型数
	    String[] ips = ip.split("[.]");
	    long num = 0;
	    for(int i = 0;i<ips.length;i++){
	        int power = 3-i ;
	        num += (long)(Integer.parseInt(ips[i])%256 * Math.pow(256,power));
	    }
	    return num;
	}
	/* long convert to IP string 
	 * return: IP in string format
	 */
	public static String long2ip(long num) {
	    //将长整型数转化为ip地址
	    StringBuffer ip = new StringBuffer();
	    long[] ips=new long[4];

	    // Each mask isolates one byte, lowest first, so ips[0] becomes the last octet.
	    ips[0] = num & 0x000000ff;
	    ips[1] = (num & 0x0000ff00)>>8;
	    ips[2] = (num & 0x00ff0000)>>16;
	    ips[3] = (num & 0xff000000)>>24;
	    

	    for(int i =0;i <4;i++){
	        if(i>0){
	            ip.insert(0,".");
	        }
	        ip.insert(0,Long.toString(ips[i],10));
	    }
	    return ip.toString();
	}
	/*--------------------------------------------------------------------------------
	/ Connect to AP related function usage
	/* 
	/* Connect to AP
	/*	ssid:  AP SSID
	/*	passkey: AP password
	/*	return: Last SSID
	/*--------------------------------------------------------------------------------
	*/
	String lastSSID;
	
	/**
	 * Configured networks store their SSID in quotes, so the bare name returned by connectToAP is
	 * re-quoted before comparing. Each match is enabled with disableOthers set to true, which
	 * moves the device off the box's access point.
	 */
	public void resumeToAP(String SSID){
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		// Wi-Fi that is off lists no configured networks (null), so there is nothing to resume.
		if (configs == null)
			return;
		for (WifiConfiguration config : configs) {
		  if (config.SSID.equals("\"" + SSID + "\"")) {
		    if (wifiManager.enableNetwork(config.networkId, true)) {
		    	toLog("SSID: " + SSID + " resume success.");
		    }
		  }
		}
	}
	
	/**
	 * Turns Wi-Fi on if needed and records the current SSID. For each scan result whose SSID
	 * equals the target, it enables a matching saved configuration. Failing that, it builds and
	 * adds a new configuration for the security mode advertised in the scan. It returns the SSID
	 * that was connected before switching.
	 */
	public String connectToAP(String SSID,String passkey){
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration wifiConfiguration = new WifiConfiguration();
		String networkSSID = "\""+ SSID +"\"";
		String networkPass = "\""+ passkey +"\"";		
		String lastSsid;
		boolean connect = false; // recognize try connect success flag
		
		toLog("======= Connect AP =========");
		
		/* if WiFi is off and turn on WiFi */
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
			toLog("# WiFi starting...");
			int waited = 0;
			// waited++ < 30 allows at most 30 polls of 100 ms. If Wi-Fi is still off afterwards,
			// the method carries on anyway.
			while(!wifiManager.isWifiEnabled() && waited++ < 30){ // wait until WiFi enable, 3 s at most
				Delay_ms(100);
			}
			toLog("# WiFi started.");
		}
		
		/* Get exist Connection SSID, without the quotes that WifiInfo puts around it */
		lastSsid= wifiManager.getConnectionInfo().getSSID().replace("\"", "");
		
		List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();
		// These are the results of the last scan the system already has; no new scan is started,
		// so an access point that was not yet seen is simply not found.
		List<ScanResult> wifiList = wifiManager.getScanResults();
		for (ScanResult result : wifiList){ // Scan result List to compare want AP SSID
			// Scan results hold the bare SSID, while saved configurations hold it quoted, which is
			// why the inner loop compares against networkSSID.
			if (result.SSID.equals(SSID)){ // have find device AP SSID			
				connect=false;
				toLog("Find SSID:"+SSID);
				
				for (WifiConfiguration config : wifiConfigurationList){ // Exist Wi-Fi Configuration List
					if (config.SSID.equals(networkSSID)){ // check if Wi-Fi exist Configuration List
						// A saved configuration was found, so the code below that adds a new one
						// is skipped.
						connect=true;
						if (wifiManager.enableNetwork(config.networkId, true)){ // Enable config success
							toLog("Connect success."); // Connect success through last Wi-Fi configuration
						}
						else{
							toLog("Connect fail."); // Connect fail through last Wi-Fi configuration
						}
					}
				}
					
				/* Create Wi-Fi Configuration to connect */
				if (!connect){
					toLog("# Create connect configuration.");
					toLog("# connectToAP: "+SSID);
					toLog(result.SSID + ":" + result.capabilities);
					// "PSK" and "EAP" both fall to the last branch below, so an EAP network is
					// also configured with WPA_PSK.
					String securityMode = getScanResultSecurity(result);
					
					if (securityMode.equalsIgnoreCase("OPEN")) {
						wifiConfiguration.SSID = networkSSID;
						wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			
						// addNetwork returns the new network id or -1. enableNetwork with true
						// disables the other configured networks so that the device joins this
						// one.
						int res = wifiManager.addNetwork(wifiConfiguration);						
						toLog("### OPEN ### add Network returned " + res );
						
						boolean b = wifiManager.enableNetwork(res, true);
						toLog("### OPEN ### enableNetwork returned " + b );
						wifiManager.setWifiEnabled(true);
					}
					else if (securityMode.equalsIgnoreCase("WEP")) {
						wifiConfiguration.SSID = networkSSID;
						wifiConfiguration.wepKeys[0] = passkey;
						wifiConfiguration.wepKeys[1] = passkey;
						wifiConfiguration.wepKeys[2] = passkey;
						wifiConfiguration.wepKeys[3] = passkey;
			
						// Key slot 0 is the transmit key; all four slots hold the same passkey.
						wifiConfiguration.wepTxKeyIndex = 0;
						wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
			
						wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
						wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
						wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
						
						int res = wifiManager.addNetwork(wifiConfiguration);
						toLog("### WEP ### add Network returned " + res );
					
						boolean b = wifiManager.enableNetwork(res, true);
						toLog("### WEP ### enableNetwork returned " + b);
						wifiManager.setWifiEnabled(true);
					}
					else { // WPA/WPA2
						wifiConfiguration.SSID = networkSSID;

						// Android treats a quoted preSharedKey as an ASCII passphrase rather than
						// a raw hex key, hence the quotes added above.
						wifiConfiguration.preSharedKey = networkPass;

						// Marking the network hidden makes the device probe for the SSID directly
						// instead of waiting for its beacon.
						wifiConfiguration.hiddenSSID = true;
						wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
						wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
						wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
						wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
						wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
						wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
						wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
						wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
						
						int res = wifiManager.addNetwork(wifiConfiguration);
						toLog("### WPA ### add Network returned " + res );
						
						wifiManager.enableNetwork(res, true); 
						
						// Persists the added network; the log reports a change only if both the
						// add and the save succeeded.
						boolean changeHappen = wifiManager.saveConfiguration();

						if(res != -1 && changeHappen){
							toLog("### Change happen");
						}else{
							toLog("*** Change NOT happen");
						}
						wifiManager.setWifiEnabled(true);
					}
				}
		    }
		}
		
		// The quotes were stripped when reading, so resumeToAP adds them back for its comparison.
		return lastSsid;
	}
	
	public String getScanResultSecurity(ScanResult scanResult) {
		Log.i("Folus_Debug","* getScanResultSecurity");
	    final String cap = scanResult.capabilities;
	    final String[] securityModes = { "WEP", "PSK", "EAP" };
	    // Scanning from the end checks EAP first, then PSK, then WEP. For example,
	    // "[WPA2-PSK-CCMP][ESS]" yields "PSK", while "[ESS]" matches none and yields "OPEN".
	    for (int i = securityModes.length - 1; i >= 0; i--) {
	        if (cap.contains(securityModes[i])) {
	            return securityModes[i];
	        }
	    }

	    return "OPEN"; 
	}

	/*--------------------------------------------------------------------------------
	/ SQL related function usage
	/* 
	/*--------------------------------------------------------------------------------
	*/
	
	/*---------- SQL Helper ----------*/
	private class mySQLHelp extends SQLiteOpenHelper {
		/**
		 * A database file created at a lower version goes through onUpgrade, which discards all
		 * stored rows.
		 */
		private static final int DB_VERSION = 3;
		/**
		 * Seeds group_name with gids "1" to "7", named Group_1 to Group_7, each with model "0".
		 */
		private static final int Group_COUNT = 7;
		public mySQLHelp(Context context, String name){
			super(context, name, null, DB_VERSION); // 第二個參數為DB_Name
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {			
			int index;
			// Create RF_Module_Info Table(idx:項次,hid:Module ID,Model:模組型號,remark:設備名稱)
			db.execSQL("create table rf_module_info(idx integer primary key,ip text,hid text,gid text,model text,remark text);");
			// Create RF_Group_Name Table(gid:Group ID,Name:群組名稱,modle:群組型號)
			db.execSQL("create table group_name(gid text primary key,group_name text,group_model text);");
			for (index = 1;index<= Group_COUNT;index++){
				db.execSQL("insert into group_name(gid,group_name,group_model) values('"+String.valueOf(index)+"','Group_"+String.valueOf(index)+"','0')");
			}
			Toast_Display("DB is created.");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			int index;
			// Drop Table
			db.execSQL("drop table if exists rf_module_info;");
			db.execSQL("drop table if exists group_name;");
			// Create RF_Module_Info Table(idx:項次,hid:Module ID,Model:模組型號,remark:設備名稱)
			db.execSQL("create table rf_module_info(idx integer primary key,ip text,hid text,gid text,model text,remark text);");
			// Create RF_Group_Name Table(gid:Group ID,Name:群組名稱,modle:群組型號)
			db.execSQL("create table group_name(gid text primary key,group_name text,group_model text);");
			for (index = 1;index<= Group_COUNT;index++){
				db.execSQL("insert into group_name(gid,group_name,group_model) values('"+String.valueOf(index)+"','Group_"+String.valueOf(index)+"','0')");
			}
			Toast_Display("DB is cancel.");
		}
	}
}
