package ata.squid.core.meta;

import android.os.Parcel;

import ata.common.ActivityUtils;
import ata.common.DebugInstrumentation;
import ata.common.DebugLog;
import ata.squid.core.Utility;
import ata.squid.pimd.R;

import org.acra.ErrorReporter;
import org.json.JSONObject;

/**
 * Represents a "dumb" model that mainly serves as a 
 * data container
 */
public abstract class Model extends JsonModel {
	/**
	 * Creates an instance of a model from a JSON object.
	 * @param modelClass- the model class
	 * @param json- the JSON object
	 * @return a new instance
	 * @throws ModelException- if the model can not be constructed
	 */
	public static <E extends Model> E create(Class<E> modelClass, JSONObject json) throws ModelException {
        try {
        	// Needs a public no-arg constructor; any failure, including in loading, is wrapped in
        	// one ModelException.
        	E model = modelClass.newInstance();
			model.loadFromJSON(json);
			return model;
		} catch (Exception e) {
			CharSequence error = ActivityUtils.tr(R.string.error_invalid_response);
			
			if (Utility.DEBUG) {
				// Debug builds put the class and the full JSON in the message in place of the
				// translated one.
				error = "Couldn't create " + modelClass + " from JSON: " + json;
			}
			throw new ModelException(error, e);
		}
	}

    /**
     * Reads a model from a parcel that holds its JSON string.
     *
     * @param modelClass the model class
     * @param in parcel to un-pack
     * @return the model, or null if it couldn't be read
     */
    public static <E extends Model> E openParcel(Class<E> modelClass, Parcel in) {
    	// The parcel must hold the model's JSON text as its next string.
    	String parcelData = in.readString();
    	
    	E model = null;
        try {
        	model = Model.create(modelClass, new JSONObject(parcelData));
        } catch (Exception e) {
        	String tag = modelClass.getCanonicalName() + "<CREATOR>";
        	DebugLog.e(tag, "Can't deserialize from parcel");
        	DebugLog.d(tag, "Parcel contents: " + parcelData);
        	if (Utility.DEBUG) {
        		DebugInstrumentation.UncheckedThrow.throwUnchecked(e);
        	}
        	ErrorReporter.getInstance().handleSilentException(e);
        }
        return model;
    }
}
