/*
 * Pairs a response code with a message that always includes the code's description, so logs and
 * callers see both.
 */
package com.quadatec.futurehistory.billing.util;

/**
 * The outcome of a billing operation: a response code (the Play billing codes 0..8, or one of
 * IabHelper's own negative codes) and a message.
 */
public class BillingResult {

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        String description = IabHelper.describeResponse(response);
        // A null or blank message becomes the description alone, so code 3 gives "3:Billing
        // unavailable"; any other message gets the description appended in parentheses.
        if (message == null || message.trim().isEmpty()) {
            this.message = description;
        } else {
            this.message = message + " (response: " + description + ")";
        }
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message;
    }
}
