/*
 * Reads the reply to a message send, copying the messageId and dialogId strings into a
 * MessageSendResult; deserialize delegates to parseMessageSendResult.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.network.results.MessageSendResult;

import java.lang.reflect.Type;

public class MessageSendResultAdapter implements JsonDeserializer {


    @Override
    public MessageSendResult deserialize(JsonElement jsonElement, Type type,
                                         JsonDeserializationContext context) throws JsonParseException {
        return parseMessageSendResult(jsonElement, type, context);
    }

    public MessageSendResult parseMessageSendResult(JsonElement jsonElement, Type type,
                                        JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = jsonElement.getAsJsonObject();
        MessageSendResult result = new MessageSendResult();
        // Both keys are read without has() checks. A reply missing either one throws an exception
        // instead of producing a partly filled result.
        result.setMessageId(object.get("messageId").getAsString());
        result.setDialogId(object.get("dialogId").getAsString());
        return result;
    }
}
