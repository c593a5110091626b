/*
 * Converts calendar events to and from the WDS XML form. eventToXml writes one event element with
 * the local id, external UID, times, busy status, first alarm, privacy, text fields, optional
 * color and optional recurrence rule. xmlToEvent reads from the parser's current position up to
 * the closing event tag, filling the given ModelEvent; afterwards it converts timed start and end
 * from GMT, creates, updates or deletes the stored recurrence row, and stamps the modified time.
 * Both directions use the busy-status constants declared here, so the two mappings stay inverse.
 */
package net.ixsaza.pocketinformant.sync.wds.model;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.sync.wds.Wds;
import net.ixsaza.pocketinformant.sync.wds.WdsUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class WdsModelEvent extends WdsBaseModel
{
                  //Event Status values:
                  // OutlookBusyStatusFree = 0,
                  // OutlookBusyStatusTentative = 1,
                  // OutlookBusyStatusBusy = 2,
                  // OutlookBusyStatusOutOfOffice = 3
  
 public static final int OutlookBusyStatusFree = 0;
 public static final int OutlookBusyStatusTentative = 1;
 public static final int OutlookBusyStatusBusy = 2;
 public static final int OutlookBusyStatusOutOfOffice = 3;
  
 public static final String TAG_ALL_DAY = "allDay";
 public static final String TAG_START = "startTime";
 public static final String TAG_END = "end";
 public static final String TAG_LOCATION = "location";
 
  /**
   * Child elements are written in a fixed order; alarm, recurrence and the text fields are always
   * emitted, possibly empty, while color and the localid attribute appear only when set.
   */
  public static void eventToXml(String syncIdName, MainDbInterface db, XmlSerializer serializer, ModelEvent event) throws IOException
  {
   serializer.startTag(null, TAG_EVENT);
   serializer.attribute(null, TAG_ID, "" + event.getId());
   String extUID = event.getExternalUID(syncIdName);
   if (extUID != null && extUID.length() > 0) 
   	serializer.attribute(null, TAG_LOCAL_ID, extUID);
   
   serializer.startTag(null, TAG_MODIFIED);
   serializer.text(WdsUtils.timeToString(event.getModified(), true));
   serializer.endTag(null, TAG_MODIFIED);

   serializer.startTag(null, TAG_ALL_DAY);
   serializer.text(WdsUtils.booleanToString(event.getAllDay()));
   serializer.endTag(null, TAG_ALL_DAY);
  
   serializer.startTag(null, TAG_START);
   long date = event.getDateStart();
   // Timed events are sent in GMT with a time part; all-day events keep their stored value and
   // pass false as the time flag to timeToString.
   if (!event.getAllDay()) date = Utils.toGMT(date);
   serializer.text(WdsUtils.timeToString(date, !event.getAllDay()));
   serializer.endTag(null, TAG_START);
  			 
   serializer.startTag(null, TAG_END);
   date = event.getDateEnd();
   if (!event.getAllDay()) date = Utils.toGMT(date);
   else date = date + 10000;	// all-day end is sent ten seconds later
   serializer.text(WdsUtils.timeToString(date, !event.getAllDay()));
   serializer.endTag(null, TAG_END);
  
	// Busy is the default for stored status 2 and for any value outside 0, 1 and 3; for example a
	// stored 7 is sent as 2.
	int eventStatus = OutlookBusyStatusBusy;

   switch (event.getStatus())
   {
    case 0 :
      eventStatus = OutlookBusyStatusFree;
      break;
    case 1 :
      eventStatus = OutlookBusyStatusTentative;
      break;
    case 3 :
      eventStatus = OutlookBusyStatusOutOfOffice;
      break;
   }
   serializer.startTag(null, TAG_STATUS);
   serializer.text("" + eventStatus);
   serializer.endTag(null, TAG_STATUS);
  			
   serializer.startTag(null, TAG_ALARM);
   // Only the first entry of the comma-separated alarm list is sent, so "15,60" writes 15; an
   // empty list leaves the element empty.
   if (!TextUtils.isEmpty(event.getAlarmList()))
   {
     Vector<String> alarmList = Utils.strManualExplode(',', event.getAlarmList());
     if (alarmList.size() > 0)
     	serializer.text(alarmList.elementAt(0));
   }
   serializer.endTag(null, TAG_ALARM);

   serializer.startTag(null, TAG_PRIORITY);
   // The parser ignores priority for events, so this constant never flows back into the model.
   serializer.text("1");  // normal
   serializer.endTag(null, TAG_PRIORITY);

   serializer.startTag(null, TAG_PRIVACY);
   serializer.text("" + event.getPrivacy());
   serializer.endTag(null, TAG_PRIVACY);

   serializer.startTag(null, TAG_SUBJECT);
   serializer.text(Utils.strNull(event.getSubject()));
   serializer.endTag(null, TAG_SUBJECT);

   serializer.startTag(null, TAG_LOCATION);	
   serializer.text(Utils.strNull(event.getLocation()));
   serializer.endTag(null, TAG_LOCATION);
  	
   serializer.startTag(null, TAG_CATEGORIES);
   serializer.text(Utils.strNull(event.getCategories()));
   serializer.endTag(null, TAG_CATEGORIES);

   serializer.startTag(null, TAG_NOTE);
   serializer.text(Utils.strNull(event.getNote()));
   serializer.endTag(null, TAG_NOTE);

   // Omitted when unset; the stored string is parsed as an integer and written as hex.
   if (event.getModelColor() != null && event.getModelColor().length() > 0)
   {
     serializer.startTag(null, TAG_COLOR);
     serializer.text(WdsUtils.colorToHexString(Utils.strToInt(event.getModelColor())));
     serializer.endTag(null, TAG_COLOR);
   }
  	
   // The recurrence element is always written, but its data child only when a pattern exists; that
   // data holds DTSTART, converted to GMT like the start element, followed directly by the RRULE
   // text with no separator.
   ModelRecur pattern = event.getPattern(db);
   serializer.startTag(null, TAG_RECUR);
   if (pattern != null)
   {
    serializer.startTag(null, TAG_RECUR_DATA);
    serializer.text("DTSTART:");
    date = event.getDateStart();
    if (!event.getAllDay()) date = Utils.toGMT(date);
    serializer.text(WdsUtils.timeToString(date, !event.getAllDay()));
    serializer.text("RRULE:");
    serializer.text(WdsUtils.toRFC2445String(pattern));
    serializer.endTag(null, TAG_RECUR_DATA);
   }
   serializer.endTag(null, TAG_RECUR);
  
   serializer.endTag(null, TAG_EVENT);
  }
  
  /**
   * Returns the event's pattern after syncing it with the received data, or null when there is
   * none; the returned pattern may be new and unsaved if its rule text fails to parse. Categories
   * and recurrence rows are committed to db, while the event itself is only changed in memory.
   */
  public static ModelRecur xmlToEvent(MainDbInterface db, XmlPullParser parser, ModelEvent event, long curSyncStart) throws Exception
  {
   boolean inRecur = false;
   ModelRecur pattern = null;
   String patternText = null;

   while (true)
   {
    // Elements not listed below fall through without nextText, so their content is simply stepped
    // over by later iterations.
    int eventType = parser.next();

    if (eventType == XmlPullParser.END_DOCUMENT) break;

    String name = parser.getName();
    Wds.log("Received " + name);

    if (eventType == XmlPullParser.END_TAG && parser.getName().equals(WdsModelEvent.TAG_EVENT))
     	  break;

    switch (eventType)
    {	
     case XmlPullParser.START_TAG :
     {
      if (parser.getName().equals(WdsModelEvent.TAG_ALL_DAY))
      {
       event.setAllDay(WdsUtils.stringToBoolean(parser.nextText()));
      }
      else if (parser.getName().equals(WdsModelEvent.TAG_START))
      {
       event.setDateStart(WdsUtils.stringToTime(parser.nextText()));
      }
      else if (parser.getName().equals(WdsModelEvent.TAG_END))
      {
       event.setDateEnd(WdsUtils.stringToTime(parser.nextText()));
      }
      else if (parser.getName().equals(WdsModelEvent.TAG_STATUS))
      {
       // Inverse of the mapping in eventToXml: any received value other than 0, 1 or 3 becomes 2.
       int eventStatus = 2;
       switch (Utils.strToInt(parser.nextText()))
       {
      	case OutlookBusyStatusFree :
      	  eventStatus = 0;
      	  break;
      	case OutlookBusyStatusTentative :
      	  eventStatus = 1;
      	  break;
      	case OutlookBusyStatusOutOfOffice :
      	  eventStatus = 3;
      	  break;
       }
       event.setStatus(eventStatus);
      }
      else if (parser.getName().equals(WdsModelEvent.TAG_ALARM))
      {
       // The received value replaces only the first stored alarm and keeps the rest, so stored
       // "15,60" with received 30 becomes "30,60"; with no stored alarms the value is stored as it
       // came, even if empty.
       boolean bOK = false;
       String val = parser.nextText();
       if (!TextUtils.isEmpty(event.getAlarmList()))
       {
         Vector<String> alarmList = Utils.strManualExplode(',', event.getAlarmList());
         if (alarmList.size() > 0)
         {
           alarmList.set(0, val);
           event.setAlarmList(Utils.strAssemble(",", alarmList));
           bOK = true;
         }
       }
       if (!bOK) event.setAlarmList(val);
      }
      else if (parser.getName().equals(WdsModelEvent.TAG_PRIORITY))
      {
       //do nothing
      }
      else if (parser.getName().equals(WdsModelEvent.TAG_PRIVACY))
      {
       event.setPrivacy(Utils.strToInt(parser.nextText()));
      }
      else if (parser.getName().equals(WdsModelEvent.TAG_SUBJECT))
      {
       event.setSubject(parser.nextText());
      }
      else if (parser.getName().equals(WdsModelEvent.TAG_LOCATION))
      {
       event.setLocation(parser.nextText());
      }
      else if (parser.getName().equals(WdsModelEvent.TAG_NOTE))
      {
       event.setNote(parser.nextText());
      }
      else if (parser.getName().equals(WdsModelEvent.TAG_COLOR))
      {
       event.setModelColor(WdsUtils.hexStringToColor(parser.nextText()));
      }
      else if (parser.getName().equals(WdsModelEvent.TAG_CATEGORIES))
      {
       event.setCategories(parser.nextText());
       // Creates any named category the database lacks, stamped just before the sync start.
       ensureCategoriesExist(db, event.getCategories(), curSyncStart);
      }
      else if (parser.getName().equals(WdsModelEvent.TAG_RECUR))
      {
       // The data element is only taken while inside recurrence, and if several appear the last
       // one wins.
       inRecur = true;
      }		
      else if (inRecur && parser.getName().equals(WdsBaseModel.TAG_RECUR_DATA))
      {
       patternText = parser.nextText();
      }
      break;
     }
     case XmlPullParser.END_TAG :
     {
      if (parser.getName().equals(WdsModelEvent.TAG_RECUR))
       inRecur = false;
   	 break;
     }
    }//switch
   }//while
  
   // -- post XML processing --
   // Convert GMT times to local times
   if (!event.getAllDay())
   {
     // Conversion waits until after the loop because allDay may arrive after startTime or end, and
     // only timed events were sent in GMT.
     event.setDateStart(Utils.fromGMT(event.getDateStart()));
     event.setDateEnd(Utils.fromGMT(event.getDateEnd()));
   }
   
   // Three outcomes: no data text with an existing pattern deletes it and clears the link; data
   // text updates the existing pattern or a new one parented to the event; no text and no pattern
   // change nothing.
   pattern = event.getPattern(db);
   if (TextUtils.isEmpty(patternText) && pattern != null)
   {
    // delete model
    db.mTblRecur.delete(pattern.getId());
    event.setRecurId(0);
   }
   else if (!TextUtils.isEmpty(patternText))
   {
    if (pattern == null)
    {
     pattern = new ModelRecur(ModelRecur.PARENT_TYPE_EVENT);
     pattern.setParent(event);
    }
    // When the rule text does not parse, nothing is committed and the recur id stays as it was.
    if (WdsUtils.fromRFC2445String(pattern, event, patternText))
    {
    	pattern.modify();
    	db.mTblRecur.commit(pattern);
    	event.setRecurId(pattern.getId());
    }
   }

   // Mark as modified just before this sync started
   event.setModified(curSyncStart-1);
   return pattern;
  }

}
