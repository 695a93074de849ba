/*
 * Fetches one page by id for an account through the Retrofit FlipsApiInterface and returns its raw
 * body text wrapped in a StringResponse. loadDataFromNetwork defers to loadPage, which runs the
 * call synchronously on the RoboSpice worker thread.
 */
package com.cydeno.flipsi.network.requests;

import com.cydeno.flipsi.network.flipsnetwork.FlipsApiInterface;
import com.cydeno.flipsi.network.results.StringResponse;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class PageSpiceRequest extends RetrofitSpiceRequest {
    private String pageId;
    private int accountId;

    public PageSpiceRequest(int accountId, String pageId) {
        super(StringResponse.class, FlipsApiInterface.class);
        this.accountId = accountId;
        this.pageId = pageId;
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return loadPage();
    }

    /**
     * A non-success HTTP status and an IOException are both rethrown as SpiceException. The status code is not
     * kept, only a message.
     */
    public StringResponse loadPage() throws SpiceException {
        // The cast holds because getService returns the service built for the interface class
        // given to the superclass constructor.
        FlipsApiInterface service = (FlipsApiInterface) getService();
        try {
            // The second argument to getPage is always passed as null here.
            Call<ResponseBody> page = service.getPage(accountId, null, pageId);
            // execute blocks until the response arrives. On success, string() reads the whole body
            // into memory as text.
            Response<ResponseBody> execute = page.execute();
            if (execute.isSuccessful()) {
                return new StringResponse(execute.body().string());

            } else {
                throw new SpiceException("getPage() result is Fail");
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            throw new SpiceException("getPage() exeption " + e1.getMessage());
        }
    }
}
