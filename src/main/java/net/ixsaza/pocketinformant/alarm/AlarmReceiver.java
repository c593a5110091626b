/*
 * Passes every broadcast it gets on to AlarmService: it copies all extras of the incoming intent
 * into a new intent aimed at the service, adds the broadcast's action under the "action" extra,
 * and starts the service. The delete, snooze and other branches differ only in their log line.
 */
package net.ixsaza.pocketinformant.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

    // This is a convenience wrapper and forwarder
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("PI.Alarms", "Notification received");
        
        // Just pass this through to the alarm service
        
        String action = intent.getAction();
        if (action.equals("delete")) {
            Log.i("PI.Alarms", "Dismiss action received, notifying service");
            
            // Forward the action to the service
            Intent actionIntent = new Intent();
            actionIntent.setClass(context, AlarmService.class);    
            // Copying the extras carries over AlarmType, AlarmItemId and SnoozeInterval as
            // AlarmListActivity sent them.
            actionIntent.putExtras(intent);
            actionIntent.putExtra("action", action);
            context.startService(actionIntent);
            
        } else if (action.equals("snooze")) {
            Log.i("PI.Alarms", "Snooze action received, notifying service");
            
            // Forward the action to the service
            Intent actionIntent = new Intent();
            actionIntent.setClass(context, AlarmService.class);    
            actionIntent.putExtras(intent);
            actionIntent.putExtra("action", action);
            context.startService(actionIntent);
            
        } else {
            Log.i("PI.Alarms", "Some other action received, starting service");
            
            Intent actionIntent = new Intent();
            actionIntent.setClass(context, AlarmService.class);    
            actionIntent.putExtras(intent);
            actionIntent.putExtra("action", intent.getAction());
            context.startService(actionIntent);
        }
    }
}
