/*
 * Screen that switches one plug on or off. onCreate loads the host address from the SETTING
 * preferences and the port from a string resource into its own Protocol, then fills the ID and
 * model fields from the launching intent's extras. It wires a toggle whose every change first
 * plays a notification tone and then sends a switch command, with the ID typed as decimal and sent
 * as uppercase hex. The Protocol reference is dropped in onDestroy.
 */
package com.fenvatra;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.IOException;
import java.util.Locale;

public class ACPlugActivity extends Activity  {

	SharedPreferences setting;
	Protocol protocol = new Protocol();
	int LightModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_acplug);

		setting = getSharedPreferences("SETTING", MODE_PRIVATE);
		protocol.IP = setting.getString("IP", getString(R.string.default_IP));
		// The port always comes from resources; only the IP can be overridden by the saved
		// setting.
		protocol.Port = Integer.valueOf(getString(R.string.default_Port));

		Button BTN_Back = (Button)findViewById(R.id.BTN_Back_AC);
		final EditText ET_ID = (EditText)findViewById(R.id.ET_ID_AC);
		final EditText ET_Model = (EditText)findViewById(R.id.ET_Model_AC);
		final ToggleButton  tBTN_Switch = (ToggleButton)findViewById(R.id.tBTN_Switch_AC);

		// The extras must hold both Id and Model. A Model of Group leaves the field blank; any
		// other value must parse as a decimal integer, e.g. 6 shows AC Plug.
		Bundle bundle = this.getIntent().getExtras();
		ET_ID.setText(bundle.getString("Id"));
		ET_Model.setText(   bundle.getString("Model").equals("Group")?"" : chk_Model(Integer.valueOf(bundle.getString("Model"))) );

		BTN_Back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tBTN_Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton v, boolean isChecked) {
				// Sound failures are only logged, so the switch command below is still sent.
				try {
					playSound(v.getContext());
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
				} catch (SecurityException e1) {
					e1.printStackTrace();
				} catch (IllegalStateException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				//執行指令/協議
				try {
					// Example: an ID field of 26 becomes hex 1a, then 1A after upper-casing;
					// isChecked picks 1 for on and 0 for off.
					protocol.Switch_Set(Integer.toHexString(Integer.valueOf(ET_ID.getText().toString())).toUpperCase(Locale.getDefault())  ,isChecked?"1":"0");
				} catch (NumberFormatException e) {
					Toast_Display("ID must be a decimal number.");
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		protocol = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.acplug, menu);
		return true;
	}

	/**
	 * Maps a numeric model code to a label: 1 to 3 give Single Color, 4 Dual Color, 5 and 7 Multi
	 * Color, 6 AC Plug, and any other code NA.
	 */
	public String chk_Model(int Model)
	{
		String Model_str;
		switch(Model)
		{
		case 0x01: Model_str = "Single Color"; break;       //Single Color
		case 0x02: Model_str = "Single Color"; break;       //Single Color
		case 0x03: Model_str = "Single Color"; break;       //Single Color
		case 0x04: Model_str = "Dual Color"; break;         //Dual Color
		case 0x05: Model_str = "Multi Color"; break;        //Multi Color
		case 0x07: Model_str = "Multi Color"; break;        //Multi Color
		case 0x06: Model_str = "AC Plug"; break;            //AC Plug
		default:   Model_str = "NA"; break;
		}
		return Model_str;
	}

	//show sound flag
	public void playSound(Context context) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException
	{
		// Plays the default notification tone once, skipping playback when the alarm stream volume
		// is zero. The player is released when the tone ends, or at once when nothing plays.
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// A new player is made on each call; the completion listener releases it after its single
		// non-looping play.
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});

		mediaPlayer.setDataSource(context, soundUri);
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// play only if the alarm stream is not muted
		if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0)
		{
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			mediaPlayer.setLooping(false);
			mediaPlayer.prepare();
			mediaPlayer.start();
		}
		else
			mediaPlayer.release();
	}

	public void Toast_Display(String info)
	{
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}


}
