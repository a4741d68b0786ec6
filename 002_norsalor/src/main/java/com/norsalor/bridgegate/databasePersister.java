/*
 * Lists the schema names available through the connection that props describes. For DATABASE_TYPE
 * MYSQL it returns the connection's catalog when one is set, or otherwise every name that SHOW
 * DATABASES returns. Any other type reads JDBC metadata schemas. Failures are caught and not
 * thrown; the list then carries "ERROR" followed by a readable message. Three MySQL system schema
 * names are removed before the list is returned.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.DBUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class  databasePersister {

    /**
     * This method is for getting user defined schema from database
     */
    public ArrayList getSchemaFromDatabase(HashMap props) throws Exception {
        Connection connection = null;
        DatabaseMetaData dbMetaData = null;
        ResultSet rst = null;
        ArrayList schemas=new ArrayList();
        try {
            connection = DBPool.getConnection(props);
            dbMetaData = connection.getMetaData();


            // The comparison is null-safe and case-sensitive, so only the exact text "MYSQL" takes
            // this branch.
            if (StringUtils.equals((String) props.get("DATABASE_TYPE"), "MYSQL") ){
                String schema = connection.getCatalog();
                // isEmpty is true for both null and "". That happens when the JDBC URL names no
                // database, and in that case every database on the server is listed.
                if (StringUtils.isEmpty(schema)) {
                    try (Statement statement = connection.createStatement()) {
                        String query = "SHOW DATABASES";
                        try (ResultSet resultSet = statement.executeQuery(query)) {
                            while (resultSet.next()) {
                                schemas.add(resultSet.getString(1));
                            }
                        }
                    }
                } else {
                    schemas.add(schema);
                }
            }else{
                // Column 1 of getSchemas is the schema name.
                rst = dbMetaData.getSchemas();
                while (rst.next()) {
                    schemas.add(rst.getString(1));
                }
            }
        } catch (Exception e) {
            String jurl = (String) props.get("JDBCURL");
            String databaseType = (String) props.get("DATABASE_TYPE");
            String error = DBUtils.makeClearlyDBError(e,databaseType,jurl);
            // Errors are returned inside the result rather than thrown. Callers check whether the
            // first element is "ERROR" and read the message from the second element.
            schemas.add("ERROR");
            schemas.add(error);
        } finally {
            if (rst != null) {
                rst.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        // Applies to every database type, not just MySQL. removeAll drops every occurrence of each
        // name, and the match is case-sensitive, so an upper-case INFORMATION_SCHEMA is kept.
        if (schemas.contains("information_schema")||schemas.contains("performance_schema")||schemas.contains("mysql")){
            ArrayList<String> stringsToRemove= new ArrayList(
                    Arrays.asList("information_schema","performance_schema","mysql"));
            schemas.removeAll(stringsToRemove);
        }
        return schemas;
    }



}
