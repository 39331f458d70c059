/*
 * Fetches the host list XML from the service at baseUrl and reports the request's timing to the
 * connection session. XmlRequest.requestXml does the HTTP work; this class turns its failures into
 * HostsException and gives the session an error type for each failure kind.
 */
package com.welvelia.android.tv.remote.discovery;

import com.welvelia.android.connection.HttpException;
import com.welvelia.android.tv.remote.connection.ConnectionContext;
import com.welvelia.android.tv.remote.connection2.RemoteEnums.ErrorType;
import com.welvelia.android.tv.remote.connection2.RemoteEnums.ScanType;
import com.welvelia.android.tv.remote.connection2.TokenLookup;
import com.welvelia.android.tv.remote.discovery.error.HostsException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;

public class HostsListRequest extends XmlRequest {

    private static final Logger log = LoggerFactory.getLogger(HostsListRequest.class);

    public static final String baseUrl = TokenLookup.lookupToken("CAU");

    private ConnectionContext session;

    public HostsListRequest(ConnectionContext session, int mConnectTimeout, int mReadTimeout) {
        super(session.getApplication(), mConnectTimeout, mReadTimeout);
        this.session = session;
    }

    /**
     * The start time is taken before the request so the session receives it on success and on
     * failure. A wrong content type from readResponse arrives as IOException and is therefore
     * reported as OTHER_NETWORK_ERROR and ERROR_CODE_IO, not as an XML error.
     */
    public String fetchHosts() throws HostsException {
        String xml;
        long start = System.currentTimeMillis();
        try {
            xml = requestXml(baseUrl + "lan.getHostsList");
            session.startTimer(ScanType.ws_stb_remote_scan,start);
        } catch (HttpException e) {
            session.startTimerWithAction(ScanType.ws_stb_remote_scan,start, ErrorType.OTHER_ERROR);
            throw new HostsException(HostsException.ErrorCode.ERROR_CODE_HTTP, e);
        } catch (IOException e) {
            session.startTimerWithAction(ScanType.ws_stb_remote_scan,start, ErrorType.OTHER_NETWORK_ERROR);
            throw new HostsException(HostsException.ErrorCode.ERROR_CODE_IO, e);
        }
        return xml;
    }

}
