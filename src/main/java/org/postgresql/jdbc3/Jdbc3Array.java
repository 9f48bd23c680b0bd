/*
 * Array class for JDBC 3 that takes its construction and behaviour from AbstractJdbc2Array; each
 * java.sql.Array method that takes a type map forwards its arguments to the matching Impl method.
 */
package org.postgresql.jdbc3;

import java.sql.SQLException;

import org.postgresql.core.BaseConnection;

public class Jdbc3Array extends org.postgresql.jdbc2.AbstractJdbc2Array implements java.sql.Array {
    
	public Jdbc3Array(BaseConnection conn, int oid, String fieldString) throws SQLException {
		super(conn, oid, fieldString);
	}

    public Object getArray(java.util.Map map) throws SQLException {
        return getArrayImpl(map);
    }
    
    /**
     * The long index and the count are passed through unchanged.
     */
    public Object getArray(long index, int count, java.util.Map map) throws SQLException {
        return getArrayImpl(index, count, map);
    }
    
    public java.sql.ResultSet getResultSet(java.util.Map map) throws SQLException {
        return getResultSetImpl(map);
    }
    
    public java.sql.ResultSet getResultSet(long index, int count, java.util.Map map) throws SQLException {
        return getResultSetImpl(index, count, map);
    }
    
}
