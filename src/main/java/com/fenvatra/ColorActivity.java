/*
 * Colour and brightness screen for one light or a group. onCreate loads the address into its own
 * Protocol, classifies a single light's model into LightModel, calls Device_Read for that light,
 * sizes a knob and shows the name, ID and group ID. Picking a colour or releasing the knob both
 * send BN_Set, built from the last chosen colour scaled by the knob value. Nothing is sent when
 * the target is a Group ID, and color_str is the state both listeners share.
 */
package com.fenvatra;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lib_colorpicker.ColorPicker;
import com.lib_knobgrad.Knob;

import java.util.Locale;

public class ColorActivity extends Activity {

	@Override
	public void onResume()
	{
		super.onResume();
	}

	SharedPreferences setting;
	Protocol protocol = new Protocol();
	int LightModel;
	int alpha;

	@Override
	public void onDestroy() {
		protocol = null;
		super.onDestroy();
	}

	/**
	 * Last picked colour as six hex digits, red then green then blue; white is the starting value
	 * and selects the white-channel branch in the listeners.
	 */
	String color_str = "ffffff";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_color);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		setting = getSharedPreferences("SETTING", MODE_PRIVATE);
		protocol.IP = setting.getString("IP", getString(R.string.default_IP));
		protocol.Port = Integer.valueOf(getString(R.string.default_Port));

		Bundle bundle = this.getIntent().getExtras();
		final String ID_Type = bundle.getString("IDType");
		final String ID = bundle.getString("Id") ;
		final String Light_Name = bundle.getString("IDType").equals("Group ID")?"" : bundle.getString("Name");
		// Groups carry no model, so chk_Model is called only for a numeric Model, and its result
		// here is discarded.
		if(!bundle.getString("Model").equals("Group"))      //群組沒有類型
			chk_Model(Integer.valueOf(bundle.getString("Model")));

		ColorPicker CP = (ColorPicker)findViewById(R.id.Color_CP);
		TextView TV_Info = (TextView)findViewById(R.id.Color_TV_Info);
		final Knob knob = (Knob) findViewById(R.id.Color_Knob);

		// A code that maps to NA leaves LightModel at its default 0, the same as Single Color;
		// code 6 also maps to NA here, since this chk_Model has no case for it.
		if(!ID_Type.equals("Group ID"))
		{
			// 若為單燈，依類型設定燈的型號
			if(chk_Model(Integer.valueOf(bundle.getString("Model"))).equals("Single Color"))
				this.LightModel = 0;
			else if(chk_Model(Integer.valueOf(bundle.getString("Model"))).equals("Dual Color"))
				this.LightModel = 1;
			else if(chk_Model(Integer.valueOf(bundle.getString("Model"))).equals("Multi Color"))
				this.LightModel = 2;

			// get light prev color
			protocol.Device_Read(Integer.toHexString(Integer.valueOf(ID)).toUpperCase(Locale.getDefault()));
		}


		// Knob values run from 0 to 8, and the listeners divide by getMax, so a value of 4 means
		// half level.
		knob.setMax(8);
		knob.setGraduation(5); // 控制內圓大小
		knob.setKnob(4); // 控制控制點大小

		// The knob is square: a quarter of the height in landscape and a third of the width in
		// portrait, e.g. 1080 px wide gives 360 px.
		if(dm.widthPixels > dm.heightPixels)
			knob.setLayoutParams(new LinearLayout.LayoutParams(dm.heightPixels/4, dm.heightPixels/4));
		else
			knob.setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels/3, dm.widthPixels/3));


		// dev_Info is indexed by the decimal ID, so that ID must be a valid index into it, for a
		// group as well.
		TV_Info.setText("Light Name: " + Light_Name + "\nHardware ID： " + ID + "\nGroup ID ID： " + protocol.dev_Info[Integer.valueOf(ID)].GID);

		CP.setListener(new ColorPicker.OnColorSelectedListener() {
			@Override
			public void colorChanged(Integer color) {
			}

			@Override
			public void colorSelected(Integer color) {
				// toHexString yields eight digits with alpha first, so substring(2, 8) drops the
				// alpha: 0xFF336699 gives 336699.
				color_str = Integer.toHexString(color).substring(2, 8);
				// Pure white is sent as the last BN_Set argument with RGB at zero: knob 4 of 8
				// gives 255*4/8 = 127. Any other colour scales each channel instead, e.g. 0x33 =
				// 51 gives 51*4/8 = 25 after integer division.
				if( !ID_Type.equals("Group ID"))
				{
					//執行指令/協議
					if (color_str.equals("ffffff"))
						protocol.BN_Set(Integer.toHexString(Integer.valueOf(ID)).toUpperCase(Locale.getDefault()), 0, 0, 0, 255*knob.getValue()/knob.getMax());
					else
						protocol.BN_Set(  Integer.toHexString(Integer.valueOf(ID)).toUpperCase(Locale.getDefault())
										, Integer.valueOf(color_str.substring(0, 2), 16)*knob.getValue()/knob.getMax()  // 依 knob 值與其最大值的比例縮放
										, Integer.valueOf(color_str.substring(2, 4), 16)*knob.getValue()/knob.getMax()
										, Integer.valueOf(color_str.substring(4, 6), 16)*knob.getValue()/knob.getMax()
										,0);
				}
			}
		});

		knob.setKnobListener(new Knob.KnobListener() {
			@Override
			public void onKnobChanged(int position) {
			}

			@Override
			public void onKnobChangedComplete(int position) {
				//執行指令/協議
				if( !ID_Type.equals("Group ID"))
				{
					// Uses the same scaling as colorSelected with the colour kept in color_str, so
					// turning the knob resends the last picked colour at the new level.
					if (color_str.equals("ffffff"))
						protocol.BN_Set(Integer.toHexString(Integer.valueOf(ID)).toUpperCase(Locale.getDefault()), 0, 0, 0, 255 * knob.getValue() / knob.getMax());
					else
						protocol.BN_Set(  Integer.toHexString(Integer.valueOf(ID)).toUpperCase(Locale.getDefault())
										, Integer.valueOf(color_str.substring(0, 2), 16) * knob.getValue() / knob.getMax()  // 依 knob 值與其最大值的比例縮放
										, Integer.valueOf(color_str.substring(2, 4), 16) * knob.getValue() / knob.getMax()
										, Integer.valueOf(color_str.substring(4, 6), 16) * knob.getValue() / knob.getMax()
										,0);
				}
			}

		});
	}

	/**
	 * Codes 1 to 3 give Single Color, 4 Dual Color, 5 and 7 Multi Color, and anything else NA.
	 */
	public String chk_Model(int Model)
	{
		String Model_str;
		switch(Model)
		{
		case 0x01: Model_str = "Single Color"; break;       //Single Color
		case 0x02: Model_str = "Single Color"; break;       //Single Color
		case 0x03: Model_str = "Single Color"; break;       //Single Color
		case 0x04: Model_str = "Dual Color" ; break;        //Dual Color
		case 0x05: Model_str = "Multi Color"; break;        //Multi Color
		case 0x07: Model_str = "Multi Color"; break;        //Multi Color
		default:   Model_str = "NA"; break;
		}
		return Model_str;
	}

	public void Toast_Display(String info)
	{
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

}
