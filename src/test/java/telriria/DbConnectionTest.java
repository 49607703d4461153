package telriria;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DbConnectionTest {

    @Test
    public void wrongPasswordGivesNullAndPrintsConnectionError() {
        String password = System.getProperty("db.password");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setProperty("db.password", "wrong-password");
        System.setOut(new PrintStream(printed, true));
        try {
            assertNull(DbConnection.getConnection());
        } finally {
            System.setOut(out);
            System.setProperty("db.password", password);
        }
        assertTrue(printed.toString(), printed.toString().contains("Connection error"));
    }
}
