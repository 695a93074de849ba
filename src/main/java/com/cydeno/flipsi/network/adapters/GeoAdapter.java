/*
 * Builds a Geo from a JSON object whose objId, netId and accId keys are required, with coordinates
 * and description optional; deserialize just forwards to parseGeo.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.objects.Geo;

import java.lang.reflect.Type;

public class GeoAdapter implements JsonDeserializer {

    @Override
    public Geo deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        return parseGeo(jsonElement, type, context);
    }

    public Geo parseGeo(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = jsonElement.getAsJsonObject();
        Geo geo = new Geo();

        // The id comes from the parent object id, so objId "m5" gives "geo_m5".
        geo.setGid("geo_" + object.get("objId").getAsString());
        geo.setNetworkId(object.get("netId").getAsInt());
        geo.setAccId(object.get("accId").getAsString());

        if(object.has("coordinates")){
            // coordinates is one string with latitude then longitude, split on a single space:
            // "55.7 37.6" gives lat 55.7 and lon 37.6. Double.valueOf throws NumberFormatException
            // on a non-numeric part.
            String[] coords = object.get("coordinates").getAsString()
                    .split(" ");
            geo.setLat(Double.valueOf(coords[0]));
            geo.setLon(Double.valueOf(coords[1]));
        }

        if (object.has("description")) {
            geo.setDescription(object.get("description").getAsString());
        }

        return geo;
    }
}
