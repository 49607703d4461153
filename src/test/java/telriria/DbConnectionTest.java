/*
 * Checks that DbConnection.getConnection, given a wrong db.password system property, throws an
 * SQLException whose message contains "Access denied" and prints "Connection error" to System.out;
 * the property and the stream are swapped in for the call and put back afterwards.
 */
package telriria;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;

import org.junit.Test;

public class DbConnectionTest {

    @Test
    public void wrongPasswordThrowsAndPrintsConnectionError() {
        String password = System.getProperty("db.password");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setProperty("db.password", "wrong-password");
        System.setOut(new PrintStream(printed, true));
        try {
            DbConnection.getConnection();
            // Reached only if a connection was opened despite the wrong password.
            fail("connected with a wrong password");
        } catch (SQLException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Access denied"));
        } finally {
            System.setOut(out);
            System.setProperty("db.password", password);
        }
        assertTrue(printed.toString(), printed.toString().contains("Connection error"));
    }
}
