/*
 * Controls one light or one group using the id, type, name and model passed in the intent extras.
 * Brightness is shown as the alpha of an image and as an eight-step knob, and commands go through
 * a Protocol aimed at the IP stored by SetActivity. alpha is the brightness shared by both
 * handlers. For a single device, Device_Read is called after switching and after knob changes, and
 * after a switch its PWM_1 replaces alpha when the read succeeds. A group is never read back, so
 * its kept alpha is used instead.
 */
package com.fenvatra;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lib_knobgrad.Knob;

import java.util.Locale;

public class SingleActivity extends Activity {

	/**
	 * Brightness from 0 to 255. Values below 32 show the image as fully transparent.
	 */
	int alpha;
	/**
	 * Set to 0, 1 or 2 for single, dual or multi color. It stays 0 for groups and for models that
	 * map to "NA".
	 */
	int LightModel;
	SharedPreferences setting;
	Protocol protocol=new Protocol();

	@Override
	public void onResume()
	{
		super.onResume();
	}

    @Override
    public void onDestroy() {
        protocol=null;
        super.onDestroy();
    }

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_single);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

        setting = getSharedPreferences("SETTING", MODE_PRIVATE);
        // Points the protocol at the IP that SetActivity stored in the same preferences.
        protocol.IP=setting.getString("IP", getString(R.string.default_IP));
        protocol.Port=Integer.valueOf(getString(R.string.default_Port));

		final ImageView IV_On=(ImageView) findViewById(R.id.Single_IV_On);
		final TextView TV_Info=(TextView) findViewById(R.id.Single_TV_Info);
		final Knob knob=(Knob)findViewById(R.id.Single_Knob);

		Bundle bundle = this.getIntent().getExtras();
		// The extras must carry IDType, Id and Model, and Name unless the type is "Group ID". Id
		// must be a decimal string, because it is parsed both for the hex command id and for the
		// dev_Info index.
		final String ID_Type = bundle.getString("IDType");
		final String ID = bundle.getString("Id");
		String Light_Name="";
        if(bundle.getString("IDType").equals("Group ID"))
            Light_Name="";
        else
            Light_Name = bundle.getString("Name");
        if(!bundle.getString("Model").equals("Group"))
        {
            chk_Model(Integer.valueOf(bundle.getString("Model")));
        }
		if(!ID_Type.equals("Group ID"))
        {
            if(chk_Model(Integer.valueOf(bundle.getString("Model"))).equals("Single Color"))
                LightModel=0;
            else if(chk_Model(Integer.valueOf(bundle.getString("Model"))).equals("Dual Color"))
                LightModel=1;
            else if(chk_Model(Integer.valueOf(bundle.getString("Model"))).equals("Multi Color"))
                LightModel=2;
            // The decimal id is sent as upper-case hex, so "26" becomes "1A".
            protocol.Device_Read(Integer.toHexString(Integer.valueOf(ID)).toUpperCase(Locale.getDefault()));
        }
		// Eight knob steps, where one step equals 31.875 (255/8) units of brightness.
		knob.setMax(8);
		knob.setGraduation(5);
		knob.setKnob(4);
		// Keeps the knob square: a quarter of the screen height in landscape, a third of the width
		// in portrait.
		if(dm.widthPixels>dm.heightPixels)
			knob.setLayoutParams(new LinearLayout.LayoutParams(dm.heightPixels / 4, dm.heightPixels / 4));
		else
			knob.setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels / 3, dm.widthPixels / 3));

        // Id indexes dev_Info directly, for groups as well, so it must be within that array's
        // bounds.
        alpha = protocol.dev_Info[Integer.valueOf(ID)].PWM_1;
        if(alpha>=32)
        {
            IV_On.setAlpha(alpha);
            // Example: alpha 200 gives knob step (int)(200/31.875) = 6.
            knob.setValue((int) (alpha/31.875));
        }
        else
            IV_On.setAlpha(0);

		TV_Info.setText("Light Name: " + Light_Name + "\nHardware ID： " + ID + "\nGroup ID ID： " + protocol.dev_Info[Integer.valueOf(ID)].GID);
		//turn on/off bnt
		IV_On.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(ID_Type.equals("Group ID"))
                {
                    // A brightness above 32 counts as on, so the command sends "0" to turn it off;
                    // otherwise it sends "1".
                    // A group can't be read back, so the state sent is the state kept.
                    protocol.Switch_Set_G(Integer.toHexString(Integer.valueOf(ID)).toUpperCase(Locale.getDefault()), alpha>32?"0":"1");
                    alpha =alpha>32?0:255;
                }
                else
                {
                    protocol.Switch_Set(Integer.toHexString(Integer.valueOf(ID)).toUpperCase(Locale.getDefault()), alpha>32?"0":"1");
                    // If the read succeeds, the device's PWM_1 becomes alpha. Otherwise the state
                    // is toggled locally between 0 and 255.
                    if(protocol.Device_Read(Integer.toHexString(Integer.valueOf(ID)).toUpperCase(Locale.getDefault())))
                        alpha = protocol.dev_Info[Integer.valueOf(ID)].PWM_1;
                    else
                        alpha =alpha>32?0:255;
                }
                IV_On.setAlpha(alpha);
                knob.setValue((int)(alpha/31.875));
            }
        });

        //set knob
        knob.setKnobListener(new Knob.KnobListener() {
            public void onKnobChanged(int position) {
                // Converts the step to brightness by rounding up. Step 4 gives ceil(127.5) = 128.
                // Step 1 gives 32, which is raised to 33 so it lands above the 32 threshold the
                // switch uses to decide on or off.
                alpha =(int) Math.ceil(position*255/8.0)==32?33:(int)Math.ceil(position*255/8.0);
                if(alpha>=32)
                {
                    IV_On.setAlpha(alpha);
                }
                else
                    IV_On.setAlpha(0);
            }
            // Only the final knob position is sent; the three trailing arguments are always 1.
            public void onKnobChangedComplete(int position) {
                if(ID_Type.equals("Group ID"))
                {
                    protocol.BN_Set_G(Integer.toHexString(Integer.valueOf(ID)).toUpperCase(Locale.getDefault()), alpha, 1, 1, 1);
                }
                else
                {
                    protocol.BN_Set(Integer.toHexString(Integer.valueOf(ID)).toUpperCase(Locale.getDefault()), alpha, 1, 1, 1);
                    protocol.Device_Read(Integer.toHexString(Integer.valueOf(ID)).toUpperCase(Locale.getDefault()));
                }
            }
        });
	}

	/**
	 * Maps model codes to a color class: 1 to 3 are single, 4 is dual, 5 and 7 are multi, and any
	 * other code is "NA".
	 */
	public String chk_Model(int ModelType) {
		String strModelType = "NA";
		switch (ModelType) {
		case 1:
			strModelType = "Single Color";
			break;
		case 2:
			strModelType = "Single Color";
			break;
		case 3:
			strModelType = "Single Color";
			break;
		case 4:
			strModelType = "Dual Color";
			break;
		case 5:
			strModelType = "Multi Color";
			break;
		case 7:
			strModelType = "Multi Color";
			break;
		default:
			strModelType = "NA";
			break;
		}
		return strModelType;
	}

	public void Toast_Display(String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
}
