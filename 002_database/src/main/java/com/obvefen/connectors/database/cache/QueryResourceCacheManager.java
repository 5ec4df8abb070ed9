/*
 * Caches rendered result strings for retrieve operations in Ehcache, using one named cache per
 * query whose name is the query id. Both the get and put paths build the same element key and
 * create that query's cache on first use, so a lookup for a query that has never been cached
 * returns null instead of failing. Entries have no age limit. They expire only after sitting
 * unread for the idle time configured on the query's retrieve cache element. removeCache drops
 * every entry for one query at once.
 */
package com.obvefen.connectors.database.cache;

import com.obvefen.connectors.database.configuration.CacheConfiguration;
import com.obvefen.connectors.database.configuration.Query;
import com.obvefen.connectors.database.configuration.RetrieveOperation;
import com.obvefen.connectors.database.util.Utilities;

import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.restlet.data.MediaType;
import org.springframework.stereotype.Service;

@Service
public class QueryResourceCacheManager {
	
    public static final Logger LOGGER = Logger.getLogger("com.obvefen.connectors.database");

	/**
	 * Ehcache's process-wide singleton manager, so every instance of this service shares the same
	 * caches.
	 */
	private CacheManager cacheManager = CacheManager.getInstance();
	
	public String getCacheElement(Query query, RetrieveOperation op, Map<String, String> uriParams, MediaType mediaType) {
		String elementKey = buildCacheElementKey(query, op, uriParams, mediaType);
		String cacheName = query.getId();
		addCacheIfNecessary(cacheName);		
		Ehcache cache = cacheManager.getEhcache(cacheName);
		Element element = cache.get(elementKey);
		String cachedElement = null;
		if (element != null) {
			// Only putCacheElement stores into these caches, and it stores Strings, so the cast
			// holds for entries written through this class.
			cachedElement = (String) element.getObjectValue();
		}		
		return cachedElement;
	}
	
	public void putCacheElement(Query query, RetrieveOperation op, Map<String, String> uriParams, MediaType mediaType, String elementValue) {
		String elementKey = buildCacheElementKey(query, op, uriParams, mediaType);
		String cacheName = query.getId();
		addCacheIfNecessary(cacheName);
		Ehcache cache = cacheManager.getEhcache(cacheName);
		Element element = new Element(elementKey, elementValue);
		// A time to live of 0 means no age limit in Ehcache, so only the idle timeout below can
		// expire the entry.
		element.setTimeToLive(0);
		// The idle time is in seconds, following Ehcache's Element API.
		element.setTimeToIdle(getCacheDuration(query));
		cache.put(element);
	}
	
	public void removeCache(Query query) {
        String cacheName = query.getId();
		cacheManager.removeCache(cacheName);
	}	
	
	private int getCacheDuration(Query query) {
		// Reads the idle time from the query's own retrieve operation, not from the op passed to
		// the public methods. It throws NullPointerException when the query has no retrieve
		// operation or no cache element.
		CacheConfiguration cacheConfiguration = query.getRetrieveOperation().getCache();
		return cacheConfiguration.getTimeToIdle();
	}
	
	private void addCacheIfNecessary(String cacheName) {
		cacheManager.addCacheIfAbsent(cacheName);
	}
	
	private String buildCacheElementKey(Query query, RetrieveOperation op, Map<String, String> params, MediaType mediaType) {
		// Resolves each parameter the operation declares, in declaration order, and formats them
		// with Arrays.toString as "[v1, v2]". Requests with the same values in the same order
		// therefore share an entry.
		String values = Arrays.toString(op.getParameters()
				.stream()
				.map(s -> Utilities.getParam(null,params,s,query.isEmitNullColumns()))   
				.toArray()
		);
		// For example, "application/json : SELECT * FROM t WHERE id=? : [42]". The media type is
		// part of the key so that each representation of the same result is cached separately.
		String elementKey = mediaType.toString() + " : " + op.getSql() +  " : " + values;
		LOGGER.info("Created element key: " + elementKey);
		return elementKey;
	}
}
