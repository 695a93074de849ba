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

/**
 * Builds a Product from one JSON object. "id", "category" and "rating" are read without a presence
 * check, and every other field is optional.
 */
public class ProductResultAdapter implements JsonDeserializer {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseProduct(json, typeOfT, context);
    }

    public Product parseProduct(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        LogUtils.log("ProductResultAdapter deserialize " + json);
        final JsonObject jsonObj = json.l();
        final Product product = new Product();
        product.setPid(jsonObj.c("id").f());
        product.setType(jsonObj.c("category").f());
        product.setRatio(jsonObj.c("rating").e());
        // price, need_subscr and created are checked only for presence. name, descr, previews and
        // the icons also go through hasNonNull.
        if (jsonObj.b("price")) product.setPrice(jsonObj.c("price").f());
        if (hasNonNull(jsonObj, "name")) product.setName(jsonObj.c("name").c());
        if (hasNonNull(jsonObj, "descr")) product.setDescription(jsonObj.c("descr").c());
        if (hasNonNull(jsonObj, "previews")) {
            JsonArray previewsArray = jsonObj.d("previews");
            // An empty previews array leaves the product's preview unset rather than setting an
            // empty array.
            if (previewsArray.a() > 0) {
                String[] previews = new String[previewsArray.a()];
                for (int i = 0; i < previewsArray.a(); i++) previews[i] = previewsArray.a(i).c();
                product.setPreview(previews);
            }
        }
        if (hasNonNull(jsonObj, "icon")) product.setIcon_s(jsonObj.c("icon").c());
        if (hasNonNull(jsonObj, "icon_s")) product.setIcon(jsonObj.c("icon_s").c());
        // need_subscr is true only for the value 1.
        if (jsonObj.b("need_subscr")) product.setNeedSubscr(jsonObj.c("need_subscr").f() == 1);
        if (jsonObj.b("created")) {
            // A ParseException on "created" is logged and the date stays unset; the rest of the
            // product is kept.
            try {
                product.setCteateDate(jsonObj.c("created").e());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return product;
    }

    private boolean hasNonNull(JsonObject obj, String key) {
        return obj.b(key) && !obj.c(key).k();
    }
}
