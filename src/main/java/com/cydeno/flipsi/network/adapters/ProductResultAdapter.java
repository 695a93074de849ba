/*
 * Gson deserializer that maps one product JSON object onto a new Product, with deserialize
 * delegating to parseProduct. id, category and rating are required, and the remaining fields are
 * copied only when present, most of them only when also non-null, which is checked through
 * hasNonNull.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.objects.Product;
import com.cydeno.flipsi.utils.LogUtils;

import java.lang.reflect.Type;
import java.text.ParseException;

public class ProductResultAdapter implements JsonDeserializer {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseProduct(json, typeOfT, context);
    }

    public Product parseProduct(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        LogUtils.log("ProductResultAdapter deserialize " + json);
        final JsonObject jsonObj = json.getAsJsonObject();
        final Product product = new Product();
        // These three keys are read unconditionally, so an object missing any of them throws.
        // rating is read as a long for setRatio.
        product.setPid(jsonObj.get("id").getAsInt());
        product.setType(jsonObj.get("category").getAsInt());
        product.setRatio(jsonObj.get("rating").getAsLong());
        // price is guarded only by has, so an explicit JSON null here reaches getAsInt and throws,
        // unlike the fields guarded by hasNonNull.
        if (jsonObj.has("price")) product.setPrice(jsonObj.get("price").getAsInt());
        if (hasNonNull(jsonObj, "name")) product.setName(jsonObj.get("name").getAsString());
        if (hasNonNull(jsonObj, "descr")) product.setDescription(jsonObj.get("descr").getAsString());
        if (hasNonNull(jsonObj, "previews")) {
            JsonArray previewsArray = jsonObj.getAsJsonArray("previews");
            // An empty previews array leaves the product's preview unset rather than setting an
            // empty array.
            if (previewsArray.size() > 0) {
                String[] previews = new String[previewsArray.size()];
                for (int i = 0; i < previewsArray.size(); i++) previews[i] = previewsArray.get(i).getAsString();
                product.setPreview(previews);
            }
        }
        if (hasNonNull(jsonObj, "icon")) product.setIcon(jsonObj.get("icon").getAsString());
        if (hasNonNull(jsonObj, "icon_s")) product.setIcon_s(jsonObj.get("icon_s").getAsString());
        // Only the value 1 means true; 0 or any other number gives false.
        if (jsonObj.has("need_subscr")) product.setNeedSubscr(jsonObj.get("need_subscr").getAsInt() == 1);
        if (jsonObj.has("created")) {
            try {
                // A ParseException from setCreateDate is printed and skipped, so the product is
                // still returned without a creation date.
                product.setCreateDate(jsonObj.get("created").getAsLong());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return product;
    }

    /**
     * True only when the key exists and its value is not JSON null.
     */
    private boolean hasNonNull(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull();
    }
}
