package com.cydeno.robowebs.request.listener;

import com.cydeno.robowebs.exception.RequestException;
import com.cydeno.robowebs.exception.ServiceException;

/**
 * A RequestCallback whose failure arrives as a RequestException.
 */
public interface RequestListener extends RequestCallback<Object> {

    void onRequestFailure(RequestException exception);

    @Override
    default void onRequestFailure(ServiceException exception) {
        onRequestFailure(exception instanceof RequestException ? (RequestException) exception
                : new RequestException(exception.getMessage()));
    }
}
