/*
 * Serializes a search response into the channel's XContent builder and sends it back with status
 * OK. Once the response has been written, it calls RequestProcessorUtil.cleanupFiles on the
 * config/ml directory under the node's home path. The stored suffix name and client are not read
 * by anything here.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.response;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors.RequestProcessorUtil;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestResponseListener;

public class NFSearchRestToXContentListener<Response extends ToXContent>  extends RestResponseListener<Response>
{
    private String indexSuffixName = "";
    private NodeClient client;
    
    public NFSearchRestToXContentListener(RestChannel channel, String indexSuffixName, NodeClient client) {
        super(channel);
        this.indexSuffixName = indexSuffixName;
        this.client = client;
    }

    @Override
    public final RestResponse buildResponse(Response response) throws Exception {
        // Uses a fresh builder from the channel, so the output takes whatever format and options
        // the channel's request asked for.
        return buildResponse(response, channel.newBuilder());
    }

    public final RestResponse buildResponse(Response response, XContentBuilder builder) throws Exception {
        // The cleanup comes after serialization, so it is skipped when toXContent throws and the
        // exception goes to the caller.
        response.toXContent(builder, channel.request());
        // If the es.path.home property is unset, getProperty returns null and the path becomes
        // "null/config/ml".
        String nfdbHome = System.getProperty("es.path.home");
        Path mlDirectory = Paths.get(nfdbHome + "/config/ml");
        String path = String.valueOf(mlDirectory);
		RequestProcessorUtil.cleanupFiles(path);

        return new BytesRestResponse(getStatus(response), builder);
    }

    /**
     * Subclasses may override this to choose another status, and the cleanup still runs first; the
     * default always answers OK.
     */
    protected RestStatus getStatus(Response response) {
        return RestStatus.OK;
    }
}
