/*
 * Shows one stored light for editing and writes the changes both to the local SQLite table and to
 * the device through the protocol. onCreate reads the group count to fill the GID wheel, looks up
 * the light's stored GID by HID and IP, and fills the HID wheel, name and model fields from the
 * intent extras "Id", "Name" and "Model". The Modify button saves the name, then sends the chosen
 * GID with GID_Set and stores it only if the device accepted it, and closes the screen either way.
 * The inner helper creates the two tables the queries rely on, or rebuilds them on upgrade.
 */
package com.fenvatra;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class LightModifyActivity extends Activity {
	String DB_Name = "fenvatra.db";
	int ScanFrom;
	int ScanTo;
	
	SharedPreferences setting;
	/**
	 * Holds the device address used by GID_Set; the HID wheel listener reads its dev_Info array,
	 * indexed by the decimal HID.
	 */
	Protocol protocol = new Protocol();
	
	/**
	 * Both lists hold decimal strings, and wheel position p shows element p, so getCurrentItem()
	 * indexes straight into them.
	 */
	ArrayList<String> wheelItem_HID = new ArrayList<String>();
	ArrayList<String> wheelItem_GID = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_lightmodify);
		
		// 設置連線資訊.
		setting = getSharedPreferences("SETTING", MODE_PRIVATE);
		protocol.IP = setting.getString("IP", getString(R.string.default_IP));
		// Only the IP comes from saved settings; the port always uses the resource default.
		protocol.Port = Integer.valueOf(getString(R.string.default_Port));
		// 設置 Device ID 搜尋範圍.
		ScanFrom = Integer.valueOf(getString(R.string.default_ScanFrom));
		ScanTo = Integer.valueOf(getString(R.string.default_ScanTo));

		final Button BTN_Back = (Button)findViewById(R.id.BTN_Back_LM);
		final Button BTN_Modify = (Button)findViewById(R.id.BTN_Modify_LM);

		final EditText ET_Model = (EditText)findViewById(R.id.ET_Model_LM);
		final EditText ET_LightName = (EditText)findViewById(R.id.ET_LightName_LM);
		final WheelView WV_HID = (WheelView)findViewById(R.id.WV_HID_LM);
		final WheelView WV_GID = (WheelView)findViewById(R.id.WV_GID_LM);
		
		mySQLHelp sqlHelp = new mySQLHelp(this, DB_Name);	
		SQLiteDatabase sqlDB = sqlHelp.getWritableDatabase();
		Cursor sqlCur;
				
		// 讀取群組資訊.
		sqlCur = sqlDB.query("rf_module_info", new String[]{"ip"}, null, null, "ip", null, "ip");
		sqlCur.close();
		// The wheel lists "1" up to the row count rather than the stored gid values, so position p
		// stands for GID p+1; with the seven default groups it shows "1" to "7". An empty table
		// leaves the wheel without an adapter.
		sqlCur = sqlDB.query("group_name", new String[]{"gid"}, null, null, "gid", null, "gid");			
		if (sqlCur.moveToFirst()) {
			for (int i=1; i<=sqlCur.getCount(); i++) {
				wheelItem_GID.add(String.valueOf(i));
			}
			
			// Update GID.
			update_Wheel(this, WV_GID, wheelItem_GID, 36, false);
		}
		sqlCur.close();

		Bundle bundle = this.getIntent().getExtras();
		// Finds this light's stored GID on the current IP; with no matching row the GID wheel is
		// not moved.
		sqlCur = sqlDB.query(
				"rf_module_info",
				new String[]{"gid"},
				"hid=? and ip=?",
				new String[]{String.valueOf(bundle.getString("Id")), String.valueOf(protocol.IP)},
				null,
				null,
				null);
		if (sqlCur.moveToFirst()) {
			// A stored GID of "3" selects position 2, matching the 1-based wheel labels.
			WV_GID.setCurrentItem(sqlCur.getInt(0)-1);
		}
		
		// The HID wheel gets only this one id, so the size check in the Modify handler passes once
		// onCreate has run.
		wheelItem_HID.add(bundle.getString("Id"));		
		
		// Update HID.
		update_Wheel(this, WV_HID, wheelItem_HID, 36, false);
		
		ET_LightName.setText(bundle.getString("Name"));
		// The Model extra must be a decimal string; anything else throws NumberFormatException
		// here.
		ET_Model.setText(chk_Model(Integer.valueOf(bundle.getString("Model"))));
		sqlCur.close();		
		sqlDB.close();
		sqlHelp.close();

		// 「return」按鈕.
		BTN_Back.setOnClickListener(new OnClickListener() {						 	
			@Override
			public void onClick(View v) {
				finish();
			}								 
		});
		
		// 「modify」按鈕.
		BTN_Modify.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mySQLHelp sqlHelp = new mySQLHelp(v.getContext(), DB_Name);	
				SQLiteDatabase sqlDB = sqlHelp.getWritableDatabase();
				ContentValues sqlValue = new ContentValues();
				
				// 判斷是否有 HID, 有才修改資料.
				if (wheelItem_HID.size() > 0) {
					sqlValue.clear();					
					// The name is written first and on its own, so it is kept even if the device
					// later rejects the GID; an update matching no row for this IP and HID counts
					// as a save error.
					sqlValue.put("remark", ET_LightName.getText().toString());
					if (sqlDB.update(
							"rf_module_info",
							sqlValue,
							"ip=? and hid=?",
							new String[]{String.valueOf(protocol.IP), String.valueOf(wheelItem_HID.get(WV_HID.getCurrentItem()))}) == 0) {
						Toast_Display("DB save error.");
					}
										
					// Both ids go as lower-case hex without padding, e.g. HID "26" becomes "1a"
					// and GID "3" stays "3".
					if (protocol.GID_Set(
							Integer.toHexString(Integer.valueOf(wheelItem_HID.get(WV_HID.getCurrentItem()))),
							Integer.toHexString(Integer.valueOf(wheelItem_GID.get(WV_GID.getCurrentItem()))))) {
						sqlValue.clear();
						// The table keeps the GID in decimal, the same text as the wheel label.
						sqlValue.put("gid", wheelItem_GID.get(WV_GID.getCurrentItem()));
						if (sqlDB.update(
								"rf_module_info",
								sqlValue,
								"ip=? and hid=?",
								new String[]{String.valueOf(protocol.IP), String.valueOf(wheelItem_HID.get(WV_HID.getCurrentItem()))}) == 0) {
							Toast_Display("DB save error.");
						}
					}
					else {
						Toast_Display("GID can't write to lighting device.");
					}

					sqlValue.clear();
					
					sqlDB.close();
					sqlHelp.close();
					
					// The screen closes whether or not the device accepted the GID.
					finish();
				}
			}								 
		});

		
		// HID WheelView 選項改變時, 去做的動作.
		final OnWheelChangedListener changedListener_HID = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// The GID wheel moves to dev_Info's GID minus one for the selected HID, and the
				// model box shows chk_Model of that entry's device_Type.
				WV_GID.setCurrentItem(
						Integer.parseInt(protocol.dev_Info[Integer.parseInt(wheelItem_HID.get(WV_HID.getCurrentItem()))].GID)-1);
				ET_Model.setText(chk_Model(Integer.parseInt(protocol.dev_Info[Integer.parseInt(wheelItem_HID.get(WV_HID.getCurrentItem()))].device_Type)));			
			}					
		};
		WV_HID.addChangingListener(changedListener_HID);

	}

	// 「destroy」時, 釋放 protocol 物件.
	@Override
	public void onDestroy() {
		protocol = null;		
		super.onDestroy();
	}


    // 顯示簡易控制訊息.
    public void Toast_Display(String text) {
    	Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }


    // 更新 Wheel 顯示選項.
    public void update_Wheel(Context context, WheelView WV, ArrayList<String> wheelItem, int font_Size, boolean loop_Effect) {
		// toArray copies the current elements, so later edits to the list appear only after this
		// method runs again; callers pass false, so the wheels do not wrap.
		String[] wheelItem_String = new String[wheelItem.size()];
		String[] menuItems = wheelItem.toArray(wheelItem_String);
		
		ArrayWheelAdapter<String> WheelStr = new ArrayWheelAdapter<String>(context, menuItems);
		WheelStr.setTextSize(font_Size);		
		WV.setViewAdapter(WheelStr);
		WV.setCyclic(loop_Effect);		
    }

    
	/**
	 * Maps a device type code to a colour class: 1 to 3 single, 4 dual, 5 and 7 multi; every other
	 * value, including 0 and negatives, gives "NA".
	 */
	public String chk_Model(int device_Type) {
		String Model;
		
		switch (device_Type) {
			case 1:Model="Single Color";break;
			case 2:Model="Single Color";break;
			case 3:Model="Single Color";break;
			case 4:Model="Dual Color";break;
			case 5:Model="Multi Color";break;
			case 7:Model="Multi Color";break;
			default:Model="NA";break;
		}
		
		return Model;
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
			// "26", and the queries above bind them as strings.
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
