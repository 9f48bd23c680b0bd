/*
 * Runs against the live server of with-postgres.sh: it checks the tree the viewer builds against
 * sizes queried directly, that each kind of load failure ends in the error dialog with its
 * message, that a failed query still releases its session, and that the driver's connection, array
 * and call classes work. Settings come from Screen.testDatabase, and settings() copies them with
 * one key changed for the failing cases.
 */
package nz.co.evdedor.pgquilt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.net.ServerSocket;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import nz.co.evdedor.treemap.Node;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Needs the server of with-postgres.sh. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Map<String, String> database = Screen.testDatabase();

    @Test
    public void mapShowsTheDatabasesSchemasTablesAndTheirParts() throws Exception {
        Screen screen = new Screen(database);
        Node root = screen.map().root;
        assertEquals("Database Tables", root.fullLabel);
        assertArrayEquals(new String[] {"Disk Space", "Tuples"}, root.weightLabels);
        assertArrayEquals(new String[] {"Table", "Type", "Tablespace", "Owner"}, root.categoryLabels);
        // Schema, table and the table's rows leaf nest directly, while each index hangs under a
        // separate indexes node of its table.
        Node orders = screen.node("sales.orders");
        assertSame(screen.node("sales"), orders.parent);
        assertSame(orders, screen.node("sales.orders rows").parent);
        assertSame(screen.node("sales.orders indexes"), screen.node("sales.orders_pkey").parent);
        assertTrue(screen.node("sales.documents toast data").weights[0] > 0);
        // The root's first weight must equal the sum over its leaves exactly, with no tolerance.
        assertEquals(leafSum(root), root.weights[0], 0);
        try (Connection conn = connect();
             PreparedStatement st = conn.prepareStatement("select pg_relation_size(?::regclass), reltuples from pg_class where oid = ?::regclass")) {
            st.setString(1, "sales.orders");
            st.setString(2, "sales.orders");
            ResultSet rs = st.executeQuery();
            rs.next();
            assertArrayEquals(new double[] {rs.getLong(1), rs.getLong(2)}, screen.node("sales.orders rows").weights, 0);
        }
    }

    private static double leafSum(Node node) {
        double sum = node.children.isEmpty() ? node.weights[0] : 0;
        for (Node child : node.children)
            sum += leafSum(child);
        return sum;
    }

    @Test
    public void loadErrorsEndInTheDialogWithTheirMessage() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port, and closing the socket at once leaves a port where a
        // connection should be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Each entry maps settings to a fragment of the message the dialog must show; the first
        // has a host but no database.
        Map<Map<String, String>, String> cases = Map.of(
                Map.of("host", database.get("host")), "No database is set",
                settings("password", "wrong"), "password authentication failed",
                settings("other_connection_options", "protocolVersion=9"), "requested protocol 9",
                settings("host", "localhost:" + closedPort), "Connection refused");
        for (Map.Entry<Map<String, String>, String> error : cases.entrySet()) {
            Screen screen = new Screen(error.getKey());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(dialog).getMessage().toString().contains(error.getValue()));
        }
        // The last dialog's Retry loads again and fails again; its Preferences opens the settings.
        Screen screen = new Screen(settings("password", "wrong"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        screen.settle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // The retry failed again, so a dialog is showing once more.
        assertTrue(again.isShowing());
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.settle();
        assertEquals(ConnectionPreferences.class.getName(), shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
        // A query that fails once connected, here on a table locked elsewhere, still closes its connection.
        try (Connection conn = connect()) {
            // Without autocommit the lock is held until the transaction ends, so the viewer's load
            // waits on it.
            conn.setAutoCommit(false);
            conn.createStatement().execute("lock table sales.orders");
            new Screen(database);
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("lock timeout"));
            // Turning autocommit back on commits, releasing the lock before sessions are counted.
            conn.setAutoCommit(true);
            // Counts this user's sessions other than this one, which after the failed load should
            // be none.
            PreparedStatement others = conn.prepareStatement("select count(*) from pg_stat_activity where usename = current_user and pid <> pg_backend_pid()");
            int sessions = -1;
            // A server process ends a moment after its client leaves.
            for (int waits = 0; sessions != 0 && waits < 50; waits++, Thread.sleep(100)) {
                ResultSet rs = others.executeQuery();
                rs.next();
                sessions = rs.getInt(1);
            }
            assertEquals(0, sessions);
        }
    }

    private Map<String, String> settings(String key, String value) {
        // A copy, since Screen.testDatabase returns an unmodifiable map.
        Map<String, String> settings = new HashMap<>(database);
        settings.put(key, value);
        return settings;
    }

    private Connection connect() throws Exception {
        Class.forName("org.postgresql.Driver");
        // The host setting may carry a port, as in host:port, since it is placed before the slash
        // unchanged.
        return DriverManager.getConnection("jdbc:postgresql://" + database.get("host") + "/" + database.get("db"),
                database.get("user"), database.get("password"));
    }

    @Test
    public void driverJdbc3ClassesServeConnectionMetadataArraysAndCalls() throws Exception {
        try (Connection conn = connect()) {
            assertEquals("org.postgresql.jdbc3.Jdbc3Connection", conn.getClass().getName());
            // Repeated calls must give the same metadata object.
            assertSame(conn.getMetaData(), conn.getMetaData());
            conn.setTypeMap(new HashMap<String, Class<?>>());
            PreparedStatement st = conn.prepareStatement("select ?::int[]");
            st.setString(1, "{1,2,3}");
            ResultSet rs = st.executeQuery();
            rs.next();
            // getArray takes a 1-based start and a count, so starting at 2 and taking 2 gives the
            // second and third elements.
            assertArrayEquals(new Integer[] {2, 3}, (Object[]) rs.getArray(1).getArray(2, 2, new HashMap<String, Class<?>>()));
            // JDBC call escape syntax, with the result as out parameter 1.
            CallableStatement call = conn.prepareCall("{? = call upper(?)}");
            call.registerOutParameter(1, Types.VARCHAR);
            call.setString(2, "quilt");
            call.execute();
            assertEquals("QUILT", call.getObject(1, new HashMap<String, Class<?>>()));
        }
    }
}
