/*
 * Converts purchase records between JSON and Bought in both directions for Gson. Reading takes id
 * and an optional name. Only when need_subscr equals 1 does it also read the subscription end
 * date, which parseDate turns into Unix seconds. Writing emits id, name, need_subscr as 1 or 0,
 * and subscr_to only for subscriptions, formatted with the same pattern parseDate reads.
 */
package com.cydeno.flipsi.network.adapters;

import android.text.format.DateFormat;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.cydeno.flipsi.objects.Bought;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class BoughtAdapter implements JsonDeserializer, JsonSerializer<Bought> {
    @Override
    public Object deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
        return parseBought(je,type,jdc);
    }

    public Bought parseBought(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException{

        JsonObject jsonObject = je.getAsJsonObject();
        Bought bought = new Bought();
        bought.setId(jsonObject.get("id").getAsInt());
        if (jsonObject.has("name"))
            bought.setName(jsonObject.get("name").getAsString());
        // The end date is read only when need_subscr is 1; any other value or a missing key leaves
        // needSubscr unset and ignores subscr_to. When the flag is 1, subscr_to must be present,
        // since get would return null.
        if (jsonObject.has("need_subscr") && jsonObject.get("need_subscr").getAsInt() == 1) {
            bought.setNeedSubscr(true);
            try {
                bought.setSubscrTo(parseDate(jsonObject.get("subscr_to").getAsString()));
            } catch (ParseException e) {
                // A date that does not match the pattern is only logged, so the Bought is still
                // returned with needSubscr true but without an end date.
                e.printStackTrace();
            }
        }

        return bought;
    }

    @Override
    public JsonElement serialize(Bought bought, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject obj = new JsonObject();
        obj.addProperty("id", bought.getId());
        obj.addProperty("name", bought.getName());
        obj.addProperty("need_subscr", bought.isNeedSubscr() ? 1 : 0);
        if (bought.isNeedSubscr()){
            obj.addProperty("subscr_to", DateFormat.format("yyyy-MM-dd HH:mm:ss", bought.getSubscrTo()).toString());
        }
        return obj;
    }


    /**
     * A new formatter is built on every call, so no SimpleDateFormat instance is shared between
     * threads.
     */
    public static long parseDate(String date) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The text is read in the device's default time zone and the milliseconds are divided by
        // 1000, which drops the sub-second part; for example, 1500 ms becomes 1.
        return formatter.parse(date).getTime()/1000;
    }
}
