package com.cydeno.robowebs.request.listener;

import com.cydeno.robowebs.exception.ServiceException;

/**
 * Receives the outcome of a request: either a result or a ServiceException describing the failure.
 */
public interface RequestCallback<RESULT> {

    /**
     * Called if the request completed successfully.
     *
     * @param result the result of the request
     */
    void onRequestSuccess(RESULT result);

    /**
     * Called if the request did not complete successfully.
     *
     * @param exception the exception thrown while executing the request, if any.
     */
    void onRequestFailure(ServiceException exception);

}
