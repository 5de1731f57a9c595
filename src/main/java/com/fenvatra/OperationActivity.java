/*
 * Shows a control screen for one light or a light group and turns the user's input into commands
 * on a shared Protocol object. onCreate reads the target's ID type, ID, name and model from the
 * launching intent, fills the fields, and enables only the wheels that the model supports. Its
 * listeners send commands when the dim, CCT or color wheel stops scrolling, or when the on/off
 * toggle changes. A voice result sets that toggle, which then sends the switch command. Every
 * command carries the decimal ID text rewritten as uppercase hex, and group targets use the _G
 * variants of each call.
 */
package com.fenvatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * All listeners are created in onCreate and capture its local views, so they share the protocol,
 * LightModel and the wheels' current positions.
 */
public class OperationActivity extends Activity {
    /**
     * Its IP and Port are set in onCreate before any listener can fire, and it is cleared in
     * onDestroy.
     */
    Protocol protocol = new Protocol();
    SharedPreferences setting;

    /**
     * Must match the request code checked in onActivityResult, or speech results are ignored.
     */
    public static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

    /**
     * Takes 0 for single color, 1 for dual color and 2 for multi color, and picks the branch in
     * the dim listener. For a Group ID, or a model that maps to "NA", the setup in onCreate is
     * skipped and the field keeps its default of 0.
     */
    int LightModel;

    /**
     * Wheel index i stands for i*10 percent, so indices run from 0 to 10, and the listeners use
     * the index directly rather than this text.
     */
    ArrayList<String> wheelItem_DIM =  new ArrayList<>(Arrays.asList("0%", "10%", "20%", "30%", "40%", "50%", "60%", "70%", "80%", "90%", "100%"));
    /**
     * The index of the selected entry is used as the column into dual_PWM, so this order must
     * match the table's columns.
     */
    ArrayList<String> wheelItem_CCT = new ArrayList<>(Arrays.asList("2700K", "4000K", "5000K", "6500K"));

    ArrayList<String> wheelItem_Color = new ArrayList<>();

    /*  PWM pairs for dual color lights:                              */
    /*  row = dim level / 12.5%, column = 2700K, 4000K, 5000K, 6500K  */
    int[][][] dual_PWM = {
            {{0, 0},    {0, 0},    {0, 0},    {0, 0} },
            {{0, 32},   {16, 16},  {24, 8},   {32, 0} },
            {{0, 64},   {32, 32},  {48, 16},  {64, 0} },
            {{0, 96},   {46, 50},  {72, 24},  {96, 0} },
            {{0, 128},  {60, 68},  {96, 32},  {128, 0} },
            {{0, 159},  {76, 86},  {110, 61}, {159, 0}, },
            {{0, 191},  {88, 104}, {123, 69}, {191, 0}, },
            {{0, 223},  {104, 120},{147, 77}, {223, 0}},
            {{0, 255},  {116, 140},{165, 85}, {255, 0}, },
    };

    /**
     * Both keyword checks run in turn, so a result list holding both an on word and an off word
     * ends with the toggle unchecked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the speech recognition started by BTN_Speak

        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
            ToggleButton tBTN_Switch = (ToggleButton) findViewById(R.id.tBTN_Switch_OP);

            // contains() matches whole recognized phrases only, so "turn on the light" matches
            // none of the listed words.
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            // Checking the toggle fires its change listener, which sends the switch command, but
            // only when the state actually changes.
            if (matches.contains("open") || matches.contains("\u6253\u958b") || matches.contains("\u958b\u71c8") || matches.contains("turn on")) {
                tBTN_Switch.setChecked(true);
            }
            if (matches.contains("close") || matches.contains("cross") || matches.contains("\u95dc\u9589") || matches.contains("\u95dc\u71c8") || matches.contains("turn off")) {
                tBTN_Switch.setChecked(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        protocol = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden on entry even though the screen has EditText fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_operation);


        setting = getSharedPreferences("SETTING", MODE_PRIVATE);
        // The IP comes from saved settings and falls back to the resource default, while the port
        // is read from resources only.
        protocol.IP = setting.getString("IP", getString(R.string.default_IP));
        protocol.Port = Integer.valueOf(getString(R.string.default_Port));


        Button BTN_Back         = (Button)  findViewById(R.id.BTN_Back_OP);     // Back Button
        Button BTN_Speak        = (Button)  findViewById(R.id.BTN_Speak);

        EditText ET_IDType      = (EditText)findViewById(R.id.ET_IDType_OP);
        EditText ET_ID          = (EditText)findViewById(R.id.ET_ID_OP);
        EditText ET_LightName   = (EditText)findViewById(R.id.ET_LightName_OP);
        EditText ET_LightModel  = (EditText)findViewById(R.id.ET_Model_OP);
        WheelView WV_DIM        = (WheelView)findViewById(R.id.WV_DIM_OP);
        WheelView WV_CCT        = (WheelView)findViewById(R.id.WV_CCT_OP);
        WheelView WV_Color      = (WheelView)findViewById(R.id.WV_Color_OP);
        ToggleButton tBTN_Switch= (ToggleButton)findViewById(R.id.tBTN_Switch_OP);

        // Both wheels use 36-point text and are not cyclic, so scrolling stops at the first and
        // last entries.
        update_Wheel(this, WV_DIM, wheelItem_DIM, 36, false);
        update_Wheel(this, WV_CCT, wheelItem_CCT, 36, false);
        WV_Color.setViewAdapter(new ColorAdapter(this));    // Color Wheel need Item image


        // The extras IDType, Id, Name and Model must all be present. Model must be numeric unless
        // it is "Group", or Integer.valueOf throws NumberFormatException.
        Bundle bundle = getIntent().getExtras();
        ET_IDType.setText(bundle.getString("IDType"));
        ET_ID.setText(bundle.getString("Id"));
        // Groups have no single name or model, so both fields are left blank.
        ET_LightName.setText((bundle.getString("IDType").equals("Group ID")) ? "" : bundle.getString("Name"));
        ET_LightModel.setText((bundle.getString("Model").equals("Group")) ? "" : chk_Model(Integer.valueOf(bundle.getString("Model"))));

        // The position of each enabled wheel still drives the commands. Single color disables CCT
        // and Color, dual color disables Color, and multi color disables CCT.
        if(!bundle.getString("IDType").equals("Group ID")) {
            if (chk_Model(Integer.valueOf(bundle.getString("Model"))).equals("Single Color")) {
                WV_CCT.setEnabled(false);
                WV_Color.setEnabled(false);

                LightModel = 0;
            } else if (chk_Model(Integer.valueOf(bundle.getString("Model"))).equals("Dual Color")) {
                WV_Color.setEnabled(false);

                LightModel = 1;
            } else if (chk_Model(Integer.valueOf(bundle.getString("Model"))).equals("Multi Color")) {
                WV_CCT.setEnabled(false);

                LightModel = 2;
            }
        }


        BTN_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        BTN_Speak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Voice Command Input");

                startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
            }
        });

        // Runs once, when a dim scroll ends, not on every step. The color text comes from a fresh
        // ColorAdapter, which returns the same text because getItemText only reads its fixed color
        // array.
        OnWheelScrollListener scrolledListener_DIM = new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                ColorAdapter CA = new ColorAdapter(wheel.getContext());
                String color = CA.getItemText(WV_Color.getCurrentItem()).toString();

                if (ET_IDType.getText().toString().equals("Group ID")) {
                    switch (LightModel) {
                        case 0:
                            // Scales the dim index to 0..255, for example index 7 gives
                            // 7*10*255/100 = 17850/100 = 178, using integer division.
                            protocol.BN_Set_G(Integer.toHexString(Integer.valueOf(ET_ID.getText().toString())).toUpperCase(Locale.ENGLISH), (WV_DIM.getCurrentItem() * 10 * 255) / 100, 1, 1, 1);
                            break;
                        case 1:
                            // The row is (int)(index*10/12.5). Index 5 gives 4.0 and so row 4,
                            // index 3 gives 2.4 and so row 2, and index 10 gives row 8, the last
                            // row of the table.
                            protocol.BN_Set_G(Integer.toHexString(Integer.valueOf(ET_ID.getText().toString())).toUpperCase(Locale.getDefault()), dual_PWM[(int) (WV_DIM.getCurrentItem() * 10 / 12.5)][WV_CCT.getCurrentItem()][0], dual_PWM[(int) (WV_DIM.getCurrentItem() * 10 / 12.5)][WV_CCT.getCurrentItem()][1], 1, 0);
                            break;
                        case 2:
                            // White goes only to the fourth value, scaled by dim. Index 4 gives
                            // 4*255/10 = 102.
                            if (color.equals("FFFFFF")) {
                                protocol.BN_Set_G(Integer.toHexString(Integer.valueOf(ET_ID.getText().toString())).toUpperCase(), 0, 0, 0, ((WV_DIM.getCurrentItem() * 255) / 10));
                            } else {
                                // Each two-digit hex pair is scaled by index/10. For "A75700" at
                                // index 5 this gives 167*5/10 = 83, 87*5/10 = 43 and 0.
                                protocol.BN_Set_G(Integer.toHexString(Integer.valueOf(ET_ID.getText().toString())).toUpperCase(), ((Integer.valueOf(color.substring(0, 2), 16)) * WV_DIM.getCurrentItem()) / 10, ((Integer.valueOf(color.substring(2, 4), 16)) * WV_DIM.getCurrentItem()) / 10, ((Integer.valueOf(color.substring(4, 6), 16)) * WV_DIM.getCurrentItem()) / 10, 0);
                            }
                            break;
                        default:
                            break;
                    }
                }
                else {
                    switch (LightModel) {
                        case 0:
                            protocol.BN_Set(Integer.toHexString(Integer.valueOf(ET_ID.getText().toString())).toUpperCase(), (WV_DIM.getCurrentItem()*10*255)/100, 1, 1, 1);
                            break;
                        case 1:
                            protocol.BN_Set(Integer.toHexString(Integer.valueOf(ET_ID.getText().toString())).toUpperCase(), dual_PWM[(int)(WV_DIM.getCurrentItem()*10/12.5)][WV_CCT.getCurrentItem()][0], dual_PWM[(int)(WV_DIM.getCurrentItem()*10/12.5)][WV_CCT.getCurrentItem()][1], 1, 1);
                            break;
                        case 2:
                            if(color.equals("FFFFFF")) {
                                protocol.BN_Set(Integer.toHexString(Integer.valueOf(ET_ID.getText().toString())).toUpperCase(), 0, 0, 0, ((WV_DIM.getCurrentItem() * 255) / 10));
                            }
                            else {
                                protocol.BN_Set(Integer.toHexString(Integer.valueOf(ET_ID.getText().toString())).toUpperCase(), ((Integer.valueOf(color.substring(0, 2), 16)) * WV_DIM.getCurrentItem()) / 10, ((Integer.valueOf(color.substring(2, 4), 16)) * WV_DIM.getCurrentItem()) / 10, ((Integer.valueOf(color.substring(4, 6), 16)) * WV_DIM.getCurrentItem()) / 10, 0);
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Keeps the toggle in step with the brightness. Zero unchecks it and anything else
                // checks it, and a change here also sends a switch command through the toggle's
                // listener.
                if((WV_DIM.getCurrentItem()*10) == 0) {
                    tBTN_Switch.setChecked(false);
                }
                else {
                    tBTN_Switch.setChecked(true);
                }
            }
        };
        WV_DIM.addScrollingListener(scrolledListener_DIM);


        // Looks up the dual_PWM pair for the current dim row and the newly chosen CCT column, then
        // sets the toggle from the dim position just as the dim listener does.
        OnWheelScrollListener scrolledListener_CCT = new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel)
            {}

            @Override
            public void onScrollingFinished(WheelView wheel) {
                if(ET_IDType.getText().toString().equals("Group ID")) {
                    protocol.BN_Set_G(Integer.toHexString(Integer.valueOf(ET_ID.getText().toString())).toUpperCase(), dual_PWM[(int)(WV_DIM.getCurrentItem()*10/12.5)][WV_CCT.getCurrentItem()][0], dual_PWM[(int)(WV_DIM.getCurrentItem()*10/12.5)][WV_CCT.getCurrentItem()][1], 1, 1);
                }
                else {
                    protocol.BN_Set(Integer.toHexString(Integer.valueOf(ET_ID.getText().toString())).toUpperCase(), dual_PWM[(int)(WV_DIM.getCurrentItem()*10/12.5)][WV_CCT.getCurrentItem()][0], dual_PWM[(int)(WV_DIM.getCurrentItem()*10/12.5)][WV_CCT.getCurrentItem()][1], 1, 1);
                }

                if((WV_DIM.getCurrentItem()*10) == 0) {
                    tBTN_Switch.setChecked(false);
                }
                else {
                    tBTN_Switch.setChecked(true);
                }
            }
        };
        WV_CCT.addScrollingListener(scrolledListener_CCT);

        // Sends the chosen color at full value, whatever the dim wheel shows. It checks the toggle
        // before sending the color, which may first trigger a switch-on command.
        OnWheelScrollListener scrolledListener_Color = new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel)
            {}

            @Override
            public void onScrollingFinished(WheelView wheel) {
                ColorAdapter CA = new ColorAdapter(wheel.getContext());
                String color = CA.getItemText(WV_Color.getCurrentItem()).toString();
                tBTN_Switch.setChecked(true);

                if (ET_IDType.getText().toString().equals("Group ID")) {
                    if(color.equals("FFFFFF")) {
                        // White is sent as 255 on the fourth value with the three color values at
                        // zero.
                        protocol.BN_Set_G(Integer.toHexString(Integer.valueOf(ET_ID.getText().toString())).toUpperCase(), 0, 0, 0, 255);
                    }
                    else {
                        // Each hex pair is sent unscaled, for example "DF2F00" becomes 223, 47 and
                        // 0.
                        protocol.BN_Set_G(Integer.toHexString(Integer.valueOf(ET_ID.getText().toString())).toUpperCase(), (Integer.valueOf(color.substring(0, 2), 16)), (Integer.valueOf(color.substring(2, 4), 16)), (Integer.valueOf(color.substring(4, 6), 16)), 0);
                    }
                }
                else {
                    if(color.equals("FFFFFF")) {
                        protocol.BN_Set(Integer.toHexString(Integer.valueOf(ET_ID.getText().toString())).toUpperCase(), 0, 0, 0, 255);
                    }
                    else {
                        protocol.BN_Set(Integer.toHexString(Integer.valueOf(ET_ID.getText().toString())).toUpperCase(), (Integer.valueOf(color.substring(0, 2), 16)), (Integer.valueOf(color.substring(2, 4), 16)), (Integer.valueOf(color.substring(4, 6), 16)), 0);
                    }
                }
            }
        };
        WV_Color.addScrollingListener(scrolledListener_Color);


        // Sends "1" when checked and "0" when unchecked. It fires for user taps and also for
        // setChecked calls that change the state.
        tBTN_Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(ET_IDType.getText().toString().equals("Group ID")) {
                    protocol.Switch_Set_G(Integer.toHexString(Integer.valueOf(ET_ID.getText().toString())).toUpperCase(), isChecked ? "1" : "0");
                }
                else {
                    protocol.Switch_Set(Integer.toHexString(Integer.valueOf(ET_ID.getText().toString())).toUpperCase(), isChecked ? "1" : "0");
                }
            }
        });
    }

    /**
     * Shows a short toast on this activity.
     */
    public void Toast_Display (String message) {
        Toast.makeText(OperationActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies the list into an array for ArrayWheelAdapter, then sets its text size, installs it on
     * the wheel and sets cyclic scrolling.
     */
    public void update_Wheel(Context context, WheelView WV, ArrayList<String> wheelItem, int WheelFontSize, boolean isCycle) {
        String[] wheelArray = wheelItem.toArray(new String[wheelItem.size()]);
        ArrayWheelAdapter<String> WheelStr = new ArrayWheelAdapter<>(context, wheelArray);

        WheelStr.setTextSize(WheelFontSize);
        WV.setViewAdapter(WheelStr);
        WV.setCyclic(isCycle);
    }


    /** Define ColorAdapter */
    public class ColorAdapter extends AbstractWheelTextAdapter {
        // color resources
        private String color[] = {"FF0000", "00FF00", "0000FF", "FFFFFF", "DF2F00", "A75700", "7C8200", "5BA400", "43C500", "2FE100",
                "1DFF00", "0CFF00", "00FF06", "00FF10", "00F31A", "00EE2B", "00E141", "00D37A", "00B8D1", "0049FF",
                "2A00FF", "5E00FF", "AA00FF", "C100A8", "CF0066", "DC0039", "E60022", "EE000F"};
        /**
         * images must stay index-aligned with color and be at least as long. getItemsCount counts
         * color, but getItem reads images. Each color entry must be six hex digits, because the
         * listeners parse it in pairs as three values.
         */
        private int images[] = {R.drawable.c_ff0000, R.drawable.c_00ff00, R.drawable.c_0000ff, R.drawable.c_ffffff, R.drawable.c_df2f00, R.drawable.c_a75700, R.drawable.c_7c8200, R.drawable.c_5ba400, R.drawable.c_43c500, R.drawable.c_2fe100,
                R.drawable.c_1dff00, R.drawable.c_0cff00, R.drawable.c_00ff06, R.drawable.c_00ff10, R.drawable.c_00f31a, R.drawable.c_00ee2b, R.drawable.c_00e141, R.drawable.c_00d37a, R.drawable.c_00b8d1, R.drawable.c_0049ff,
                R.drawable.c_2a00ff, R.drawable.c_5e00ff, R.drawable.c_aa00ff, R.drawable.c_c100a8, R.drawable.c_cf0066, R.drawable.c_dc0039, R.drawable.c_e60022, R.drawable.c_ee000f};

        // Constructor
        protected ColorAdapter(Context context) {
            // Each row is built from color_layout, and 0 is passed as the text view resource. Row
            // content is then supplied by getItem.
            super(context, R.layout.color_layout, 0);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            // The superclass inflates the row or reuses cachedView, and the row's image is then
            // set from images at the same index.
            View view = super.getItem(index, cachedView, parent);
            ImageView img = (ImageView) view.findViewById(R.id.flag);
            img.setImageResource(images[index]);
            return view;
        }

        @Override
        public int getItemsCount() {
            // The wheel's item count comes from color, so index values stay below color.length.
            return color.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            // The listeners take this hex text, parse each pair as base 16 and compare it with
            // "FFFFFF" for white.
            return color[index];
        }
    }


    /**
     * Maps the numeric device type from the intent to the labels that onCreate compares. Types 1
     * to 3 give "Single Color", 4 gives "Dual Color", and 5 and 7 give "Multi Color". Any other
     * value, such as 6, gives "NA".
     */
    public String chk_Model(int device_Type) {
        String Model;
        switch (device_Type) {
            case 1: Model = "Single Color"; break;
            case 2: Model = "Single Color"; break;
            case 3: Model = "Single Color"; break;
            case 4: Model = "Dual Color"; break;
            case 5: Model = "Multi Color"; break;
            case 7: Model = "Multi Color"; break;
            default: Model = "NA"; break;
        }
        return Model;
    }
}
