/*
 * Pairs a response code with a readable message. BillingHelper builds one for every outcome, and
 * isSuccess accepts only code 0.
 */
package com.cydeno.flipsi.billing;

/**
 * Outcome of a billing operation: a Google Play response code (0 is success) or one of
 * BillingHelper's own negative codes, with a message that names the code.
 */
public class BillingResult {
    int response;
    String message;

    public BillingResult(int response, String message) {
        this.response = response;
        // A blank or null message becomes the code's description alone; otherwise the description
        // is appended, so the message "Unable to buy item" with code 7 reads "Unable to buy item
        // (response: Item Already Owned)".
        if (message == null || message.trim().length() == 0) {
            this.message = BillingHelper.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + BillingHelper.getResponseDesc(response) + ")";
        }
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == BillingHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message;
    }
}
