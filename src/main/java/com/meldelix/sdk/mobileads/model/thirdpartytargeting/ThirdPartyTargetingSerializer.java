/*
 * Turns a JSON object of per-key targeting data into a ThirdPartyTargeting. For each key, fromJSON
 * takes the nested object and looks up a class name for that key. It loads and constructs that
 * class by reflection and, if the result is a ThirdPartyTargetingItemSerializer, lets it build the
 * item. Keys whose value is not an object, or that yield no item, are logged and skipped.
 */
package com.meldelix.sdk.mobileads.model.thirdpartytargeting;

import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionConstructor;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ThirdPartyTargetingSerializer {
    
    static final String LOG_TAG = ThirdPartyTargetingSerializer.class.getSimpleName();
    
    static final String ERROR_MESSAGE_FAIL_TO_GET_JSON_PREFIX = "Failed to get json value for key ";
    static final String ERROR_MESSAGE_FAIL_TO_GET_ITEM_PREFIX = "Failed to get targeting item for key ";
    
    /**
     * Empty by default, so with the public constructor every key is skipped and a non-null input
     * yields an empty targeting.
     */
    private static final Map<String, String> DEFAULT_ITEM_SERIALIZER_CLASS_NAMES = new HashMap<String, String>()
    {{
        // currently no targeting item supported for default serializer.
    }};
    
    public ThirdPartyTargetingSerializer() {
        this(DEFAULT_ITEM_SERIALIZER_CLASS_NAMES);
    }
    
    /**
     * The map reference is stored as given, so later changes to it affect lookups.
     */
    ThirdPartyTargetingSerializer(Map<String, String> itemSerializerClassNames) {
        mItemSerializerClassNames = itemSerializerClassNames;
    }
    
    /**
     * Returns null when the key has no class name or the constructed object is not an item
     * serializer; each call constructs a fresh serializer instance.
     */
    private ThirdPartyTargetingItem getItem(String key, JSONObject jsonValue) {
        String itemClassName = mItemSerializerClassNames.get(key);
        if (itemClassName == null) {
            return null;
        }
        
        Class itemClass = ReflectionClass.load(itemClassName);
        ReflectionConstructor itemReflectionConstructor = new ReflectionConstructor(itemClass);
        Object itemObject = itemReflectionConstructor.invoke();
        
        if (itemObject != null && itemObject instanceof ThirdPartyTargetingItemSerializer) {
            ThirdPartyTargetingItemSerializer serializer = (ThirdPartyTargetingItemSerializer) itemObject;
            return serializer.fromJSON(jsonValue);
        } else {
            return null;
        }
        
    }
    
    public ThirdPartyTargeting fromJSON(JSONObject jsonObject) {

        // A null input gives null rather than an empty targeting.
        if(jsonObject == null) {
            return null;
        }
        
        ThirdPartyTargeting targeting = new ThirdPartyTargeting();
        
        Iterator<String> iterator = jsonObject.keys();
        while(iterator.hasNext()) {
            String key = iterator.next();
            
            // optJSONObject gives null for values that are not JSON objects, such as strings or
            // arrays.
            JSONObject value = jsonObject.optJSONObject(key);
            if (value == null) {
                AdLog.e(LOG_TAG, ERROR_MESSAGE_FAIL_TO_GET_JSON_PREFIX + key);
                continue;
            }
            
            ThirdPartyTargetingItem item = getItem(key, value);
            if (item == null) {
                AdLog.e(LOG_TAG, ERROR_MESSAGE_FAIL_TO_GET_ITEM_PREFIX + key);
                continue;
            }
            
            targeting.add(key, item);
            
        }
        
        return targeting;
    }
    
    private Map<String, String> mItemSerializerClassNames;
    
}
