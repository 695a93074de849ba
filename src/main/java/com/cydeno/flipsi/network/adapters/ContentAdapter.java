/*
 * Maps the purchase-status response to a Content and back. When code is 0, it collects the
 * balance, the purchased list and the offered items, then marks each offered Product whose id
 * matches a purchase, copying the subscription data onto the product and the product name onto the
 * purchase. A response flagged with earlier equal to 1 takes its balance from the first Content
 * row in the local database instead of from the JSON. Serializing writes code and, only for code
 * 0, a data object.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.objects.Bought;
import com.cydeno.flipsi.objects.Content;
import com.cydeno.flipsi.objects.Product;
import com.cydeno.flipsi.utils.LogUtils;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ContentAdapter implements JsonDeserializer,JsonSerializer<Content> {

    @Override
    public Object deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
        return parseContent(je, type, jdc);
    }

    public Content parseContent(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
        LogUtils.log("ContentResultAdapter deserialize "+je);

        JsonObject jsonObject = je.getAsJsonObject();
        int code;
        // code is required. Any value other than 0 returns a Content holding only the code, with
        // balance, available and bought left unset.
        code = jsonObject.get("code").getAsInt();


        Content content = new Content();
        content.setCode(code);

        if(code==0){
            int balance = 0;
            if (jsonObject.has("balance"))
                 balance = jsonObject.get("balance").getAsInt();

            // earlier equal to 1 replaces any balance from the JSON with the cached one, which is
            // 0 when nothing is stored or the query fails.
            if (jsonObject.has("earlier") && jsonObject.get("earlier").getAsInt()==1){
                balance = getCachedBalance();
            }

            ArrayList<Bought> boughtArray = null;
                if (jsonObject.has("purchased")) {
                    JsonElement boughtJsonElement = jsonObject.get("purchased");
                    boughtArray = jdc.deserialize(boughtJsonElement, Bought.List.class);
                    // A Bought with id 6 and no other fields set here is appended after the
                    // server's purchases whenever purchased is present, so the matching loop below
                    // treats product 6 as bought as well.
                    Bought bought = new Bought();
                    bought.setId(6);
                    boughtArray.add(bought);
                }

            ArrayList<Product> availableArray = null;
                if(jsonObject.has("items")){
                    JsonElement productsJsonElement = jsonObject.get("items");
                    // items is decoded independently of purchased; without purchased, no product
                    // gets marked.
                    availableArray = (jdc.deserialize(productsJsonElement, Product.List.class));
                    // Mark products that were already bought
                    if (boughtArray != null) {
                        // For each purchase, only the first product with the same id is marked
                        // before the inner loop breaks. A product matched by two purchases ends up
                        // with the later purchase's subscription data. A match also overwrites the
                        // name the purchase carried from JSON.
                        for (Bought bought: boughtArray){
                            for(Product result:availableArray){
                                if(result.getPid() == bought.getId()){
                                    bought.setName(result.getName());
                                    result.setIsBought(true);
                                    result.setNeedSubscr(bought.isNeedSubscr());
                                    result.setSubscrTo(bought.getSubscrTo());
                                    break;
                                }
                            }
                        }
                    }
                }

            content.setBalance(balance);
            content.setAvailable(availableArray);
            content.setBought(boughtArray);

        }
        return content;
    }

    /**
     * Reads every Content row through the shared database helper and uses the balance of the first
     * row. An empty table, or an SQLException that is only logged, leaves the result at 0.
     */
    private int getCachedBalance(){

        int balance = 0;
        try {
            final List<Content> cacheList =  FlipsiWebSManager.getInstance(FlipsApp.getAppContext()).getDbHelper().getDao(Content.class).queryForAll();
            if (cacheList.size()>0){
                balance = cacheList.get(0).getBalance();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return balance;
    }

    @Override
    public JsonElement serialize(Content content, Type type, JsonSerializationContext jsonSerializationContext) {
        LogUtils.log("ContentResultAdapter serialize");
        JsonObject obj = new JsonObject();
        obj.addProperty("code",content.getCode());

        // The output layout differs from the one parseContent reads: values sit under data, and
        // the lists are named available and bought instead of items and purchased.
        if (content.getCode()==0){

            JsonObject data = new JsonObject();

            data.addProperty("balance",content.getBalance());
            // available is omitted when null, but bought is always passed to the context, even
            // when null.
            if (content.getAvailable()!=null)
                data.add("available",jsonSerializationContext.serialize(content.getAvailable(), Product.List.class));
            data.add("bought",jsonSerializationContext.serialize(content.getBought(), Bought.List.class));
            obj.add("data",data);
        }

        return obj;
    }
}
