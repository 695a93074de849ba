package com.cydeno.flipsi.network.requests;

import com.cydeno.flipsi.network.flipsnetwork.FlipsApiInterface;
import com.cydeno.flipsi.network.results.StringResponse;
import com.octo.android.robospice.d.c.a_2;
import com.octo.android.robospice.persistence.a.e;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class PageSpiceRequest extends a_2 {
    private String pageId;
    private int accountId;

    public PageSpiceRequest(int accountId, String pageId) {
        super(StringResponse.class, FlipsApiInterface.class);
        this.accountId = accountId;
        this.pageId = pageId;
    }

    @Override
    public Object c() throws Exception {
        return loadPage();
    }

    /**
     * A non-success HTTP status and an IOException are both rethrown as e. The status code is not
     * kept, only a message.
     */
    public StringResponse loadPage() throws e {
        FlipsApiInterface service = (FlipsApiInterface) getService();
        try {
            // The second argument is always null.
            Call<ResponseBody> page = service.getPage(accountId, null, pageId);
            Response<ResponseBody> execute = page.execute();
            if (execute.isSuccessful()) {
                return new StringResponse(execute.body().string());

            } else {
                throw new e("getPage() result is Fail");
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            throw new e("getPage() exeption " + e1.getMessage());
        }
    }
}
