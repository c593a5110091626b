/*
 * Shows the alarm list for task alarms by setting mType to the task type before the parent's
 * onCreate runs.
 */
package net.ixsaza.pocketinformant.alarm;

import android.os.Bundle;

public class TaskAlarmListActivity extends AlarmListActivity {
	
	/********************************************************************
	 * Life cycle
	 ********************************************************************/
	@Override
	public void onCreate(Bundle icicle) {
		mType = AlarmService.ALARM_TYPE_TASK;
		super.onCreate(icicle);
	}
}
