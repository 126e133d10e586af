package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import com.dorrerio.token.dto.CavTokenRequest;
import com.dorrerio.token.implementation.ProcessRequest;
import com.dorrerio.configdb.util.ConfigDBUtil;

import java.net.Proxy;

public class FetchHttpConnections
{
    /**
     * Method to send the post request and receive response from remote server
     */
    public static String sendPostRequest(String url, String postJson,int connectTimeout, int writeTimeout,
            int readTimeout, Proxy proxy)
    {
        try
        {
            CavTokenRequest req = new CavTokenRequest();
            req.setUrl(url);
            req.setPayload(postJson);
            ProcessRequest pr = new ProcessRequest();
            // The request goes through the external handler under the work path. The timeout and
            // proxy arguments are not passed to it.
            Object extResponse=pr.processPostRequest(req,ConfigDBUtil.getWorkPath()+"/CavSecureRestHandler/bin");
            return extResponse.toString();
        } 
        catch (Exception e)
        {
            e.printStackTrace();
            throw new IllegalStateException(e.getMessage(), e); // the caller keeps it as the fetch error
        }
    }
}
