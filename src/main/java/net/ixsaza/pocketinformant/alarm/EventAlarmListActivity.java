/*
 * Shows the alarm list for event alarms by setting mType to the event type before the parent's
 * onCreate runs.
 */
package net.ixsaza.pocketinformant.alarm;

import android.os.Bundle;

public class EventAlarmListActivity extends AlarmListActivity {
	
	/********************************************************************
	 * Life cycle
	 ********************************************************************/
	@Override
	public void onCreate(Bundle icicle) {
		mType = AlarmService.ALARM_TYPE_EVENT;
		super.onCreate(icicle);
	}
}
