/*
 * Base for Restlet resources that run a named query set, or one query in it, inside a Spring
 * transaction and report every failure through the response status instead of throwing. A subclass
 * passes a callback to one of the handle methods. doHandle looks the query set up in the current
 * configuration, checks that it exists and is enabled, marks it as current on QuerySet for the
 * length of the call, and runs the callback through the transaction template. A null result
 * therefore usually means the response status already holds the error. Runs longer than the
 * configured threshold are logged as warnings.
 */
package com.obvefen.connectors.database;

import com.obvefen.connectors.database.cache.QueryResourceCacheManager;
import com.obvefen.connectors.database.configuration.Configuration;
import com.obvefen.connectors.database.configuration.Query;
import com.obvefen.connectors.database.configuration.QuerySet;
import com.obvefen.connectors.database.service.ConfigurationService;
import com.obvefen.connectors.database.service.DataSourceService;
import com.obvefen.connectors.database.service.MetaDataService;
import com.obvefen.connectors.database.service.SchemaValidatorService;
import com.obvefen.connectors.database.service.XMLSchemaService;
import com.obvefen.connectors.database.util.Utilities;

import javax.sql.DataSource;

import net.ttddyy.dsproxy.listener.logging.SLF4JLogLevel;
import net.ttddyy.dsproxy.support.ProxyDataSourceBuilder;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Basic functionality shared by all resources.
 */
public abstract class AbstractResource extends Resource {

	/** Logger */
	protected final Logger LOGGER = LoggerFactory.getLogger(getClass());
	
	@Autowired
	protected ConfigurationService configService;
	
	@Autowired
	protected QueryResourceCacheManager cacheManager;
	
	@Autowired
	protected MetaDataService metaDataService;
	
	@Autowired
	protected DataSourceService dataSourceService;
	
	@Autowired
	protected JdbcTemplate jdbcTemplate;
	
	@Autowired
	protected TransactionTemplate txTemplate;

	@Autowired
	protected XMLSchemaService xmlSchemaService;	
	
	@Autowired
	protected SchemaValidatorService schemaValidatorService;
	
	/**
	 * Defaults to 2000 ms when the property is absent; endTimer warns only when the elapsed time
	 * is strictly greater than this.
	 */
	@Value("${obvefen.connectors.database.configuration.connectionThresholdMillis:2000}")
	private long connectionThresholdMillis;
	
	/**
	 * When true, which is the default, getDataSource wraps the service's data source in a logging
	 * proxy.
	 */
	@Value("${spring.datasource.logging:true}")
	boolean loggingEnabled;

	/**
	 * Constructor.
	 */
	public AbstractResource(Context context, Request request, Response response) {
		super(context, request, response);
	}
	
	/**
	 * Getter to return the configuration service.
	 * 
	 * @return
	 */
	public ConfigurationService getConfigService() {
		return configService;
	}

	/**
	 * Getter to return the cache manager.
	 * 
	 * @return
	 */
	public QueryResourceCacheManager getCacheManager() {
		return cacheManager;
	}

	/**
	 * Proxy datasource if enabled.
	 * 
	 * @param querySet
	 * @return
	 */
	public DataSource getDataSource(QuerySet querySet) {
		// A null from the service is returned as is; a non-null source is wrapped again on every
		// call while logging is on.
		DataSource ds = dataSourceService.get(querySet);
		if (ds != null && loggingEnabled) {
			// Logs each executed statement through SLF4J at INFO and counts the queries run.
			ds = ProxyDataSourceBuilder.create(ds).logQueryBySlf4j(SLF4JLogLevel.INFO).countQuery().build();
		}
		return ds;
	}
	
	/**
	 * Callback for one resolved query; it runs inside the transaction opened for the query's set.
	 */
	protected abstract class QueryHandler<R> {
		protected abstract R handle(Query query) throws Exception;
	}
	
	/**
	 * Callback for a resolved query set; it runs inside that set's transaction.
	 */
	protected abstract class QuerySetHandler<R> {
		protected abstract R handle(QuerySet querySet) throws Exception;
	}
	
	/**
	 * Finds the query by name only once the set's transaction is open. A missing query sets 404
	 * and returns null, and that alone does not mark the transaction rollback-only.
	 */
	protected <R> R handle(final String querySetName, final String queryName, final QueryHandler<R> handler) {
		try {
			return doHandle(querySetName, new QuerySetHandler<R>() {
				@Override
				public R handle(QuerySet qs) throws Exception {
					Query query = qs.getQuery(queryName);
					if (query == null) {
						LOGGER.error("Query {} not found", Utilities.name(querySetName, queryName));
						getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND, "Query " + Utilities.name(querySetName, queryName) + " not found");
						return null;
					}
					return doHandle(qs, query, handler);
				}
			});
		} catch (DBConnectorException sqle) {
			// Reached only from the configuration and query set checks made before the transaction
			// opens; failures inside it are caught in doHandle.
			LOGGER.error(sqle.getMessage(), sqle.getCause());
			getResponse().setStatus(sqle.getStatus(), sqle.getMessage());
			return null;
		}		
	}
	
	protected <R> R handle(final String querySetName, final QuerySetHandler<R> handler) {
		try {
			return doHandle(querySetName, handler);
		} catch (DBConnectorException sqle) {
			LOGGER.error(sqle.getMessage(), sqle.getCause());
			getResponse().setStatus(sqle.getStatus(), sqle.getMessage());
			return null;
		}		
	}
	
	private <R> R doHandle(final String querySetName, final QuerySetHandler<R> handler) throws DBConnectorException {

		// A missing configuration, an unknown set and a disabled set all map to 500 through
		// DBConnectorException.
		Configuration configuration = getConfiguration();
		if (configuration == null) {
			throw new DBConnectorException(Status.SERVER_ERROR_INTERNAL, "The Database Connector has no configuration. Please check the configuration file settings");
		} 
		
		final QuerySet querySet = configuration.getQuerySet(querySetName);
		if (querySet == null) {
			throw new DBConnectorException(Status.SERVER_ERROR_INTERNAL, "QuerySet not found: " + Utilities.name(querySetName));
		} else if (!querySet.isEnabled()) {
			throw new DBConnectorException(Status.SERVER_ERROR_INTERNAL, "QuerySet " + querySet.getId() + " exists but has been disabled");
		}
		
		long start = startTimer();
		// Cleared in the finally block, so it is never left set after this method returns or
		// throws.
		QuerySet.setCurrent(querySet);
		
		try {
			// The lambda catches every exception, so a callback failure becomes a rollback, a
			// response status and a null result rather than an exception from execute.
			return txTemplate.execute(status -> {
				try {
					R result = handler.handle(querySet);
					// A rollback-only set still returns the callback's result, but its
					// transaction's changes are discarded.
					if (querySet.isRollbackOnly()) {
						LOGGER.warn("QuerySet {} is configured to rollback only: rolling back the transaction ...", querySet.getId());
						status.setRollbackOnly();
					}
					return result;
				} catch (DBConnectorException databaseConnectorException) {
					// A DBConnectorException keeps its own status; any other exception is mapped
					// to 500 below.
					status.setRollbackOnly();
					LOGGER.error(databaseConnectorException.getMessage(), databaseConnectorException.getCause());
					getResponse().setStatus(databaseConnectorException.getStatus(), databaseConnectorException.getMessage());
					return null;
				} catch (Exception e) {
					status.setRollbackOnly();				
					LOGGER.error("Could not handle request for querySet " + querySet.getId(), e);				
					getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
					return null;
				}				
			});
		} finally {
			QuerySet.unsetCurrent();
			endTimer(start);
		}
	}

	private <R> R doHandle(final QuerySet querySet, final Query query, final QueryHandler<R> handler) throws Exception {
		if (!querySet.isEnabled()) {
			LOGGER.error("Query {} is disabled", query.getId());				
			getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND, "Query " + query.getId() + " is disabled");
			return null;
		}

		// Denial is reported with a 404 status, the same code as a missing query.
		if (Utilities.denyQuery(query, this)) {
			LOGGER.error("Access denied to query: {}", query.getId());
			getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND, "Access denied to query: " + query.getId());			
			return null;
		}

		return handler.handle(query);
	}
	
	/**
	 * Return the current configuration.
	 * 
	 * @return
	 */
	protected Configuration getConfiguration() {
		return configService.getConfiguration();
	}
	
	/**
	 * Method to start timer.
	 * 
	 * @return
	 */
	protected final long startTimer() {
		// Wall-clock milliseconds; pass the value to endTimer.
		return System.currentTimeMillis();
	}

	/**
	 * Method to end timer.
	 * 
	 * @param start
	 */
	protected final void endTimer(long start) {
		// Example: with the default threshold, a run of 2500 ms logs a warning, while one of
		// exactly 2000 ms does not.
		long timeElapsed = System.currentTimeMillis() - start;
		if (timeElapsed > connectionThresholdMillis) {
			LOGGER.warn("Database operation took " + timeElapsed + " ms exceeding the threshold  of " + connectionThresholdMillis
					+ " ms.");
		}
	}
}
