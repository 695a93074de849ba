/*
 * Gson deserializer that logs the raw reply and wraps its integer response field in a
 * DelUserResult; no other field is read.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.network.results.DelUserResult;
import com.cydeno.flipsi.utils.LogUtils;

import java.lang.reflect.Type;

public class DelUserResultAdapter implements JsonDeserializer {
    @Override
    public Object deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
        return parseDelUserResult(je, type, jdc);
    }

    public DelUserResult parseDelUserResult(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {

        LogUtils.log("DelUserResultAdapter deserialize1 " + je);
        JsonObject jsonObject = je.getAsJsonObject();
        // response is required and must be numeric. A missing key makes get return null, and a
        // non-numeric value makes getAsInt fail.
        return new DelUserResult(jsonObject.get("response").getAsInt());
    }
}
