/*
 * Gson deserializer that builds an AddUserResult from the integer in the object's "response"
 * field; deserialize only delegates to parseAddUserResult.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.network.results.AddUserResult;
import com.cydeno.flipsi.utils.LogUtils;

import java.lang.reflect.Type;

public class AddUserResultAdapter implements JsonDeserializer {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseAddUserResult(json, typeOfT, context);
    }

    public AddUserResult parseAddUserResult(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        LogUtils.log("AddUserResultAdapter deserialize1 " + json);
        final JsonObject jsonObj = json.getAsJsonObject();
        // The input must be a JSON object holding a "response" key. Without it, get returns null
        // and the call throws.
        return new AddUserResult(jsonObj.get("response").getAsInt());
    }


}
