/*
 * Gson deserializer that wraps the complete JSON text of any element in a Result, delegating from
 * deserialize to parseResult and logging the input first.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.network.results.Result;
import com.cydeno.flipsi.utils.LogUtils;

import java.lang.reflect.Type;

public class ResultAdapter implements JsonDeserializer {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseResult(json, typeOfT, context);
    }

    public Result parseResult(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        LogUtils.log("ResultAdapter deserialize1 " + json);
        // The content is never inspected, so an error payload produces a Result just as a success
        // payload does.
        return new Result(json.toString());
    }
}
