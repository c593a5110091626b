package net.ixsaza.pocketinformant.sync.pi_online.model;

import net.ixsaza.pocketinformant.sync.pi_online.json.PIJSONObject;

/**
 * Java model object for the 'user' object.
 */
public class ModelUser {

  // Identifiers for some of the JSON tag values.
  public static final String JSON_UID = "id";
	
  // Data members which store the model values.
  String mUID = null;
  
	//--------------------------------------------------------------------------
  /**
   * Get the User UID.
   */
  public String getUID() {
    // Null when the ID could not be read.
    return mUID;
  }

	//--------------------------------------------------------------------------
  /**
   * Build a user model from a JSONObject.
   */
  public ModelUser(PIJSONObject json) {
    // Parse in the JSONObject; a missing UID leaves it null
    try {
      // Any exception is swallowed without logging, not only a missing key, so callers must check
      // getUID for null.
      mUID = json.getString(JSON_UID);
    }
    catch (Exception e){
    }
  }
}
