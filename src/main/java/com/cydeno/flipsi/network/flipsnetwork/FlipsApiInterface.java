package com.cydeno.flipsi.network.flipsnetwork;

import com.cydeno.flipsi.objects.Content;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The Retrofit side of the Flipsi API, served by FlipsRequestService. Like FlipsApi it posts
 * form fields to api5 methods; a null field is left out of the form.
 */
public interface FlipsApiInterface {

    /**
     * A text page such as the privacy policy, sent without a session.
     */
    @FormUrlEncoded
    @POST("api5//privacy_policy")
    Call<ResponseBody> getPage(@Field("account_id") int accountId, @Field("sessid") String sessionId, @Field("page_id") String pageId);

    /**
     * The store: balance, products and purchases. Takes sessid.
     */
    @FormUrlEncoded
    @POST("api5//get_products")
    Call<Content> getProducts(@FieldMap Map<String, String> params);

    /**
     * Buys the product "id" with coins. Takes sessid and id.
     */
    @FormUrlEncoded
    @POST("api5//purchase_product")
    Call<Content> purchaseProduct(@FieldMap Map<String, String> params);
}
