/*
 * An ElasticsearchException for NetForest search failures that writes itself as an object named
 * NFSearchException when rendered as XContent.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.exceptions;

import java.io.IOException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;

public class NFSearchException  extends ElasticsearchException{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Set only by the two-argument constructor and null otherwise.
	 */
	private  Exception wrappedException = null;
	
	public NFSearchException(String msg) {
		// The argument array is empty, so there are no placeholder values to fill into msg.
		super(msg, new Object[] {});
	}
	
	/**
	 * The given exception is also passed on as the cause, which toXContent writes as caused_by.
	 */
	public NFSearchException(String msg, Exception ex) {
		super(msg, ex, new Object[] {});
		this.wrappedException=ex;
	}
	
    /**
     * Wraps the standard fields written by innerToXContent in one named object; startObject and
     * endObject must stay paired around that call to keep the output balanced.
     */
    public XContentBuilder toXContent(XContentBuilder builder,ToXContent.Params params) throws IOException{
        builder.startObject("NFSearchException");
        innerToXContent(builder, params,this,getExceptionName(),getMessage(), getHeaders(), getMetadata(), getCause());
        builder.endObject();
        return builder;
    }
}
