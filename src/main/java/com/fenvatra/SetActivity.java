/*
 * Lets the user set the IP address of a wifibox by typing it, by picking a saved profile, or by
 * scanning the LAN, and stores it under "IP" in the "SETTING" preferences. The Browse button runs
 * a background thread that tries a TCP connect on Port to each host sharing the phone's first
 * three octets, then lists the hosts that answered in a dialog. The profile list shows the IPs in
 * the rf_module_info table of a local SQLite database, opened through the inner helper.
 * Long-pressing a profile either loads it as the IP or deletes its rows. The IP field and the IP
 * member are kept in step through update_IP.
 */
package com.fenvatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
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

public class SetActivity extends Activity {
    /**
     * Backing list of the profile adapter; update_LV clears it and refills it from the database.
     */
    ArrayList<String> listItem_Profile;
    ArrayAdapter<String> List_Profile;
    SharedPreferences setting;
    /**
     * IP mirrors the stored "IP" preference and falls back to the default_IP string resource; Port
     * comes from default_Port and is the port every scan probe connects to.
     */
    String DB_Name = "fenvatra.db", IP;
    int Port;

    @Override
    public void onResume()
    {
        // Refills the field from IP and reloads the profiles from the database, so rows written
        // while the activity was paused appear when it returns.
        final EditText ET_IP = (EditText) findViewById(R.id.ET_IP);
        final ListView LV_Profile = (ListView) findViewById(R.id.LV_Profile);
        ET_IP.setText(IP);

        update_LV(LV_Profile);
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_set);

        // The same "SETTING" file is read by SingleActivity to find the box to talk to.
        setting = getSharedPreferences("SETTING", MODE_PRIVATE);
        IP = setting.getString("IP", getString(R.string.default_IP));
        Port = Integer.valueOf(getString(R.string.default_Port));
        Log.v("folus", getLocalIpAddress());


        listItem_Profile = new ArrayList<String>();
        // The adapter wraps listItem_Profile, but it is attached to the list view only by
        // update_LV, and only when the table has rows.
        List_Profile = new ArrayAdapter<String>(this,R.layout.lv_text, listItem_Profile);


        final Button BTN_Browse = (Button) findViewById(R.id.BTN_Browse);
        final EditText ET_IP = (EditText) findViewById(R.id.ET_IP);
        final ListView LV_Profile = (ListView) findViewById(R.id.LV_Profile);

        //Lan Scanner
        BTN_Browse.setOnClickListener(new Button.OnClickListener() {
            // pd is created on each click and dismissed by the scan thread. items collects the
            // answering hosts and is written by many probe threads, so additions synchronize on
            // it.
            ProgressDialog pd;
            final ArrayList<String> items = new ArrayList<String>();

            public void onClick(final View v) {
                // "NA" means no non-loopback IPv4 address exists on any interface, which is taken
                // to mean there is no wifi connection.
                if (!getLocalIpAddress().equals("NA")) {
                    pd = ProgressDialog.show(v.getContext(), "Search", "Searching wifibox...");
                    items.clear();
                    new Thread(new Runnable() {

                        public void run() {
                            final ArrayList<Thread> probes = new ArrayList<Thread>();

                            for (int count = 1; count <= 255; count++) {
                                final Socket socket = new Socket();
                                final InetSocketAddress isa = new InetSocketAddress(long2ip((ip2long(getLocalIpAddress()) & ~255L) + count), Port);
                                // host copies count so the probe can rebuild its address after the
                                // loop has moved on.
                                final int host = count;
                                probes.add(new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            // The connect times out after 150 ms. A refused or
                                            // timed-out connect throws IOException, and that host
                                            // is only logged.
                                            socket.connect(isa, 150);
                                            synchronized (items) {
                                                items.add(long2ip((ip2long(getLocalIpAddress()) & ~255L) + host));
                                            }
                                            socket.close();
                                        } catch (IOException e) {
                                            Log.v("Folus_Debug", long2ip((ip2long(getLocalIpAddress()) & ~255L) + host) + " is connect fail.");
                                        }
                                    }
                                }));
                                probes.get(probes.size() - 1).start();
                                // No further probes are started once any host has answered, so
                                // addresses after that point are not tried.
                                if (items.size() > 0)
                                    break;
                            }
                            // The result waits for the probes started, so a box that answers is listed.
                            for (Thread probe : probes) {
                                try {
                                    probe.join();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            pd.dismiss();
                            final AlertDialog.Builder dlg = new AlertDialog.Builder(v.getContext());
                            dlg.setTitle("Wifibox select");
                            // The dialog lists the hosts that answered. Picking one commits it as
                            // "IP", reads it back into IP, and shows it in the field.
                            dlg.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    setting.edit().putString("IP", items.get(item)).commit();
                                    IP = setting.getString("IP", getString(R.string.default_IP));
                                    ET_IP.setText(IP);
                                }
                            });
                            // The dialog and the toast must be shown on the UI thread, so this
                            // step is posted to the clicked view rather than run on the scan
                            // thread.
                            v.post(new Runnable() {
                                public void run() {
                                    if (items.size() > 0) {
                                        AlertDialog dialog = dlg.create();
                                        dialog.show();
                                    } else {
                                        Toast_Display("There isn't wifibox in the lan.");
                                    }
                                }
                            });
                        }
                    }).start();
                } else {
                    Toast_Display("Please join wifi network first!");
                }
            }
        });
        //Update IP info
        ET_IP.setOnFocusChangeListener(new EditText.OnFocusChangeListener(){
            // When focus leaves the field, its text is saved as the IP and then written back from
            // IP, so the field shows what was stored.
            public  void  onFocusChange(View v,boolean  hasFocus){
                if(!hasFocus)
                {
                    update_IP(ET_IP);
                    ET_IP.setText(IP);
                }
            }
        });

        LV_Profile.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(final AdapterView<?> parent, final View view,final int itemPosition, long id)
            {
                final CharSequence[] items=new CharSequence[]{getResources().getString(R.string.DLG_Load),getResources().getString(R.string.DLG_Delete)};
                AlertDialog.Builder dlg=new AlertDialog.Builder(view.getContext());

                dlg.setTitle(getResources().getString(R.string.DLG_Action));
                dlg.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                       switch(item)
                       {
                           case 0:
                               // Load saves the address right away, without waiting for focus to
                               // leave the field.
                               ET_IP.setText(LV_Profile.getItemAtPosition(itemPosition).toString());
                               update_IP(ET_IP);
                               break;
                           case 1:

                               final mySQLHelp sqlHelp=new mySQLHelp(view.getContext(),DB_Name);
                               final SQLiteDatabase sqlDB=sqlHelp.getWritableDatabase();
                               // Deletes every rf_module_info row with this IP. The list shows
                               // each IP only once, because update_LV groups by IP.
                               sqlDB.execSQL("delete from rf_module_info where ip=?", new Object[]{String.valueOf(LV_Profile.getItemAtPosition(itemPosition))});
                               Toast_Display(LV_Profile.getItemAtPosition(itemPosition).toString()+"Profile has been deleted!");
                               // The list is reloaded while this database is still open; update_LV
                               // opens and closes its own helper.
                               update_LV(LV_Profile);
                               sqlDB.close();
                               sqlHelp.close();
                               break;
                       }
                    }
                });
                AlertDialog dialog = dlg.create();
                dialog.show();
                // Returning false reports the long click as not consumed.
                return false;
            }
        });
    }

    /**
     * Commits the field text as "IP" exactly as typed, with no format check, and reads it back so
     * IP matches the preference.
     */
    private void update_IP(EditText ET_IP)
    {
        setting.edit().putString("IP", ET_IP.getText().toString()).commit();
        IP=setting.getString("IP", getString(R.string.default_IP));
    }

    /**
     * Loads the distinct IPs of rf_module_info in sorted order into the profile list and skips
     * null IPs. The adapter is attached only when at least one row comes back. Otherwise the list
     * was just cleared, and the adapter is told its data changed. The helper, database and cursor
     * are all closed before returning.
     */
    private void update_LV(ListView LV_Profile)
    {
        final mySQLHelp sqlHelp=new mySQLHelp(SetActivity.this,DB_Name);
        final SQLiteDatabase sqlDB=sqlHelp.getWritableDatabase();
        final Cursor sqlCur=sqlDB.rawQuery("select ip from rf_module_info group by ip order by ip",null);
        List_Profile.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listItem_Profile.clear();
        if (sqlCur.moveToFirst())
        {
            do{
                if( sqlCur.getString(0)!=null)
                    listItem_Profile.add( sqlCur.getString(0));
            }
            while(sqlCur.moveToNext());
            LV_Profile.setAdapter(List_Profile);
        }
        else
        {
            // the list may have been emptied, let an attached list view know
            List_Profile.notifyDataSetChanged();
        }
        sqlCur.close();
        sqlDB.close();
        sqlHelp.close();
    }

    public void Toast_Display(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Walks every interface and every address, in enumeration order, and returns the first IPv4
     * address that is not loopback. It returns "NA" when there is none, and null when the
     * interfaces cannot be listed.
     */
    public String getLocalIpAddress(){
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {

                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
            return "NA";
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static long ip2long(String ip) {
        String[] ips = ip.split("[.]");
        long num = 0;
        for (int i = 0; i < ips.length; i++) {
            int power = 3 - i;
            num += ((Integer.parseInt(ips[i]) % 256 * Math.pow(256, power)));
        }
        return num;
    }

    public static String long2ip(long ipLong) {
        StringBuffer ipInfo = new StringBuffer();
        long num = 0;
        long[] mask = new long[]{0x000000FF, 0x0000FF00, 0x00FF0000, 0xFF000000};
        for (int i = 0; i < 4; i++) {
            num = (ipLong & mask[i]) >> (i * 8);
            if (i > 0) ipInfo.insert(0, ".");
            ipInfo.insert(0, Long.toString(num, 10));
        }
        return ipInfo.toString();
    }

    /**
     * Opens the named database at version 3. A new file gets both tables and the default groups,
     * and an upgrade from an older version drops and recreates both tables, so all stored rows are
     * lost.
     */
    private class mySQLHelp extends SQLiteOpenHelper{
        private static final int DB_VERSION = 3;
        private static final int Group_COUNT = 7;

        public mySQLHelp(Context context, String name) {
            super(context, name, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table rf_module_info(idx integer primary key,ip text,hid text,gid text,model text,remark text);");
            db.execSQL("create table group_name(gid text primary key,group_name text,group_model text);");
            // Seeds group_name with gids "1" to "7", names Group_1 to Group_7 and model "0".
            for(int Group_Index=1;Group_Index<=Group_COUNT;Group_Index++)
                db.execSQL("insert into group_name(gid,group_name,group_model) values('"+ String.valueOf(Group_Index)+"','Group_"+ String.valueOf(Group_Index)+"','0')");

            Toast_Display("DB is created.");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("drop table if exists rf_module_info;");
            db.execSQL("drop table if exists group_name;");
            db.execSQL("create table rf_module_info(idx integer primary key,ip text,hid text,gid text,model text,remark text);");
            db.execSQL("create table group_name(gid text primary key,group_name text,group_model text);");
            for(int Group_Index=1;Group_Index<=Group_COUNT;Group_Index++)
                db.execSQL("insert into group_name(gid,group_name,group_model) values('"+ String.valueOf(Group_Index)+"','Group_"+ String.valueOf(Group_Index)+"','0')");

            Toast_Display("DB is cancel.");
        }
    }

}
