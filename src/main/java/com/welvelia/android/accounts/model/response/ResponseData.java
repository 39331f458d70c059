package com.welvelia.android.accounts.model.response;

/**
 * Base class for response data
 * <p/>
 */
public class ResponseData {
}
