/*
 * Parses one product's JSON into its id, type, price, title and description, and keeps the raw
 * text for toString.
 */
package com.cydeno.flipsi.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String json;
    String productId;
    String title;
    String description;
    String price;
    String itemType;
    String type;

    /**
     * Throws JSONException when the text is not a JSON object, while optString gives an empty
     * string for any missing key.
     */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        // The caller supplies itemType, which is kept apart from the type read out of the JSON.
        this.itemType =itemType;
        json = jsonSkuDetails;

        JSONObject object = new JSONObject(json);
        productId = object.optString("productId");
        type = object.optString("type");
        price = object.optString("price");
        title = object.optString("title");
        description = object.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }

}
