/*
 * Reads device state for callers in the package: a 12-hour clock string, the battery level and
 * charging flag taken from the sticky battery broadcast, and the part before "@" of the first
 * account of a given type. Each battery query re-reads the sticky intent into batteryIntent, so
 * that field only ever holds the latest snapshot.
 */
package com.nokia.maps.nlp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DeviceInfo
{
    public static volatile AtomicInteger nextId = new AtomicInteger(0);
    
    private final Context context;
    private Intent batteryIntent = null;
    
    DeviceInfo(Context context)
    {
        this.context = context;
    }
    
    /**
     * Get the time in format 
     * 06:00 am
     */
    @SuppressLint("SimpleDateFormat")
    static String getCurrentTimeString()
    {
        String dateTimeString = null;
        // "hh" gives a 12-hour hour and "aa" the AM/PM marker in the default locale, so 18:05
        // formats as "06:05" followed by the PM text.
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm aa");
        Calendar currentTime = Calendar.getInstance();

        dateTimeString = dateFormat.format(currentTime.getTime());
        return dateTimeString;
    }
    
    int getBatteryLevel() 
    {
        IntentFilter  batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver subscribes to nothing; it only returns the last sticky
        // ACTION_BATTERY_CHANGED intent.
        batteryIntent = context.registerReceiver(null, batteryFilter);
        
        // Is the status unknown or full?
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // -1 is the default used when the status extra is absent, so a missing or unknown status
        // both give -1.
        if(status == -1 ||
           status == BatteryManager.BATTERY_STATUS_UNKNOWN) 
            return -1;
        
        // A full battery returns 100 without reading level or scale.
        if(status == BatteryManager.BATTERY_STATUS_FULL)
            return 100;
        
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if(level == -1 )
            return -1;

        if(scale == -1 )
            return -1;

        // Float math keeps the fraction before scaling: level 45 and scale 50 give 100.0f*45/50 =
        // 90.0, cast to 90, where integer math on 45/50 alone would give 0.
        return (int)(100.0f*level/scale);
    }
    
    String getAccountName(String type) 
    {
        Account[] accounts = AccountManager.get(context).getAccountsByType(type);
        
        List<String> possibleEmails = new LinkedList<String>();
        for (Account account : accounts) possibleEmails.add(account.name);
        if(possibleEmails.isEmpty() || possibleEmails.get(0) == null) {
            return null;
        } 
        // Only the first account's name is used; a name without "@" comes back whole.
        String[] parts = possibleEmails.get(0).split("@");
        if(parts.length > 0 && parts[0] != null) {
            return parts[0];
        } 
        return null;
    }
    
    boolean isBatteryCharging()
    {
        IntentFilter  batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryIntent = context.registerReceiver(null, batteryFilter);
        
        // Are we charging?
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);        
        // Only CHARGING counts, so a plugged-in battery reporting FULL or NOT_CHARGING returns
        // false.
        return status == BatteryManager.BATTERY_STATUS_CHARGING;
    }

}
