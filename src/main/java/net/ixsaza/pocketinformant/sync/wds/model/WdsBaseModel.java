/*
 * Holds the pieces shared by the WDS task and event XML code: tag names used by both writers and
 * parsers, a test of whether a local record already has a server identifier for a given sync,
 * dispatch of a model to the matching writer, the element name for a deletion record, and creation
 * of missing categories named in incoming data. The event and task subclasses call
 * ensureCategoriesExist while parsing and reuse the tag constants in both directions.
 */
package net.ixsaza.pocketinformant.sync.wds.model;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelCategory;
import net.ixsaza.pocketinformant.model.ModelDeleted;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;

import org.xmlpull.v1.XmlSerializer;

public class WdsBaseModel
{
 public static final String TAG_EVENT = "event";
 public static final String TAG_TASK = "task";

 /**
  * Attribute under which both writers put the record's external UID, while TAG_ID carries the
  * local database id.
  */
 public static final String TAG_LOCAL_ID = "localid";
 public static final String TAG_ID = "id";
 public static final String TAG_MODIFIED = "modified";
 public static final String TAG_PRIORITY = "priority";
 public static final String TAG_PRIVACY = "sensitivity";
 public static final String TAG_STATUS = "status";
 public static final String TAG_ALARM = "alarmMinutes";
 public static final String TAG_CATEGORIES = "categories";
 public static final String TAG_COLOR = "color";
 public static final String TAG_NOTE = "note";
 public static final String TAG_RECUR = "recurrence";
  public static final String TAG_SUBJECT = "title";	
  
  /**
   * Child of the recurrence element; its text is a DTSTART value followed directly by an RRULE,
   * written and read by the subclasses.
   */
  public static final String TAG_RECUR_DATA = "data";
  
  
  
  /**
   * True only for a task, event or deletion record whose external UID stored under syncIdName is
   * non-empty; any other model type, or a null or empty UID, gives false.
   */
  public static boolean existsOnServer(String syncIdName, BaseModel model)
  {
   String uid = null;
   boolean bRet = false;
   if (model instanceof ModelTask)
   {
     uid = ((ModelTask)model).getExternalUID(syncIdName);
     if (uid != null && uid.length() > 0) bRet = true;
   }
   else if (model instanceof ModelEvent)
   {
     uid = ((ModelEvent)model).getExternalUID(syncIdName);
     if (uid != null && uid.length() > 0) bRet = true;
   }
   else if (model instanceof ModelDeleted)
   {
    uid = ((ModelDeleted)model).getExternalUID(syncIdName);
    if (uid != null && uid.length() > 0) bRet = true;
   }
   return bRet;
  }
  
  /**
   * A model of any other type, including a deletion record, produces no output at all.
   */
  public static void modelToXml(String syncIdName, MainDbInterface db, XmlSerializer serializer, BaseModel model) throws IOException
  {
    if(model instanceof ModelTask) 		WdsModelTask.taskToXml(syncIdName, db, serializer, (ModelTask) model);
    else if(model instanceof ModelEvent) 	WdsModelEvent.eventToXml(syncIdName, db, serializer, (ModelEvent) model);
  }
  
  
  /**
   * Returns the element name matching a deletion record's stored type, or an empty string for any
   * other model or an unknown deletion type.
   */
  public static String getModelTag(BaseModel model)
  {
   String elementName = "";

   if (model instanceof ModelDeleted)
   {
    ModelDeleted deleted = (ModelDeleted)model;
    // deleted type 1 is a task, 2 is an event
    if (deleted.getType() == ModelDeleted.TYPE_TASK) elementName = WdsBaseModel.TAG_TASK;
    else
    if (deleted.getType() == ModelDeleted.TYPE_EVENT) elementName = WdsBaseModel.TAG_EVENT;
   }
   return elementName;
  }

  
  // Common to task and event
  public static void ensureCategoriesExist(MainDbInterface db, String val, long curSyncStart)
    {
      // Null or empty category text means there is nothing to create.
      if (TextUtils.isEmpty(val)) return;
      // Splits on commas, so "Work,Home" gives two names, each looked up by exact name.
      Vector<String> vCategories = Utils.strManualExplode(',', val);
      ModelCategory modelCategory;
      for(String n : vCategories)
      {
        modelCategory = db.mTblCategory.getCategoryByName(n);
        if (modelCategory == null)
        {
          modelCategory = new ModelCategory();
          modelCategory.setName(n);
          // Stamped one millisecond before the sync started, the same stamp the parsers give
          // imported tasks and events.
          modelCategory.setModified(curSyncStart -1);
          db.mTblCategory.commit(modelCategory);
        }
      }
    }

}
