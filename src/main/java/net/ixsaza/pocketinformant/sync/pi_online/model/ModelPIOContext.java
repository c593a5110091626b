package net.ixsaza.pocketinformant.sync.pi_online.model;

import android.text.TextUtils;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.BaseSyncableModel;
import net.ixsaza.pocketinformant.model.ModelLookup;
import net.ixsaza.pocketinformant.sync.pi_online.PISyncAdapter;
import net.ixsaza.pocketinformant.sync.pi_online.json.PIJSONObject;

/**
 * Server context mapped to Pocket Informant Context object
 */
public class ModelPIOContext extends BasePIOModel {

    public final static String JSON_TITLE = "title";

    String mTitle;
    
    public String getTitle() {
        return mTitle;
    }
    
    @Override
    public String getLogType() { return "context"; }
    
    @Override
    public String getLogName() { return mTitle; }
    
    /**
     * Create a new model
     */
    public ModelPIOContext() {
    }
    
    /**
     * Create model based on JSON data 
     * @param json
     */
    public ModelPIOContext(PIJSONObject json) {
        super(json);
        
        // Load summary from JSON
        try {
            if (json.has(JSON_TITLE))
                mTitle = json.getString(JSON_TITLE);
        } catch (Exception e) {
            // Trap any JSON errors
            e.printStackTrace();
        }
    }
    
    @Override
    public PIJSONObject toJson() {
        PIJSONObject json = super.toJson();
        
        try {
            json.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
        } catch (Exception e) {
            Utils.logException(e);
        }
        
        return json;
    }
    
    @Override
    public boolean saveToDevice(PISyncAdapter parent, final BaseSyncableModel deviceModel) {
        ModelLookup deviceContext = (ModelLookup)deviceModel;
        boolean retVal = super.saveToDevice(parent, deviceModel);
        
        if (!TextUtils.equals(deviceContext.getValue(), mTitle)) {
            deviceContext.setValue(mTitle);
            retVal = true;
        }

        return retVal;
    }
    
    /**
     * Read changes from the Pocket Informant Context into this model
     * @param parent Callback handler
     * @param deviceModel Pocket Informant Context we're reading from
     */
    @Override
    public boolean loadFromDevice(PISyncAdapter parent, BaseSyncableModel deviceModel) {
        ModelLookup deviceContext = (ModelLookup)deviceModel;
        boolean retVal = super.loadFromDevice(parent, deviceModel);
        
        // Store updated values locally 
        if (!TextUtils.equals(deviceContext.getValue(), mTitle)) {
            mTitle = deviceContext.getValue();
            retVal = true;
        }

        return retVal;
    }
}
