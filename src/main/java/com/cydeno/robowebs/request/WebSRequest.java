/*
 * Describes one web service call by its result class, method name and argument map. It also holds
 * the mutable state a request queue needs: priority, status, a cancelled flag, and progress and
 * cancellation listeners. Equality and hashing use only the result class, method and args, so two
 * separately built calls with the same inputs are equal and share a request id. compareTo orders
 * requests by priority, with smaller values sorting first.
 */
package com.cydeno.robowebs.request;

import android.content.Context;

import com.cydeno.robowebs.request.listener.CancellationListener;
import com.cydeno.robowebs.request.listener.ProgressListener;
import com.cydeno.robowebs.request.listener.RequestStatus;

import java.lang.reflect.Modifier;
import java.util.Map;

public class WebSRequest<RESULT> implements Comparable {

    private final Class<RESULT> resultType;
    private Map<String, Object> args;
    private String method;
    private ProgressListener progressListener;
    private CancellationListener cancellationListener;
    /**
     * Starts at PENDING and changes only through setRequestStatus.
     */
    private RequestStatus status = RequestStatus.PENDING;
    private boolean cancelled = false;
    /**
     * Default priority for new requests; setPriority accepts only values of zero or more.
     */
    private int priority = 50;

    @Override
    public int compareTo(final Object another) {
        return comparePriority((WebSRequest) another);
    }

    public WebSRequest(final Class<RESULT> clazz, String method, Map<String, Object> args) {
        // Runs before any field is set and checks the runtime subclass, so a disallowed subclass
        // fails at construction.
        validateContext();
        resultType = clazz;
        this.method = method;
        this.args = args;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, Object> getArgs() {
        return args;
    }

    /**
     * Derived from hashCode, so equal requests get the same id, and unequal requests can still
     * collide.
     */
    public int getReqId() {
        return hashCode();
    }

    public void setPriority(final int priority) {
        // Zero passes and only negative values are rejected. Keeping both priorities non-negative
        // stops the subtraction in comparePriority from overflowing.
        if (priority < 0) {
            throw new IllegalArgumentException("Priority must be positive.");
        }
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public void setRequestStatus(RequestStatus status) {
        this.status = status;
    }

    // Rejects non-static inner classes declared inside a Context.
    public boolean validateContext() {
        // Anonymous and local classes are not member classes, so they pass this check. A
        // non-static member class of a Context subclass throws, since each of its instances holds
        // a reference to the enclosing Context instance.
        if (getClass().isMemberClass() && Context.class.isAssignableFrom(getClass().getDeclaringClass())
                && !Modifier.isStatic(getClass().getModifiers())) {
            throw new IllegalArgumentException(
                    "Requests must be either non-inner classes or a static inner member class of Context : "
                            + String.valueOf(getClass()));
        }
        return true;
    }

    public Class<RESULT> getResultType() {
        return resultType;
    }

    /**
     * The flag is set before the listener runs, so the listener sees isCancelled as true. A
     * listener set after cancelling is never called.
     */
    public void cancel() {
        cancelled = true;
        if (cancellationListener != null) {
            cancellationListener.onCancel();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setRequestCancellationListener(final CancellationListener cancellationListener) {
        this.cancellationListener = cancellationListener;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The args map is stored by reference, so changing its contents after the request is
        // placed in a hash-based collection changes both this hash and equals.
        result = prime * result + ((args == null) ? 0 : args.hashCode());
        result = prime * result + ((method == null) ? 0 : method.hashCode());
        return prime * result + ((resultType == null) ? 0 : resultType.hashCode());
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        WebSRequest<?> another = (WebSRequest<?>) obj;
        if (args == null) {
            if (another.args != null) {
                return false;
            }
        } else if (!args.equals(another.args)) {
            return false;
        }
        if (method == null) {
            if (another.method != null) {
                return false;
            }
        } else if (!method.equals(another.method)) {
            return false;
        }
        if (resultType == null) {
            if (another.resultType != null) {
                return false;
            }
        } else if (!resultType.equals(another.resultType)) {
            return false;
        }
        return true;
    }

    public int comparePriority(final WebSRequest<RESULT> other) {
        if (this == other) {
            return 0;
        }
        // other must not be null. For example, priorities 10 and 50 give -40, so this request
        // sorts before other.
        return getPriority() - other.getPriority();
    }

    public ProgressListener getRequestProgressListener() {
        return progressListener;
    }

    public void setRequestProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }
}
