package com.welvelia.android.accounts.model.response;

/**
 * Response data without content
 */
public class EmptyResponse extends ResponseData {
}
