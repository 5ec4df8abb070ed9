package com.obvefen.connectors.database;

import com.obvefen.connectors.database.configuration.Configuration;
import com.obvefen.connectors.database.configuration.ConfigurationException;
import com.obvefen.connectors.database.util.DBUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;
import org.springframework.beans.factory.annotation.Value;

/**
 * Specific resource that can be used to provide the status of a data source connection. Here
 * the data source connection will be validated to detect if the connection to the data source works.
 */
public class DBConnectorStatusResource extends AbstractResource {
	/**
	 * The value group takes everything up to the closing tag or quote, whitespace inside included.
	 */
	private static final Pattern PASSWORD_ELEM_PATTERN = Pattern.compile("<password>\\s*([^<]*?)\\s*</password>", Pattern.CASE_INSENSITIVE);
	private static final Pattern PASSWORD_ATTR_PATTERN = Pattern.compile(" password=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	private static final Pattern QUERY_KEY_ELEM_PATTERN = Pattern.compile("<queryKey>\\s*([^<]*?)\\s*</queryKey>", Pattern.CASE_INSENSITIVE);
	private static final Pattern QUERY_KEY_ATTR_PATTERN = Pattern.compile(" queryKey=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

	@Value("${info.build.name}")
	private String name;

	@Value("${info.build.version}")
	private String version;

	@Value("${info.build.revision}")
	private String revision;
	
	/**
	 * Constructor.
	 * 
	 * @param context Restlet context provided by the framework
	 * @param request Restlet request provided by the framework
	 * @param response Restlet response provided by the framework
	 */
	public DBConnectorStatusResource(Context context, Request request, Response response) {
		super(context, request, response);
		
		// Specify the variants such resource can respond to
		getVariants().add(new Variant(MediaType.APPLICATION_XML));
	}

	@Override
	public Representation getRepresentation(Variant variant) {
		// The declared variant is XML, but the body is always sent as plain text.
		return new StringRepresentation(textOut(), MediaType.TEXT_PLAIN);
	}
	
	/**
	 * Builds the status report text.
	 * 
	 * @return
	 */	
	private String textOut() { 
		
		StringBuilder builder = new StringBuilder();

		// A configuration error replaces the whole report; no data source is contacted.
		if (configService.getConfigurationError() != null) {
			builder.append("Invalid configuration file: ").append(configService.getConfigurationError().getMessage());
		} else {

			builder.append(checkConfigLocation());
			builder.append(checkDataSourceDefinitions());
			builder.append(checkConfigContent());
		}
		return builder.toString();
	}

	private String checkConfigLocation() {
		StringBuilder builder = new StringBuilder();		
		builder.append(name).append(" v").append(version).append("-r").append(revision).append("\n");

		builder.append("\n");
		builder.append("Config Location:");
		builder.append("\n");

		String path = configService.configExists() ? 
				configService.getConfigFile().toString() : "Configuration file is not properly set."; 

		builder.append(path);
		builder.append("\n\n");
		return builder.toString();
	}
	
	private String checkConfigContent() {
		StringBuilder builder = new StringBuilder();		
		builder.append("Effective configuration:");
		builder.append("\n");
		
		try {
			String xml = configService.getEffectiveConfiguration();		
			if (xml == null) {
				LOGGER.error("Could not get effective configuration: no configuration available");
				builder.append("- N/A -");
			} else {
				xml = maskPassword(xml);
				xml = maskQueryKey(xml);
				builder.append(xml);
			}
		} catch (ConfigurationException e) {
			LOGGER.error("Could not get effective configuration", e);
			builder.append("- N/A -");
		}		
		builder.append("\n\n");
		return builder.toString();
	}
	
	private String checkDataSourceDefinitions() {
		StringBuilder builder = new StringBuilder();
		// A reload may clear the error and the configuration after textOut() checked the error, so
		// a missing configuration is reported like one without query sets.
		Configuration config = getConfiguration();

		builder.append("QuerySet Validation:");
		builder.append("\n");

		if (config == null || !config.hasQuerySets()) {
			builder.append("No QuerySet(s) found.");
			builder.append("\n\n");
			return builder.toString();
		} 
		
		// Verify DB connection
		config.forEach(querySet -> {
			builder.append(querySet.getName());
			if (!querySet.isEnabled()) {
				builder.append(" - DISABLED");
			} else if (configService.getQuerySetError(querySet) != null) {
				// A query set with a recorded error is never validated against its data source.
				builder.append(" - DISABLED (reason: ").append(configService.getQuerySetError(querySet)).append(")");
			}else {
				// This opens a live connection for each enabled query set, so the status page can
				// be slow while databases are down.
				boolean valid = DBUtil.validateDataSource(querySet, dataSourceService.get(querySet));
				if (valid) {
					builder.append(" - Passed!");					
				} else {
					builder.append(" - Failed. Please check datasource/database configuration for this queryset.");
				}
			}
			builder.append("\n");
		});

		builder.append("\n");
		return builder.toString();
	}

	/**
	 * Passwords may be written in plain text in the configuration file,
	 * so they are masked on the status page.
	 * @param fileStr
	 * @return
	 */
	private String maskPassword(String fileStr) {
		Matcher m = PASSWORD_ELEM_PATTERN.matcher(fileStr);
		while (m.find()) {
		    String passwordValue = m.group(1);
		    // Replacing each character keeps the length; for example "abc" becomes "***".
		    String maskedPasswordValue = passwordValue.replaceAll(".", "*");
		    // Because the mask has the same length, the match offsets stay valid after rebuilding
		    // the string, and the matcher, still reading the old text, keeps going correctly.
		    fileStr = fileStr.substring(0, m.start(1)) + maskedPasswordValue + fileStr.substring(m.end(1));
		}
		m = PASSWORD_ATTR_PATTERN.matcher(fileStr);
		while (m.find()) {
		    String passwordValue = m.group(1);
		    String maskedPasswordValue = passwordValue.replaceAll(".", "*");
		    fileStr = fileStr.substring(0, m.start(1)) + maskedPasswordValue + fileStr.substring(m.end(1));
		}
		return fileStr;

	}
	
	private String maskQueryKey(String fileStr) {
		Matcher m = QUERY_KEY_ELEM_PATTERN.matcher(fileStr);
		while (m.find()) {
		    String queryKey = m.group(1);
		    String maskedQueryKey = queryKey.replaceAll(".", "*");
		    fileStr = fileStr.substring(0, m.start(1)) + maskedQueryKey + fileStr.substring(m.end(1));
		}
		m = QUERY_KEY_ATTR_PATTERN.matcher(fileStr);
		while (m.find()) {
		    String queryKey = m.group(1);
		    String maskedQueryKey = queryKey.replaceAll(".", "*");
		    fileStr = fileStr.substring(0, m.start(1)) + maskedQueryKey + fileStr.substring(m.end(1));
		}
		return fileStr;

	}
}
