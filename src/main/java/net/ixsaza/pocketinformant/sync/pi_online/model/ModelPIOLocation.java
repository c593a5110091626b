package net.ixsaza.pocketinformant.sync.pi_online.model;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.BaseSyncableModel;
import net.ixsaza.pocketinformant.sync.pi_online.PISyncAdapter;
import net.ixsaza.pocketinformant.sync.pi_online.json.PIJSONObject;

/**
 * Server location attached to an item
 */
public class ModelPIOLocation extends BasePIOModel {

    public final static String JSON_ITEM = "item";
    public final static String JSON_TITLE = "title";

    String mItem;
    String mTitle;
    
    public String getItem() {
        return mItem;
    }
    
    public void setItem(String value) {
        mItem = value;
    }
    
    public String getTitle() {
        return mTitle;
    }
    
    public void setTitle(String value) {
        mTitle = value;
    }
    
    @Override
    public String getLogType() { return "location"; }
    
    @Override
    public String getLogName() { return mTitle; }
    
    /**
     * Create a new model
     */
    public ModelPIOLocation() {
    }
    
    /**
     * Create model based on JSON data 
     * @param json
     */
    public ModelPIOLocation(PIJSONObject json) {
        super(json);
        
        // Load summary from JSON
        try {
            if (json.has(JSON_ITEM))
                mItem = json.getString(JSON_ITEM);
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
            json.put(JSON_ITEM, mItem);
            json.put(JSON_TITLE, mTitle);
        } catch (Exception e) {
            Utils.logException(e);
        }
        
        return json;
    }
    
    @Override
    public boolean saveToDevice(PISyncAdapter parent, final BaseSyncableModel deviceModel) {
        return true;
    }
    
    /**
     * Nothing is read from the device; always reports a change
     * @param parent Callback handler
     * @param deviceModel Device model (unused)
     */
    @Override
    public boolean loadFromDevice(PISyncAdapter parent, final BaseSyncableModel deviceModel) {
        return true;
    }
}
