/*
 * Callable statement built on Jdbc3PreparedStatement; its constructor sets the out-parameter index
 * adjustment, and both getObject forms that take a type map go to getObjectImpl.
 */
package org.postgresql.jdbc3;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.Map;

class Jdbc3CallableStatement extends Jdbc3PreparedStatement implements CallableStatement
{
	Jdbc3CallableStatement(Jdbc3Connection connection, String sql, int rsType, int rsConcurrency, int rsHoldability) throws SQLException
	{
		super(connection, sql, true,  rsType,  rsConcurrency, rsHoldability);
		// Servers before 8.1 and the V2 protocol need the out-parameter index adjustment
		if (!connection.haveMinimumServerVersion("8.1") || connection.getProtocolVersion() == 2)
			adjustIndex = outParmBeforeFunc;
	}

	/**
	 * Index and name lookups share one implementation, differing only in the key passed.
	 */
	public Object getObject(int parameterIndex, Map map) throws SQLException {
		return getObjectImpl(parameterIndex, map);
	}

	public Object getObject(String parameterName, Map map) throws SQLException {
		return getObjectImpl(parameterName, map);
	}

}
