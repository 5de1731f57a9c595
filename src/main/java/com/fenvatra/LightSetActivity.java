/*
 * Adds lights to the local SQLite list, either from a scan of device ids over the protocol or from
 * a typed id. Scan runs on a worker thread, probes each id from ScanFrom to ScanTo, keeps those
 * that answer, and then refills the HID wheel on the UI thread. Stopping the HID wheel copies that
 * device's GID and type from protocol.dev_Info into the GID wheel and model spinner and blinks the
 * light. Add sends the chosen GID to the device and inserts a row, and a scanned id is then taken
 * off the wheel so it is offered once per scan. The inner helper defines the same two tables and
 * default groups.
 */
package com.fenvatra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class LightSetActivity extends Activity {
	String DB_Name = "fenvatra.db";
	/**
	 * Inclusive decimal bounds of the id scan, read from string resources in onCreate.
	 */
	int ScanFrom;
	int ScanTo;
	
	SharedPreferences setting;
	/**
	 * Used by the UI thread, the scan thread and the blink thread; the handlers read dev_Info
	 * indexed by the decimal HID of a scanned device.
	 */
	Protocol protocol = new Protocol();
	
	/**
	 * Scanned ids as decimal strings, e.g. "26"; emptied when a scan starts and shrunk by Add.
	 * Whether it is empty decides which Add path runs.
	 */
	ArrayList<String> wheelItem_HID = new ArrayList<String>();
	ArrayList<String> wheelItem_GID = new ArrayList<String>();
	
	ArrayAdapter<String> adapter; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_lightset);

		// 設置連線資訊.
		setting = getSharedPreferences("SETTING", MODE_PRIVATE);
		protocol.IP = setting.getString("IP", getString(R.string.default_IP));
		// Only the IP comes from saved settings; the port always uses the resource default.
		protocol.Port = Integer.valueOf(getString(R.string.default_Port));
		// 設置 Device ID 搜尋範圍.
		ScanFrom = Integer.valueOf(getString(R.string.default_ScanFrom));
		ScanTo = Integer.valueOf(getString(R.string.default_ScanTo));

		final Button BTN_Back = (Button)findViewById(R.id.BTN_Back_LS);
		final Button BTN_Add = (Button)findViewById(R.id.BTN_Add_LS);
		final Button BTN_Scan = (Button)findViewById(R.id.BTN_Scan_LS);
		final Spinner SP_Model = (Spinner)findViewById(R.id.SP_Model_LS);
		
		final EditText ET_LightName = (EditText)findViewById(R.id.ET_LightName_LS);
		final EditText ET_HID = (EditText)findViewById(R.id.ET_HID_LS);
		final WheelView WV_HID = (WheelView)findViewById(R.id.WV_HID_LS);
		final WheelView WV_GID = (WheelView)findViewById(R.id.WV_GID_LS);
		
		mySQLHelp sqlHelp = new mySQLHelp(this, DB_Name);	
		SQLiteDatabase sqlDB = sqlHelp.getWritableDatabase();
		Cursor sqlCur;
		// 讀取群組資訊.
		sqlCur = sqlDB.query("group_name", new String[]{"gid"}, null, null, "gid", null, "gid");
		// The wheel lists "1" up to the row count rather than the stored gid values, so position p
		// stands for GID p+1; an empty table leaves the wheel without an adapter.
		if (sqlCur.moveToFirst()) {
			for (int i=1; i<=sqlCur.getCount(); i++) {
				wheelItem_GID.add(String.valueOf(i));
			}	
			
			// Update GID.
			update_Wheel(this, WV_GID, wheelItem_GID, 36, false);
		}
		sqlCur.close();		
		sqlDB.close();
		sqlHelp.close();
		
		//產生一個Adapter物件，內容選項從陣列中取得，然後指定樣式為Android內建樣式
		adapter = new ArrayAdapter<String>(
				this,
				android.R.layout.simple_spinner_item,
				new String[]{"Unkown", "Tube", "Downlight", "Bulb", "CCT Tube", "RGBW", "Plug"});	
		// Spinner positions 0 to 6 serve as model codes: Add stores the position in the model
		// column, and a scanned device_Type selects the entry at the same index, so type "2" shows
		// "Downlight".
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SP_Model.setPrompt("Device Model");
		SP_Model.setAdapter(adapter);
		
		
		// 「return」按鈕.
		BTN_Back.setOnClickListener(new OnClickListener() {						 	
			@Override
			public void onClick(View v) {
				finish();
			}								 
		});
		
		
		// 「add」按鈕.
		BTN_Add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mySQLHelp sqlHelp = new mySQLHelp(v.getContext(), DB_Name);	
				SQLiteDatabase sqlDB = sqlHelp.getWritableDatabase();
				ContentValues sqlValue = new ContentValues();
				
				// 判斷是否有 Rx 回應, 有回應才新增資料.
				if (wheelItem_HID.size() > 0) {
					// Ids go as upper-case hex, e.g. HID "26" as "1A" and GID "3" as "3".
					if (protocol.GID_Set(
							Integer.toHexString(Integer.valueOf(wheelItem_HID.get(WV_HID.getCurrentItem()))).toUpperCase(),
							Integer.toHexString(Integer.valueOf(wheelItem_GID.get(WV_GID.getCurrentItem()))).toUpperCase())) {
						// On success the row records the GID chosen on the wheel.
						sqlValue.put("ip", protocol.IP);
						sqlValue.put("hid", wheelItem_HID.get(WV_HID.getCurrentItem()));
						sqlValue.put("gid", wheelItem_GID.get(WV_GID.getCurrentItem()));
						sqlValue.put("model", String.valueOf(SP_Model.getSelectedItemPosition()));
						sqlValue.put("remark", ET_LightName.getText().toString());
						
						if (sqlDB.insert("rf_module_info", null, sqlValue) == -1) {
							Toast_Display("DB save error.");
						}
						sqlValue.clear();
						
						sqlDB.close();
						sqlHelp.close();
					}
					else {
						Toast_Display("GID can't write to lighting device.");
						
						// On failure the row is still inserted, but with the GID held in dev_Info
						// for this id instead of the wheel choice.
						sqlValue.put("ip", protocol.IP);
						sqlValue.put("hid", wheelItem_HID.get(WV_HID.getCurrentItem()));
						sqlValue.put("gid", protocol.dev_Info[Integer.parseInt(wheelItem_HID.get(WV_HID.getCurrentItem()))].GID);
						sqlValue.put("model", String.valueOf(SP_Model.getSelectedItemPosition()));
						sqlValue.put("remark", ET_LightName.getText().toString());

						if (sqlDB.insert("rf_module_info", null, sqlValue) == -1) {
							Toast_Display("DB save error.");
						}
						sqlValue.clear();
						
						sqlDB.close();
						sqlHelp.close();
					}
										
					// Removes the entry at the wheel's current position, the one just saved, so it
					// is not offered again until the next scan.
					wheelItem_HID.remove(WV_HID.getCurrentItem());
					
					// Update HID.
					update_Wheel(v.getContext(), WV_HID, wheelItem_HID, 36, false);
					
					// 如果還有資料則更新顯示資料.
					if (wheelItem_HID.size() > 0) {
						ET_HID.setText(wheelItem_HID.get(0));						
					}
					else {
						ET_HID.setText("");
					}
					ET_LightName.setText("");
										
					// 更新 WheelView 位置.
					WV_HID.setCurrentItem(0);
					
					if (wheelItem_HID.size() > 0) {
						WV_GID.setCurrentItem(
								Integer.parseInt(protocol.dev_Info[Integer.parseInt(wheelItem_HID.get(WV_HID.getCurrentItem()))].GID)-1);
						SP_Model.setSelection(
								Integer.parseInt(protocol.dev_Info[Integer.parseInt(wheelItem_HID.get(WV_HID.getCurrentItem()))].device_Type));
					}
					else {
						SP_Model.setSelection(0);
					}
				}
				else {
					// With no scan results, the HID comes from the text box as a decimal number.
					// The row is saved before the device is told, and it is kept even if GID_Set
					// fails. An empty or non-numeric box saves nothing and toasts.
					String typed_HID;
					try {
						// For example a typed "26" goes to the device as "1A", while the hid
						// column keeps the typed "26".
						typed_HID = Integer.toHexString(Integer.valueOf(ET_HID.getText().toString())).toUpperCase();
					} catch (NumberFormatException e) {
						Toast_Display("HID must be a decimal number.");
						sqlDB.close();
						sqlHelp.close();
						return;
					}
					sqlValue.put("ip", protocol.IP);
					sqlValue.put("hid", ET_HID.getText().toString());
					sqlValue.put("gid", wheelItem_GID.get(WV_GID.getCurrentItem()));
					sqlValue.put("model", String.valueOf(SP_Model.getSelectedItemPosition()));
					sqlValue.put("remark", ET_LightName.getText().toString());
					
					if (sqlDB.insert("rf_module_info", null, sqlValue) == -1) {
						Toast_Display("DB save error.");
					}
					sqlValue.clear();
					
					sqlDB.close();
					sqlHelp.close();
					
					// The GID goes as lower-case hex here, which for GIDs 1 to 9 is the same
					// single digit.
					if (!protocol.GID_Set(
							typed_HID,
							Integer.toHexString(Integer.valueOf(wheelItem_GID.get(WV_GID.getCurrentItem()))))) { 

						Toast_Display("GID can't write to lighting device.");
					}
					
					// The form is cleared whatever the save and send returned.
					ET_HID.setText("");
					ET_LightName.setText("");
					SP_Model.setSelection(0);
				}
			}								 
		});

		
		// HID WheelView 滾動停止後, 去做的動作.
		final OnWheelScrollListener scrolledListener_HID = new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// Runs once the wheel comes to rest: the GID wheel moves to dev_Info's GID minus
				// one, and the HID box and spinner take that id and its device_Type.
				WV_GID.setCurrentItem(
						Integer.parseInt(protocol.dev_Info[Integer.parseInt(wheelItem_HID.get(WV_HID.getCurrentItem()))].GID)-1);
				ET_HID.setText(wheelItem_HID.get(WV_HID.getCurrentItem()));
				SP_Model.setSelection(Integer.parseInt(protocol.dev_Info[Integer.parseInt(wheelItem_HID.get(WV_HID.getCurrentItem()))].device_Type));
				
				// Blinks the chosen light so the user can find it. Four commands alternate
				// "0","1","0","1" with 100 ms between them, about 400 ms in all, on a separate
				// thread so the pauses don't hold up the UI. The light is taken here, so an Add
				// during the blink can't change which one blinks.
				final String blink_HID = Integer.toHexString(Integer.valueOf(wheelItem_HID.get(WV_HID.getCurrentItem()))).toUpperCase();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Show lighting device is change.
						for (int i=0; i<4; i++) {
							protocol.Switch_Set(blink_HID, String.valueOf(i%2));
							
							Delay_ms(100);
						}
					}
				}).start();
			}					
		};
		WV_HID.addScrollingListener(scrolledListener_HID);
		
		// 「Scan」按鈕.
		BTN_Scan.setOnClickListener(new OnClickListener() {
			ProgressDialog pd;

			@Override
			public void onClick(final View v) {
				// Clearing the list before the thread starts makes each scan replace the earlier
				// results instead of adding to them.
				pd = ProgressDialog.show(v.getContext(), "Scan", "Scan light device...");               
                wheelItem_HID.clear();

                new Thread(new Runnable() {
					@Override
					public void run() {
                		// 掃描指定範圍內的裝置.
		                for (int i=ScanFrom; i<=ScanTo; i++) {
							// Both calls take upper-case hex, e.g. i = 26 as "1A"; Device_Read
							// runs only after Device_Scan succeeds, and only ids passing both are
							// kept, stored as decimal.
							if (protocol.Device_Scan(Integer.toHexString(i).toUpperCase(Locale.getDefault())) && protocol.Device_Read(
									Integer.toHexString(i).toUpperCase(Locale.getDefault()))) {
							    wheelItem_HID.add(String.valueOf(i));
							}
						}

		                pd.dismiss();
		                // Wheel views must be changed on the UI thread, so the refresh is posted
		                // to the clicked view rather than run on the scan thread.
		                v.post(new Runnable() {
							@Override
							public void run() {
								// Update HID.
				                update_Wheel(v.getContext(), WV_HID, wheelItem_HID, 36, false);
				                // 設置起始選項.
				                WV_HID.setCurrentItem(wheelItem_HID.size()-1);
				                WV_HID.setCurrentItem(0);
							}
		                });
					}
                }).start();
			}								 
		});
		
	}

	// 「destroy」時, 釋放 protocol 物件.
	@Override
	public void onDestroy() {
		Log.v("Light Tuner Debug", "onDestroy");
		protocol = null;		
		super.onDestroy();
	}


    // 顯示簡易控制訊息.
    public void Toast_Display(String text) {
    	Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }


    // 更新 Wheel 顯示選項.
    public void update_Wheel(Context context, WheelView WV, ArrayList<String> wheelItem, int font_Size, boolean loop_Effect) {
		String[] wheelItem_String = new String[wheelItem.size()];
		// toArray copies the current elements, so later edits to the list appear only after this
		// method runs again; that is why Add and Scan call it after every change.
		String[] menuItems = wheelItem.toArray(wheelItem_String);
		
		ArrayWheelAdapter<String> WheelStr = new ArrayWheelAdapter<String>(context, menuItems);
		WheelStr.setTextSize(font_Size);		
		WV.setViewAdapter(WheelStr);
		WV.setCyclic(loop_Effect);		
    }

    
	/**
	 * Maps a device type code to a class: 1 to 3 single colour, 4 dual, 5 and 7 multi, 6 AC Plug;
	 * every other value gives "NA".
	 */
	public String chk_Model(int device_Type) {
		String Model;
		
		switch (device_Type) {
			case 1:Model="Single Color";break;
			case 2:Model="Single Color";break;
			case 3:Model="Single Color";break;
			case 4:Model="Dual Color";break;
			case 5:Model="Multi Color";break;
			case 6:Model="AC Plug";break;
			case 7:Model="Multi Color";break;
			default:Model="NA";break;
		}
		
		return Model;
	}
	
	
	/**
	 * Sleeps the calling thread, here the blink thread; an interrupt ends the wait early, prints
	 * the stack trace and returns normally.
	 */
	public void Delay_ms(long MS) {
		try {Thread.sleep(MS);} catch (InterruptedException e) {e.printStackTrace();}
	}
	

	// 燈具與群組的資料庫.
	private class mySQLHelp extends SQLiteOpenHelper {
		/**
		 * Opening a database with a lower stored version runs onUpgrade, which drops and rebuilds
		 * both tables and loses every saved light.
		 */
		private static final int DB_VERSION = 3;
		/**
		 * Number of default groups seeded, giving gid values "1" to "7".
		 */
		private static final int Group_COUNT = 7;
		
		public mySQLHelp(Context context, String name) {
			super(context, name, null, DB_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every column but idx is text, so hid and gid are stored as decimal strings such as
			// "26".
			db.execSQL(
					"create table rf_module_info("+
					"idx integer primary key,"+
					"ip text,"+
					"hid text,"+
					"gid text,"+
					"model text,"+
					"remark text"+
					");");
			db.execSQL(
					"create table group_name("+
					"gid text primary key,"+
					"group_name text,"+
					"group_model text"+
					");");
			
			// Update default group name
			for (int i=1; i<=Group_COUNT; i++) {						
				// Seeds rows named Group_1 to Group_7 with group_model '0'; the SQL is built only
				// from loop numbers.
				db.execSQL("insert into group_name(gid,group_name,group_model) values('"+String.valueOf(i)+"','Group_"+String.valueOf(i)+"','0')");
			}
			
			Toast_Display("DB is created.");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any upgrade discards all data and repeats the onCreate schema and seeding.
			db.execSQL("drop table if exists rf_module_info;");
			db.execSQL("drop table if exists group_name;");

			db.execSQL(
					"create table rf_module_info("+
					"idx integer primary key,"+
					"ip text,"+
					"hid text,"+
					"gid text,"+
					"model text,"+
					"remark text"+
					");");

			db.execSQL(
					"create table group_name("+
					"gid text primary key,"+
					"group_name text,"+
					"group_model text"+
					");");
			
			for (int i=1; i<=Group_COUNT; i++) {						
				db.execSQL("insert into group_name(gid,group_name,group_model) values('"+String.valueOf(i)+"','Group_"+String.valueOf(i)+"','0')");
			}

			Toast_Display("DB is cancel.");
		}

	}

}
