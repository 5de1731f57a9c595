/*
 * Home-screen widget with six buttons, each of which toggles one light group. updateWidget binds
 * each button to a broadcast whose action is BTN plus its number, then pushes the views to every
 * instance of this provider. onReceive gets those broadcasts back: it connects to the saved host,
 * flips the group's entry in the static btnSts array, sends the new state, closes the socket and
 * redraws that one button. Any other action redraws all six buttons from btnSts and rebinds the
 * clicks.
 */
package com.fenvatra;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;
import android.widget.Toast;

public class ButtonWidget extends AppWidgetProvider {
    /**
     * Port is never set here, so Socket_Connect gets whatever value Protocol's own field holds; IP
     * is reloaded from the preferences on every receive.
     */
    Protocol protocol = new Protocol();
    /**
     * On/off state of groups 1 to 6 at indexes 0 to 5, all false at load. Being static it outlives
     * each receiver object, but it lives only in process memory, so it returns to all off whenever
     * the process restarts.
     */
    static boolean[] btnSts = new boolean[6];
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int [] appWidgetIds) {
        // attach the button click intents and update the App Widgets
        RemoteViews updateViews = new RemoteViews(context.getPackageName(),R.layout.activity_widget);
        updateWidget(context,updateViews);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches standard widget actions such as update to onUpdate before the
        // custom check below runs.
        super.onReceive(context, intent);

        // 載入資料
        RemoteViews updateViews = new RemoteViews(context.getPackageName(),R.layout.activity_widget);
        SharedPreferences setting = context.getSharedPreferences("SETTING", Context.MODE_PRIVATE);
        String IP = setting.getString("IP", context.getString(R.string.default_IP));
        protocol.IP = IP;

        // Actions are matched on their first three letters. For BTN4 the group is the single
        // character at index 3, which is 4, and it selects btnSts[3].
        if (intent.getAction().substring(0,3).equals("BTN"))
        {
            String group =  intent.getAction().substring(3,4);
            // State flips only after a successful connect, so a failed connect leaves btnSts and
            // the images unchanged and shows a toast with the IP.
            if( protocol.Socket_Connect(IP, protocol.Port) )
            {
                // 改變燈照狀態
                btnSts[Integer.parseInt(group)-1] = !btnSts[Integer.parseInt(group)-1];
                //執行指令
                protocol.Switch_Set_G(group, btnSts[Integer.parseInt(group)-1]?"1":"0");
                protocol.Socket_Close();

                // 改變背景圖片
                switch( Integer.parseInt(group))
                {
                    case 1: updateViews.setImageViewResource(R.id.BTN1, btnSts[Integer.parseInt(group)-1] ? R.drawable.son_1 : R.drawable.soff_1); break;
                    case 2: updateViews.setImageViewResource(R.id.BTN2, btnSts[Integer.parseInt(group)-1] ? R.drawable.son_2 : R.drawable.soff_2); break;
                    case 3: updateViews.setImageViewResource(R.id.BTN3, btnSts[Integer.parseInt(group)-1] ? R.drawable.son_3 : R.drawable.soff_3); break;
                    case 4: updateViews.setImageViewResource(R.id.BTN4, btnSts[Integer.parseInt(group)-1] ? R.drawable.son_4 : R.drawable.soff_4); break;
                    case 5: updateViews.setImageViewResource(R.id.BTN5, btnSts[Integer.parseInt(group)-1] ? R.drawable.son_5 : R.drawable.soff_5); break;
                    case 6: updateViews.setImageViewResource(R.id.BTN6, btnSts[Integer.parseInt(group)-1] ? R.drawable.son_6 : R.drawable.soff_6); break;
                }

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ComponentName widget = new ComponentName(context, ButtonWidget.class);
                appWidgetManager.updateAppWidget(widget, updateViews);
            }else
            {
                Toast.makeText(context, "Wifi-Box("+IP+") connect fail.", Toast.LENGTH_SHORT).show();
            }
        }else
        {
            // Non-button actions, including standard widget broadcasts passed through above,
            // redraw every button from the stored states.
            updateViews.setImageViewResource(R.id.BTN1, btnSts[0] ? R.drawable.son_1 : R.drawable.soff_1);
            updateViews.setImageViewResource(R.id.BTN2, btnSts[1] ? R.drawable.son_2 : R.drawable.soff_2);
            updateViews.setImageViewResource(R.id.BTN3, btnSts[2] ? R.drawable.son_3 : R.drawable.soff_3);
            updateViews.setImageViewResource(R.id.BTN4, btnSts[3] ? R.drawable.son_4 : R.drawable.soff_4);
            updateViews.setImageViewResource(R.id.BTN5, btnSts[4] ? R.drawable.son_5 : R.drawable.soff_5);
            updateViews.setImageViewResource(R.id.BTN6, btnSts[5] ? R.drawable.son_6 : R.drawable.soff_6);

            updateWidget(context,updateViews);
        }

    }

    void updateWidget(Context context, RemoteViews updateViews) {
        // Each intent has a distinct action, so the six PendingIntents stay separate even though
        // they share request code 0 and flags 0; with one shared action they would collapse into a
        // single PendingIntent.
        Intent intent1 = new Intent("BTN1");
        Intent intent2 = new Intent("BTN2");
        Intent intent3 = new Intent("BTN3");
        Intent intent4 = new Intent("BTN4");
        Intent intent5 = new Intent("BTN5");
        Intent intent6 = new Intent("BTN6");


        PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, 0,
                intent1, 0);
        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 0,
                intent2, 0);
        PendingIntent pendingIntent3 = PendingIntent.getBroadcast(context, 0,
                intent3, 0);
        PendingIntent pendingIntent4 = PendingIntent.getBroadcast(context, 0,
                intent4, 0);
        PendingIntent pendingIntent5 = PendingIntent.getBroadcast(context, 0,
                intent5, 0);
        PendingIntent pendingIntent6 = PendingIntent.getBroadcast(context, 0,
                intent6, 0);

        updateViews.setOnClickPendingIntent(R.id.BTN1, pendingIntent1);
        updateViews.setOnClickPendingIntent(R.id.BTN2, pendingIntent2);
        updateViews.setOnClickPendingIntent(R.id.BTN3, pendingIntent3);
        updateViews.setOnClickPendingIntent(R.id.BTN4, pendingIntent4);
        updateViews.setOnClickPendingIntent(R.id.BTN5, pendingIntent5);
        updateViews.setOnClickPendingIntent(R.id.BTN6, pendingIntent6);
        // Instruct the widget manager to update the widget
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        // Updating by ComponentName pushes the same views to every placed instance of this widget,
        // not only to the ids passed to onUpdate.
        ComponentName widget = new ComponentName(context,
                ButtonWidget.class);
        appWidgetManager.updateAppWidget(widget, updateViews);
    }

}
