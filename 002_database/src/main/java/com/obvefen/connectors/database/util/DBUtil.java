package com.obvefen.connectors.database.util;

import com.obvefen.connectors.database.configuration.Operation;
import com.obvefen.connectors.database.configuration.QuerySet;
import com.obvefen.connectors.database.configuration.RetrieveOperation;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.restlet.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.jdbc.DatabaseDriver;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.util.StringUtils;

public final class DBUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(DBUtil.class);

    private DBUtil() {
         // do not instantiate.
    }

    public static String resolveQuery(Map<String, String> row, String queryTemplate) {
        Matcher m = templatePattern.matcher(queryTemplate);

        try {
            while (m.find()) {
                String param = row.get(m.group().substring(1, m.group().length() - 1));

                if (param != null) {
                    param = Utilities.decodeURIParameter(param);

                    queryTemplate = queryTemplate.replace(m.group(), escapeString(param));

                } else {
                    queryTemplate = queryTemplate.replace(m.group(), "");
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Could not resolve queryTemplate: " + queryTemplate, e);
        }

        return queryTemplate;
    }

    public static String resolveQuery(String queryTemplate,
            Resource resource) throws SQLException {
        Matcher m = templatePattern.matcher(queryTemplate);

        try {
            while (m.find()) {                
                String param = resource.getRequest()
                        .getResourceRef()
                        .getQueryAsForm()
                        .getFirstValue(m.group().substring(1, m.group().length() - 1));
                
                // Parameters missing from the request are replaced by an empty string
                if (param != null) {
                    param = Utilities.decodeURIParameter(param);

                    queryTemplate = queryTemplate.replace(m.group(), escapeString(param));

                } else {
                    queryTemplate = queryTemplate.replace(m.group(), "");
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Could not resolve queryTemplate: " + queryTemplate, e);
        }

        return queryTemplate;
    }

    public static String resolveQuery(Map<String, String> row,
            String queryTemplate,
            Resource resource) {
        Matcher m = templatePattern.matcher(queryTemplate);

        try {
            while (m.find()) {
                String param = resource.getRequest()
                        .getResourceRef()
                        .getQueryAsForm()
                        .getFirstValue(m.group().substring(1, m.group().length() - 1));
                
                if (param == null) {
                    param = row.get(m.group().substring(1, m.group().length() - 1));
                }

                if (param != null) {
                    param = Utilities.decodeURIParameter(param);
                    queryTemplate = queryTemplate.replace(m.group(), escapeString(param));

                } else {
                    queryTemplate = queryTemplate.replace(m.group(), "");
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Could not resolve queryTemplate: " + queryTemplate, e);
        }

        return queryTemplate;
    }

    private static CharSequence escapeString(String param) {
        if (param == null) {
            return null;
        }

        StringBuffer sb = new StringBuffer(param);
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == '\u0000') {
                sb.insert(i++, '\\');
            } else if (sb.charAt(i) == '\'') {
                // A quote is doubled, which ends no literal in standard SQL nor with backslash escapes
                sb.insert(i++, '\'');
            } else if (sb.charAt(i) == '"') {
                sb.insert(i++, '\\');
            } else if (sb.charAt(i) == '\b') {
                sb.insert(i++, '\\');
            } else if (sb.charAt(i) == '\n') {
                sb.insert(i++, '\\');
            } else if (sb.charAt(i) == '\r') {
                sb.insert(i++, '\\');
            } else if (sb.charAt(i) == '\t') {
                sb.insert(i++, '\\');
            } else if (sb.charAt(i) == '\u001A') {
                sb.insert(i++, '\\');
            } else if (sb.charAt(i) == '\\') {
                sb.insert(i++, '\\');
            } else if (sb.charAt(i) == '%') {
                sb.insert(i++, '\\');
            } else if (sb.charAt(i) == '_') {
                sb.insert(i++, '\\');
            }
        }

        return sb.toString();
    }

    private static final Pattern templatePattern =
            Pattern.compile("\\{[/a-zA-Z0-9_]+\\}");
    
    public static void logWarnings(Logger logger, Connection cn, String name) 
            throws SQLException {
        if (logger.isDebugEnabled()) {
            SQLWarning warn = cn.getWarnings();
            while (warn != null) {
                String warnStr = 
                        "ErrorCode=" + warn.getErrorCode() + 
                        ",SQLState=" + warn.getSQLState() +
                        ",Message=" + warn.getMessage();
                logger.debug("JDBC Connection warning for {}: {}", name, warnStr);
                warn = warn.getNextWarning();
            }
        }
    }
    
    /**
     * Log all warnings to Statement s. Should be done after Statement has
     * executed.
     * @param logger Logger to log warnings to
     * @param s Statement with possible warnings to log
     * @param name name used in the log messages
     * @return true if the statement has warnings
     * @throws SQLException
     */
    public static boolean logWarnings(Logger logger, Statement s, String name) 
            throws SQLException {
        if (logger.isWarnEnabled()) {
            SQLWarning warn = s.getWarnings();
            while (warn != null) {
                String warnStr = 
                        "ErrorCode=" + warn.getErrorCode() + 
                        ",SQLState=" + warn.getSQLState() +
                        ",Message=" + warn.getMessage();
                logger.warn("JDBC Statement warning for {}: {}", name, warnStr);
                warn = warn.getNextWarning();
            }
        }        
        return s.getWarnings() != null;
    }

    public static void logWarnings(Logger logger, ResultSet rs, String name) 
            throws SQLException {
        if (logger.isDebugEnabled()) {
            SQLWarning warn = rs.getWarnings();
            while (warn != null) {
                String warnStr = 
                        "ErrorCode=" + warn.getErrorCode() + 
                        ",SQLState=" + warn.getSQLState() +
                        ",Message=" + warn.getMessage();
                logger.debug("JDBC ResultSet warning for {}: {}", name, warnStr);
                warn = warn.getNextWarning();
            }
        }        
    }
        
    public static void logDatabaseInfo(Logger logger, DatabaseMetaData meta) 
            throws SQLException {
        logger.info("DatabaseProductName: {}", meta.getDatabaseProductName()); 
        logger.info("DatabaseProductVersion: {}", meta.getDatabaseProductVersion()); 
        logger.info("DatabaseMajorVersion: {}", meta.getDatabaseMajorVersion()); 
        logger.info("DatabaseMinorVersion: {}", meta.getDatabaseMinorVersion()); 
    }
    
    public static void logDriverInfo(Logger logger, DatabaseMetaData meta) 
            throws SQLException {
        logger.info("DriverName: {}", meta.getDriverName()); 
        logger.info("DriverVersion: {}", meta.getDriverVersion()); 
        logger.info("DriverMajorVersion: {}", meta.getDriverMajorVersion()); 
        logger.info("DriverMinorVersion: {}", meta.getDriverMinorVersion());         
    }
    
    public static boolean validateDataSource(QuerySet qs, DataSource ds) {
        try (Connection c = DataSourceUtils.getConnection(ds)) {
            String validationQuery = null;
            if (qs.getDataSourceDefinition() != null) {
                validationQuery = qs.getDataSourceDefinition().getValidationQuery();
            }
            if (StringUtils.isEmpty(validationQuery)) {
                final String product = c.getMetaData().getDatabaseProductName();
                DatabaseDriver specific = DatabaseDriver.fromProductName(product);
                validationQuery = specific.getValidationQuery();
            }
            if (StringUtils.hasText(validationQuery)) {
                LOGGER.debug("Validating datasource for {} with query {}", qs.getId(), validationQuery);
                try (final PreparedStatement s = c.prepareStatement(validationQuery)) {
                    try (final ResultSet rs = s.executeQuery()) {
                        final ResultSetMetaData metaData = rs.getMetaData();
                        final int columns = metaData.getColumnCount();
                        if (columns < 1) {
                            LOGGER.debug("No columns returned by validation query for {}", qs.getId());
                            return false;
                        }
                        if (rs.next()) {
                            rs.getObject(1);
                        }
                    }
                }
            } else {
                return c.isValid(10);
            }
        } catch (Exception e) {
            LOGGER.warn("Could not validate " + qs.getId() + " datasource", e);
            return false;
        }
        return true;
    }

       
    public static ResultSet getResultSet(
            Operation op, 
            PreparedStatement ps) throws SQLException {
        int count = 0;
        boolean hasResults = ps.execute();
        do {
            if (hasResults) {
                return ps.getResultSet();
            } else {
                count = ps.getUpdateCount();
                if (count < 0) {
                    LOGGER.debug("No more resultsets to process");
                } else if (op instanceof RetrieveOperation) {
                    LOGGER.warn("Operation {} affected {} rows! Retrieve operations should be idempotent", op, count);
                } else {
                    LOGGER.debug("Operation {} affected {} rows", op.getName(), count);
                }
            }
            hasResults = ps.getMoreResults();
        } while (hasResults || count >= 0);
        return null;
    }
    
}
