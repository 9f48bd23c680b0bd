/*
 * Creates the JDBC 3 statement classes for this connection and gives each new statement the
 * connection's prepare threshold as it stands at creation. The metadata object is built on the
 * first getMetaData call and returned on later ones, and type maps go to setTypeMapImpl.
 */
package org.postgresql.jdbc3;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Jdbc3Connection extends AbstractJdbc3Connection implements java.sql.Connection {

    public Jdbc3Connection(String host, int port, String user, String database, Properties info, String url) throws SQLException {
        super(host, port, user, database, info, url);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        Jdbc3Statement s = new Jdbc3Statement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
        // Prepared and callable statements below get the same threshold copy, so all three kinds
        // start from the connection's setting.
        s.setPrepareThreshold(getPrepareThreshold());
        return s;
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        Jdbc3PreparedStatement s = new Jdbc3PreparedStatement(this, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        s.setPrepareThreshold(getPrepareThreshold());
        return s;
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // The callable statement's constructor reads this connection's server version and protocol
        // to choose its index adjustment.
        Jdbc3CallableStatement s = new Jdbc3CallableStatement(this, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        s.setPrepareThreshold(getPrepareThreshold());
        return s;
    }
    
	public DatabaseMetaData getMetaData() throws SQLException {
		// Built once and cached in the metadata field for later calls.
		if (metadata == null)
			metadata = new Jdbc3DatabaseMetaData(this);
		return metadata;
	}

	public void setTypeMap(java.util.Map map) throws SQLException {
		setTypeMapImpl(map);
	}

}
