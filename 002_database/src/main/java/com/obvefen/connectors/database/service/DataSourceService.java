/*
 * Creates one DataSource per query set through QuerySet.createDataSource and keeps it in the
 * Spring cache dataSourceCache, keyed by the set's id. Repeated get calls for the same id reuse it
 * until a clear method evicts it. When debug logging is on at creation time, the source is wrapped
 * in a proxy that logs and counts queries.
 */
package com.obvefen.connectors.database.service;

import com.obvefen.connectors.database.configuration.QuerySet;

import javax.sql.DataSource;

import net.ttddyy.dsproxy.listener.logging.SLF4JLogLevel;
import net.ttddyy.dsproxy.support.ProxyDataSourceBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class DataSourceService {

	/* Private Instance Data Members */
    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceService.class);

	/**
     * Cache for DataSource instances. Cache key is {@link QuerySet#getId()}.
     */
    protected static final String CACHE_NAME = "dataSourceCache";
    
    /* Parameterless constructor - Hook for Spring Dependency Injection */
    public DataSourceService() {
    }

    /**
     * sync=true makes concurrent callers for one id wait for a single creation. Because the result
     * is cached, the debug check in proxy is made once per entry, so a later log-level change
     * applies only after eviction.
     */
    @Cacheable(cacheNames = CACHE_NAME, key="#querySet.id", sync=true)
    public DataSource get (QuerySet querySet)
    {
        return proxy(querySet.createDataSource());
    }

    /**
     * beforeInvocation=true empties the cache before the body runs, so eviction happens even if
     * logging throws.
     */
    @CacheEvict(cacheNames = CACHE_NAME, allEntries = true, beforeInvocation = true)
    public void clear () {
        LOGGER.info("Removing all DataSources from cache ...");
    }

    /**
     * Evicts by id, although the log line shows the name.
     */
    @CacheEvict(cacheNames = CACHE_NAME, key="#querySet.id", beforeInvocation = true)
    public void clear (QuerySet querySet) {
        LOGGER.info("Removing DataSource for QuerySet {}", querySet.getName());
    }

    private DataSource proxy (DataSource dataSource) {
        // A null source is returned unchanged, and ConfigurationService then reports that query
        // set as having no DataSource.
        if (dataSource != null && LOGGER.isDebugEnabled())
        {
            return ProxyDataSourceBuilder.create(dataSource)
                .logQueryBySlf4j(this.getClass().getName())
                .logQueryBySlf4j(SLF4JLogLevel.DEBUG)
                .countQuery()
                .build();
        }
        return dataSource;
    }
}
