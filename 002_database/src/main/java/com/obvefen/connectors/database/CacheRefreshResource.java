package com.obvefen.connectors.database;

import com.obvefen.connectors.database.configuration.Configuration;
import com.obvefen.connectors.database.configuration.Query;
import com.obvefen.connectors.database.configuration.QuerySet;
import com.obvefen.connectors.database.util.Utilities;

import org.apache.commons.httpclient.URIException;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

/**
 * Specific resource that can be used to refresh the cached results of a data source query.
 */
public class CacheRefreshResource extends AbstractResource {
	
	/** Name of the query whose cache is refreshed */
	String queryName;
	
	/** Name of the data source that owns the query referenced in the queryName */
	String querySetName;
	
	/**
	 * Constructor.
	 * 
	 * @param context Restlet context provided by the framework
	 * @param request Restlet request provided by the framework
	 * @param response Restlet response provided by the framework
	 */
	public CacheRefreshResource(Context context, Request request, Response response) throws URIException {
		super(context, request, response);
		// The path attributes are URI decoded here, so names with encoded characters match the
		// configured names.
		this.querySetName = Utilities.decodeURIParameter((String) request.getAttributes().get("querySetName"));
		this.queryName = Utilities.decodeURIParameter((String) request.getAttributes().get("queryName"));
		
		// Specify the variants such resource can respond to
		getVariants().add(new Variant(MediaType.TEXT_PLAIN));
	}

	@Override
	public Representation getRepresentation(Variant variant) {
		return new StringRepresentation(handleCacheRefresh(), MediaType.TEXT_PLAIN);
	}

	/**
	 * Unknown names are reported in the plain text body, and the response status stays unchanged.
	 */
	private String handleCacheRefresh() {
		
	    Configuration configuration = getConfiguration();
	    if (configuration == null) {
		   return "Could not refresh cache: the Database Connector has no configuration";
	    }
	    QuerySet queryset = configuration.getQuerySet(querySetName);
	    
	    if (queryset == null) {
		   return "Could not refresh cache: querySet " + querySetName + " doesn't exist";
	    }
	    
	    Query query = queryset.getQuery(queryName);
	    if (query == null) {	    		    	
	      return "Could not refresh cache: query " + queryName + " doesn't exist";
	    } 
	    
	    // Only the cache of this one query is cleared; other queries in the set keep their cached
	    // results.
	    cacheManager.removeCache(query);
	    
		return "Cache refresh done: " + query.getId();
	}
	
}
