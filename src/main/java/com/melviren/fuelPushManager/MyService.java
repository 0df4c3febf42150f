/*
 * Runs a background countdown service that ticks once a second on a Handler and posts a
 * notification when a timer reaches zero. It keeps six countdowns in the "TimeToNotify"
 * preferences. The first tick after onCreate loads them into fields, and every tick decrements
 * them and writes them back. The notifications open the package named by PackageName. The static
 * isServiceActive flag makes the load happen once per service instance. The static StopService
 * flag, when true, makes the next tick zero every stored timer and stop the service.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {
    /**
     * Becomes true once a tick has loaded the timers from preferences. onCreate resets it so a new
     * instance reloads the stored values instead of using its zero-initialised fields.
     */
    public static boolean isServiceActive = false;
    /**
     * Read on every tick. When true, that tick clears all six stored timers and stops the service
     * without rescheduling.
     */
    public static boolean StopService = false;
    /**
     * Package whose launch intent and icon every notification uses.
     */
    public final String PackageName = "com.zatg.neighbourhood.escapeadventure";
    /**
     * The energy timer is in milliseconds and the other five are in seconds, matching the step
     * sizes subtracted in updateTime.
     */
    int energyPushTimeLeft;
    int weeklyTimeLeft;
    int monthlyTimeLeft;
    int dailyTimeLeft;
    int healthTimeLeft;
    int reminderTimeLeft;
    public static String EnergyText;
    public static String ReminderText;
    /**
     * Bound to the looper of the thread that creates the service, so each tick runs on that
     * thread.
     */
    private final Handler mHandler = new Handler();
    @Override
    public void onCreate() {
        super.onCreate();
        isServiceActive = false;
        StopService = false;
        // Drops any pending tick before the first one is posted a second later.
        stopTimer();
        Log.e("", " Service Start");
        mHandler.postDelayed(mUpdateTime, 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed. onCreate then resumes from
        // the last values written to preferences.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Binding is not supported; the service only runs when started.
        return null;
    }

    // Called once per second: counts the stored timers down (energy in milliseconds,
    // the rest in seconds) and shows a notification when one of them runs out.
    void updateTime(){

        Log.e("", " timer started ");

        if(StopService){
            mHandler.removeCallbacks(mUpdateTime);
            Log.e("", " pause service called");
            // Each put is followed by commit, which writes synchronously, so the zeroed values are
            // on disk before stopSelf runs.
            SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = settings.edit();
            prefEditor.putInt("TimeInMilis", 0);
            prefEditor.commit();
            prefEditor.putInt("ReminderCallDuration", 0);
            prefEditor.commit();
            prefEditor.putInt("healthTimer", 0);
            prefEditor.commit();
            prefEditor.putInt("dailyLeaderBoardTimer", 0);
            prefEditor.commit();
            prefEditor.putInt("weaklyLeaderBoardTimer", 0);
            prefEditor.commit();
            prefEditor.putInt("MonthlyLeaderBoardTimer", 0);
            prefEditor.commit();

            isServiceActive = false;
            stopSelf();
        }else
        {
            // Only the first tick of an instance reads preferences. Later ticks work on the
            // fields, which hold the same values just written back.
            if(!isServiceActive){
                isServiceActive = true;
                SharedPreferences settings = getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
                int energyPushTime =	  settings.getInt("TimeInMilis", 0);
                Log.e("", " energyPushTime = "+energyPushTime);
                int timeReminder =	  settings.getInt("ReminderCallDuration", 0);
                Log.e("", " timeReminder = "+timeReminder);
                energyPushTimeLeft = energyPushTime;
                reminderTimeLeft = timeReminder;
                healthTimeLeft = settings.getInt("healthTimer", 0);
                dailyTimeLeft = settings.getInt("dailyLeaderBoardTimer", 0);
                weeklyTimeLeft = settings.getInt("weaklyLeaderBoardTimer", 0);
                monthlyTimeLeft = settings.getInt("MonthlyLeaderBoardTimer", 0);
            }
            energyPushTimeLeft = energyPushTimeLeft-1000;
            Log.e("", ""+energyPushTimeLeft);
            // Every tick persists its new values. A service killed between ticks therefore resumes
            // at most one tick behind.
            SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = settings.edit();
            prefEditor.putInt("TimeInMilis", energyPushTimeLeft);
            prefEditor.commit();


            reminderTimeLeft = reminderTimeLeft-1;
            Log.e("", ""+reminderTimeLeft);
            prefEditor.putInt("ReminderCallDuration", reminderTimeLeft);
            prefEditor.commit();

            healthTimeLeft = healthTimeLeft-1;
            Log.e("Health Time Left", "" + healthTimeLeft);
            prefEditor.putInt("healthTimer", healthTimeLeft);
            prefEditor.commit();

            dailyTimeLeft = dailyTimeLeft-1;
            Log.e("Daily Time Left", "" + dailyTimeLeft);
            prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);
            prefEditor.commit();

            weeklyTimeLeft = weeklyTimeLeft-1;
            Log.e("Weekly Time Left", "" + weeklyTimeLeft);
            prefEditor.putInt("weaklyLeaderBoardTimer", weeklyTimeLeft);
            prefEditor.commit();

            monthlyTimeLeft = monthlyTimeLeft-1;
            Log.e("Monthly Time Left", "" + monthlyTimeLeft);
            prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft);
            prefEditor.commit();

            // Energy counts down in steps of 1000 ms, so exactly one tick lands in (-1000, 0]. For
            // example, a stored 2500 becomes 1500, then 500, then -500, and the notification fires
            // on that third tick. A stored 0 goes straight to -1000 and never fires.
            if(energyPushTimeLeft <=0&&energyPushTimeLeft >-1000){
                showPush("Energy is Full", "Your Energy is full. Time to eliminate zombies from your farms.", 1);
            }
            // The second-based timers fire only on the tick that reaches 0. A stored 0 (unset, or
            // zeroed by a stop request) goes straight to -1 and never fires.
            if(reminderTimeLeft <=0&&reminderTimeLeft>-1){
                showPush("Come Back!","Come on. Zombies are increasing, its time to eleminate them.", 2);
            }
            if(healthTimeLeft <=0&&healthTimeLeft>-1){
                showPush("Your purchase is complete","Your purchase is complete",3);
            }

            if(dailyTimeLeft <=0&&dailyTimeLeft>-1){
                showPush("Your upgrade is complete","Your upgrade is complete",4);
            }

            if(weeklyTimeLeft <=0&&weeklyTimeLeft>-1){
                showPush("Weekly competition has ended","Click to Claim Your Rewards",5);
            }
            if(monthlyTimeLeft <=0&&monthlyTimeLeft>-1){
                showPush("Monthly competition has ended","Click to Claim Your Rewards",6);
            }

            // Stops only when every timer is past its firing window. A second-based timer must be
            // at -2 or lower, and energy must be below -1000. For example, a reminder at exactly
            // -1 keeps the ticks going for one more second.
            if((monthlyTimeLeft<-1)&&(weeklyTimeLeft<-1)&&(dailyTimeLeft<-1)&&(healthTimeLeft<-1)&&(reminderTimeLeft<-1)&&(energyPushTimeLeft < -1000)){
                Log.e("", " Stopping Service ");
                stopSelf();
            }else{
                mHandler.postDelayed(mUpdateTime, 1000);
            }

        }
    }

    Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
           // Any exception thrown by a tick stops the service, and no further tick is scheduled.
           try{updateTime();}catch(Exception exception){stopSelf();}

        }
    };

    /**
     * id serves as both the PendingIntent request code and the notification id. Each timer
     * therefore replaces only its own earlier notification instead of another timer's.
     */
    void showPush(CharSequence title, CharSequence text, int id){
        Log.e("showPush", title.toString());
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Resources res = this.getResources();
        int icon;
        try {
            // Uses the target package's launcher icon when that package is installed.
            icon = getPackageManager().getApplicationInfo(PackageName, 0).icon;
        } catch (PackageManager.NameNotFoundException e1) {
            // Otherwise looks up a drawable named app_icon through this service's resources under
            // the target package name.
            icon =  res.getIdentifier("app_icon", "drawable", PackageName);
            e1.printStackTrace();
        }
        Notification notification = new Notification(icon, title, System.currentTimeMillis());
        Intent intent=getPackageManager().getLaunchIntentForPackage(PackageName);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,0);
        notification.setLatestEventInfo(this, title, text, pendingIntent);
        // The notification is dismissed when tapped, and it plays the default sound and vibration.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        if(mNotificationManager!=null){
            mNotificationManager.notify(id, notification);
        }
    }

    /**
     * Cancels any pending tick and ignores failures, so it can be called whether or not a tick is
     * queued.
     */
    public void stopTimer(){
        try{
            mHandler.removeCallbacks(mUpdateTime);}
        catch(Exception excep){

        }
    }
}
