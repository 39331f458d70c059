/*
 * Exception for a failed stream request that keeps the service name, request URL and raw response.
 * An optional option list and requested stream type can be set after construction, and toString
 * joins whichever of these are present. The three-argument constructor always uses the USE_CASE
 * error type, which TokenRetryTransformer checks before comparing requestUrl with its retry codes.
 */
package com.welvelia.android.tv.epg.cache.parser;

import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.esg.SFRTvOption;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.ServiceException;

import java.util.ArrayList;

public class StreamRequestException extends ServiceException {

    /**
     * These fields are public and mutable; TokenRetryTransformer compares requestUrl with "036"
     * and "044".
     */
    public String serviceName;
    public String requestUrl;
    public String response;

    private ArrayList<SFRTvOption> optionList;

    private SFRStream.ContentType requestedStreamType;

    public StreamRequestException(String serviceName, String requestUrl, String response) {
        super(ChannelService2.ChannelException.ChannelErrorCode.USE_CASE, requestUrl);
        this.serviceName = serviceName;
        this.requestUrl = requestUrl;
        this.response = response;
    }

    /**
     * This constructor leaves requestUrl and response null, so toString omits them.
     */
    public StreamRequestException(ErrorType errorType, String serviceName, Throwable cause) {
        super(errorType, cause);
        this.serviceName = serviceName;
    }

    /**
     * Each present part is followed by ", ". With only a service name "play", the result is
     * StreamRequestException{ then the error type's code, ", play, " and "}".
     */
    @Override
    public String toString() {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append(getClass().getSimpleName());
        strBuf.append("{");
        strBuf.append(getErrorType().getCode());
        strBuf.append(", ");
        if (this.serviceName != null) {
            strBuf.append(this.serviceName);
            strBuf.append(", ");
        }
        if (this.requestUrl != null) {
            strBuf.append(this.requestUrl);
            strBuf.append(", ");
        }
        if (this.response != null) {
            strBuf.append(this.response);
            strBuf.append(", ");
        }
        if (hasOptions()) {
            strBuf.append("forwardResponse.optionList.size=").append(this.optionList.size()).append(", ");
        }
        if (this.requestedStreamType != null) {
            strBuf.append("requestedStreamType=").append(this.requestedStreamType.name());
        }
        strBuf.append("}");
        return strBuf.toString();
    }

    /**
     * Returns false for both a null list and an empty one.
     */
    public boolean hasOptions() {
        return (this.optionList != null && this.optionList.size() > 0);
    }

    public void setOptionList(ArrayList<SFRTvOption> optionList) {
        this.optionList = optionList;
    }

    public ArrayList<SFRTvOption> getOptionList() {
        return this.optionList;
    }

    public void setRequestedStreamType(SFRStream.ContentType requestedStreamType) {
        this.requestedStreamType = requestedStreamType;
    }

    public SFRStream.ContentType getRequestedStreamType() {
        return this.requestedStreamType;
    }

}
