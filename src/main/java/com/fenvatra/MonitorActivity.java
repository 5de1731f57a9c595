/*
 * Shows two live line charts, one for current and one for voltage, fed with simulated random
 * readings. A toggle button starts a handler loop that appends a timestamped point to each series
 * every 500 ms and scrolls both charts. Switching the toggle off, or destroying the activity,
 * removes the pending callback. Each series starts with one zero-valued point stamped at creation
 * time. Readings come from two helpers that draw uniform random values in fixed ranges and round
 * them to one decimal.
 */
package com.fenvatra;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MonitorActivity extends Activity
{
	/**
	 * Created on the UI thread, so the posted runnables run there and can update the graph views
	 * directly.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Keeps the current polling runnable so removeCallbacks can cancel it from the toggle-off
	 * branch and from onDestroy.
	 */
	private Runnable mTimer;
	private GraphView currentGraphView;
	private GraphView voltageGraphView;
    private GraphViewSeries currentSeries;
    private GraphViewSeries voltageSeries;
	private GraphViewSeries.GraphViewSeriesStyle cStyle = new GraphViewSeries.GraphViewSeriesStyle();
	private GraphViewSeries.GraphViewSeriesStyle vStyle = new GraphViewSeries.GraphViewSeriesStyle();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monitor);
		LinearLayout currentLayout = (LinearLayout) findViewById(R.id.Graph_Current);
		LinearLayout voltageLayout = (LinearLayout) findViewById(R.id.Graph_Voltage);
		ToggleButton tBTN_Switch = (ToggleButton) findViewById(R.id.tBTN_Switch_Monitor);
		
		currentGraphView = new LineGraphView(this, "Current Realtime Chart (A)")
		{
			protected String formatLabel(double value, boolean isValueX)
			{
				// X values are epoch milliseconds and are shown as a clock time; Y values get the
				// unit suffix.
				if(isValueX)
				{
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
					return sdf.format(value);
				}
				return String.valueOf(value)+"A";
			}
		};
		cStyle.color = Color.rgb(200, 50, 0);
		currentSeries = new GraphViewSeries("Current", cStyle, new GraphView.GraphViewData[] { new GraphView.GraphViewData(Calendar.getInstance().getTimeInMillis(), 0) });
		currentGraphView.addSeries(currentSeries);
		currentGraphView.setScalable(true);
		// The viewport is 5000 ms wide, which holds about ten samples at 500 ms spacing.
		currentGraphView.setViewPort(0,5000);
		currentLayout.addView(currentGraphView);
		
		voltageGraphView = new LineGraphView(this, "Voltage Realtime Chart (Vac)")
		{
			protected String formatLabel(double value, boolean isValueX)
			{
				if(isValueX)
				{
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
					return sdf.format(value);
				}
				return String.valueOf(value)+"Vac";
			}
		};
		vStyle.color = Color.rgb(0, 25, 200);
		voltageSeries = new GraphViewSeries("Voltage", vStyle, new GraphView.GraphViewData[] { new GraphView.GraphViewData(Calendar.getInstance().getTimeInMillis(), 0) });
		voltageGraphView.addSeries(voltageSeries);
		voltageGraphView.setScalable(true);
		voltageGraphView.setViewPort(1,5000);
		voltageLayout.addView(voltageGraphView);
		
		
		tBTN_Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked)
				{
					mTimer = new Runnable()
					{
						public void run()
						{
							// Passing true scrolls the viewport so the newest point stays in view.
							currentSeries.appendData(new GraphView.GraphViewData(Calendar.getInstance().getTimeInMillis(), getCRandom()), true);
							voltageSeries.appendData(new GraphView.GraphViewData(Calendar.getInstance().getTimeInMillis(), getVRandom()), true);
							// Re-posting itself turns the runnable into a repeating loop that runs
							// until removeCallbacks is called.
							mHandler.postDelayed(this, 500);
						}
					};
					// The first sample appears 500 ms after the toggle is switched on.
					mHandler.postDelayed(mTimer, 500);
				}
				else
					mHandler.removeCallbacks(mTimer);
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	public void onDestroy()
	{
		super.onDestroy();
		mHandler.removeCallbacks(mTimer);
	}
	private double getCRandom()
	{
		double min = 0.1, max=10, dec=1;
		// Uniform in [0.1, 10); the next line rounds to dec decimals, for example 3.456 becomes
		// 34.56, rounds to 35, and gives 3.5.
		double temp= Math.random() * (max - min) + min;
		return Math.round(temp*Math.pow(10, dec))/Math.pow(10, dec);
	}
	private double getVRandom()
	{
		double min = 105, max=115, dec=1;
		// Same scheme over [105, 115); for example 108.04 becomes 1080.4, rounds to 1080, and
		// gives 108.0.
		double temp= Math.random() * (max - min) + min;
		return Math.round(temp*Math.pow(10, dec))/Math.pow(10, dec);
	}
}
