/*
 * Servlet filter that puts the correlation, tenant and subject headers, the configuration file
 * path and the context path into the logging MDC for the length of each request, so log lines
 * written while handling it carry those values. Each header is stored only when it is present and
 * non-empty. The finally block removes the same keys even when the chain throws, so they never
 * carry over into the thread's next request.
 */
package com.obvefen.connectors.database;

import com.obvefen.connectors.database.service.ConfigurationService;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.jboss.logging.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class DatabaseConnectorFilter implements Filter {

	public static final String TENANT_ID_HEADER = "tenant.id";
	/**
	 * The value is stored in the MDC under subject.id, not under this header name.
	 */
	public static final String SUBJECT_ID_HEADER = "_obvefen.subject.id";
	public static final String CORRELATION_ID_HEADER = "correlation.id";
	public static final String CONFIG_PATH = "config.path";
	
	@Autowired
	ConfigurationService configService;

    public void init(final FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {

    	String correlationId = ((HttpServletRequest)request).getHeader(CORRELATION_ID_HEADER);
    	
    	if (!StringUtils.isEmpty(correlationId)) {
    		MDC.put(CORRELATION_ID_HEADER, correlationId);
    	}
    	
    	String tenantId = ((HttpServletRequest)request).getHeader(TENANT_ID_HEADER);
    	
    	if (!StringUtils.isEmpty(tenantId)) {
    		MDC.put(TENANT_ID_HEADER, tenantId);
    	}
    	
    	String subjectId = ((HttpServletRequest)request).getHeader(SUBJECT_ID_HEADER);
    	
    	if (!StringUtils.isEmpty(subjectId)) {
    		MDC.put("subject.id", subjectId);
    	}

    	// Added on every request, unlike the headers; it needs configService to have been injected
    	// first.
    	MDC.put(CONFIG_PATH, this.configService.getConfigFile());
    	MDC.put("context.path", request.getServletContext().getContextPath());

    	try {
    		chain.doFilter(request, response);
    	} finally {
    		// Only the header keys that were actually set are removed; the two fixed keys are
    		// always removed.
    		if (!StringUtils.isEmpty(subjectId)) {
    			MDC.remove("subject.id");
    		}

    		if (!StringUtils.isEmpty(tenantId)) {
    			MDC.remove(TENANT_ID_HEADER);
    		}

    		if (!StringUtils.isEmpty(correlationId)) {
    			MDC.remove(CORRELATION_ID_HEADER);
    		}

    		MDC.remove(CONFIG_PATH);
    		MDC.remove("context.path");
    	}
    }

    public void destroy() {
    }
}
