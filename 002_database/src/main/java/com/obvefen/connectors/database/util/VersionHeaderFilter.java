/*
 * Adds a version header to responses passing through this filter, once per request, then always
 * hands the request on down the chain.
 */
package com.obvefen.connectors.database.util;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

public class VersionHeaderFilter extends OncePerRequestFilter {

	private static final String X_OBVEFEN_VERSION = "X-OBVEFEN-VERSION";
	
	private String version;
	private String revision;

	public VersionHeaderFilter(String version, String revision) {
		this.version = version;
		this.revision = revision;
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request,
			HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
				
		if (StringUtils.hasText(version)) {
			String fullVersion = version;
			// For example, version "2.1" and revision "345" give "2.1-r345"; a blank revision
			// leaves "2.1", and a blank version adds no header.
			if (StringUtils.hasText(revision)) {
				fullVersion += "-r" + revision;
			}
			response.addHeader(X_OBVEFEN_VERSION, fullVersion);
		}
		// The header is set before the chain runs, because headers added after the response is
		// committed are ignored.
		filterChain.doFilter(request, response);
	}

}
