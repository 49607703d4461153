/*
 * Integration tests that put rows with status '00' into pel_individual_id, call TestIprsURL.run()
 * once or twice, then read the rows back and check the PNG files under PHOTOS. Two HTTP services
 * from stubs/IprsStub.java run as child Java processes for the whole class, each on its own
 * loopback port and with its own account; @Before points iprs.url at the first, and some tests
 * re-point it at the second, at an in-process HttpServer or at a closed port. Each inserted number
 * is remembered so @After can delete its row and photo. The tests need the database behind
 * DbConnection, and the last one a running charon process.
 */
package telriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the task once, as the Timer does, against MariaDB and the IPRS stand-in in stubs/, which holds
 * the people these tests look up (stubs/records.txt).
 */
public class TestIprsURLTest {

    private static final File PHOTOS = new File("/opt/lampp/htdocs/pidva/html/searches/photos/");
    /**
     * Static, so one pair of processes serves every test in the class.
     */
    private static Process stub;
    private static Process otherAccountStub;
    private static int stubPort;
    private static int otherAccountPort;

    /**
     * JUnit 4 makes a new instance per test method, so this list starts empty for each test and
     * holds only that test's numbers.
     */
    private final List<String> numbers = new ArrayList<>();

    @BeforeClass
    public static void startStubs() throws Exception {
        // The port is chosen before launch because it is passed to the process as an argument.
        stubPort = freePort();
        stub = startStub(stubPort, "IPRS_USERNAME", "IPRS_PASSWORD");
        otherAccountPort = freePort();
        otherAccountStub = startStub(otherAccountPort, "OTHER_USERNAME", "OTHER_PASSWORD");
    }

    @AfterClass
    public static void stopStubs() {
        stub.destroy();
        otherAccountStub.destroy();
    }

    @Before
    public void pointAtStub() {
        // System properties outlive a test in the same JVM, and several tests change iprs.url, so
        // it is reset before each one.
        System.setProperty("iprs.url", url(stubPort));
    }

    @After
    public void removeRowsAndPhotos() throws Exception {
        for (String number : numbers) {
            update("DELETE FROM pel_individual_id WHERE identity_number = ?", number);
            // For "../x" this resolves to x.png in PHOTOS' parent; delete just returns false when
            // a number got no photo.
            new File(PHOTOS, number + ".png").delete();
        }
    }

    @Test
    public void nationalIdLookupStoresDetailsAndPhoto() throws Exception {
        insert("12345678", "NATIONAL IDENTITY");
        new TestIprsURL().run();

        Map<String, String> row = row("12345678");
        assertEquals("11", row.get("status"));
        assertEquals("DOE JOHN KAMAU", row.get("identity_name"));
        assertEquals("15/01/1980", row.get("date_of_birth"));
        assertEquals("MALE", row.get("gender"));
        // The stored photo is expected to equal the Base64 text of stubs/photo.png, the bytes the
        // service sends.
        assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of("stubs/photo.png"))), row.get("iprs_photo"));
        assertEquals("U0lHTkFUVVJFLTEyMzQ1Njc4", row.get("iprs_signature"));
        assertEquals("RklOR0VSUFJJTlQtMTIzNDU2Nzg=", row.get("iprs_fingerprint"));
        // NATIONAL IDENTITY leaves individual_id null; only the serial-number types set it, as the
        // next test checks.
        assertNull(row.get("individual_id"));
        assertEquals("11", row.get("photo_generated_status"));
        // Decoding the written file back proves run() wrote a readable image, here of 16 by 20
        // pixels.
        BufferedImage photo = ImageIO.read(new File(PHOTOS, "12345678.png"));
        assertEquals(16, photo.getWidth());
        assertEquals(20, photo.getHeight());
    }

    @Test
    public void serialNumberLookupsAlsoSetIndividualId() throws Exception {
        // Two pending rows in one run, so run() is expected to handle every row with status '00',
        // not just the first.
        insert("203456789", "SERIAL NUMBER");
        insert("A0203456", "SERIAL NUMBER ALIEN");
        new TestIprsURL().run();

        Map<String, String> serial = row("203456789");
        assertEquals("11", serial.get("status"));
        assertEquals("DOE JOHN KAMAU", serial.get("identity_name"));
        // individual_id receives the looked-up number itself.
        assertEquals("203456789", serial.get("individual_id"));
        assertEquals("11", serial.get("photo_generated_status"));
        Map<String, String> alienSerial = row("A0203456");
        assertEquals("11", alienSerial.get("status"));
        assertEquals("SCHMIDT ANNA MARIE", alienSerial.get("identity_name"));
        assertEquals("A0203456", alienSerial.get("individual_id"));
        assertEquals("11", alienSerial.get("photo_generated_status"));
        assertTrue(new File(PHOTOS, "203456789.png").isFile());
        assertTrue(new File(PHOTOS, "A0203456.png").isFile());
    }

    @Test
    public void alienIdLookupStoresDetailsAndPhoto() throws Exception {
        insert("A1234567", "ALIEN ID");
        new TestIprsURL().run();

        Map<String, String> row = row("A1234567");
        assertEquals("11", row.get("status"));
        assertEquals("SCHMIDT ANNA MARIE", row.get("identity_name"));
        // Dates are stored as day/month/year text, as 15/01/1980 in the national ID test shows.
        assertEquals("11/11/1985", row.get("date_of_birth"));
        assertEquals("FEMALE", row.get("gender"));
        assertEquals("U0lHTkFUVVJFLUExMjM0NTY3", row.get("iprs_signature"));
        assertNull(row.get("individual_id"));
        assertEquals("11", row.get("photo_generated_status"));
        assertNotNull(ImageIO.read(new File(PHOTOS, "A1234567.png")));
    }

    @Test
    public void passportLookupStoresNameAndGenderOnly() throws Exception {
        insert("AK0123456", "PASSPORT");
        new TestIprsURL().run();

        Map<String, String> row = row("AK0123456");
        assertEquals("11", row.get("status"));
        assertEquals("SMITH DAVID JAMES", row.get("identity_name"));
        assertEquals("MALE", row.get("gender"));
        // A passport lookup still sets status '11' but writes no date, photo or photo status, and
        // no file.
        assertNull(row.get("date_of_birth"));
        assertNull(row.get("iprs_photo"));
        assertNull(row.get("photo_generated_status"));
        assertFalse(new File(PHOTOS, "AK0123456.png").exists());
    }

    @Test
    public void lookupOutcomes() throws Exception {
        // Removed first, so the final assertFalse can only pass if run() does not create it.
        File outside = new File(PHOTOS.getParentFile(), "x.png");
        outside.delete();
        insert("10800108", "NATIONAL IDENTITY");
        insert("99999999", "NATIONAL IDENTITY");
        // 12345678 resolves as a NATIONAL IDENTITY in another test; here only the type differs.
        insert("12345678", "DRIVING LICENCE");
        insert("34567890", "NATIONAL IDENTITY");
        // A number holding a path segment, to check the photo file name cannot leave PHOTOS.
        insert("../x", "NATIONAL IDENTITY");
        new TestIprsURL().run();

        // ISB-108 is asked again on the next run, and stays '44'.
        assertEquals("44", row("10800108").get("status"));
        new TestIprsURL().run();
        assertEquals("44", row("10800108").get("status"));
        assertEquals("22", row("99999999").get("status"));
        Map<String, String> unknownType = row("12345678");
        // An unhandled identity type leaves the row untouched at '00', with no name written.
        assertEquals("00", unknownType.get("status"));
        assertNull(unknownType.get("identity_name"));
        Map<String, String> noImage = row("34567890");
        // Details are stored ('11') while the photo step fails ('22') and no file appears.
        assertEquals("11", noImage.get("status"));
        assertEquals("22", noImage.get("photo_generated_status"));
        assertFalse(new File(PHOTOS, "34567890.png").exists());
        assertNull(row("../x").get("photo_generated_status"));
        assertFalse(outside.exists());

        // A lookup dropped by the network still closes the run's database connection.
        HttpServer dropping = service(200, "<LoginResponse xmlns=\"http://tempuri.org/\"><LoginResult>true</LoginResult></LoginResponse>");
        try {
            // The count includes the connection connections() itself opens, which is the same on
            // both sides.
            int connections = connections();
            new TestIprsURL().run();
            // Gives the server time to remove closed sessions from PROCESSLIST before the recount.
            Thread.sleep(500);
            // Equal counts require run() to have closed every connection it opened, despite the
            // failed lookup.
            assertEquals(connections, connections());
        } finally {
            dropping.stop(0);
        }
    }

    @Test
    public void loginAnsweringFalseChangesNoRow() throws Exception {
        // The row checks below expect the login against this account to fail.
        System.setProperty("iprs.url", url(otherAccountPort));
        insert("12345678", "NATIONAL IDENTITY");
        new TestIprsURL().run();

        Map<String, String> row = row("12345678");
        assertEquals("00", row.get("status"));
        assertNull(row.get("identity_name"));
        assertFalse(new File(PHOTOS, "12345678.png").exists());

        // A SOAP fault in place of the login reply is logged, and run() returns for the next run.
        HttpServer faulting = service(500, "<s:Fault><faultcode>s:Server</faultcode></s:Fault>");
        try {
            // If run() threw here the test would fail, so this also checks that run() handles the
            // fault itself.
            new TestIprsURL().run();
        } finally {
            faulting.stop(0);
        }
        assertEquals("00", row("12345678").get("status"));
    }

    @Test
    public void unreachableServiceRestartsStrongSwan() throws Exception {
        // Needs charon running beforehand; its pid is kept to tell a restart from an untouched
        // process.
        String before = charonPid();
        assertFalse("charon runs before the test", before.isEmpty());
        // A port nothing listens on, so the connection is refused.
        System.setProperty("iprs.url", url(freePort()));
        new TestIprsURL().run();

        String after = charonPid();
        // Polls up to 50 times at 200 ms, about 10 s, for charon to come back.
        for (int i = 0; i < 50 && after.isEmpty(); i++) {
            Thread.sleep(200);
            after = charonPid();
        }
        assertFalse("charon runs again", after.isEmpty());
        // A different pid shows charon was started anew rather than left running.
        assertNotEquals(before, after);
    }

    private void insert(String number, String type) throws Exception {
        // Recorded before touching the database, so @After cleans up even if the insert fails.
        numbers.add(number);
        // Removes a leftover row from an earlier run, so the row read back later is the one
        // inserted here.
        update("DELETE FROM pel_individual_id WHERE identity_number = ?", number);
        update("INSERT INTO pel_individual_id (identity_number, identity_type, status) VALUES (?, ?, '00')", number, type);
    }

    /**
     * Opens a fresh connection per statement and binds values in order as strings, 1-based.
     */
    private static void update(String sql, String... values) throws Exception {
        try (Connection conn = DbConnection.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                stmt.setString(i + 1, values[i]);
            }
            stmt.executeUpdate();
        }
    }

    private static Map<String, String> row(String number) throws Exception {
        try (Connection conn = DbConnection.getConnection();
                PreparedStatement stmt = conn.prepareStatement("SELECT * FROM pel_individual_id WHERE identity_number = ?")) {
            stmt.setString(1, number);
            ResultSet rs = stmt.executeQuery();
            // Fails the test when no row exists for the number.
            assertTrue("row " + number, rs.next());
            Map<String, String> row = new HashMap<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                // SQL NULL comes back from getString as null, which the assertNull checks rely on.
                row.put(rs.getMetaData().getColumnName(i), rs.getString(i));
            }
            return row;
        }
    }

    /**
     * pidof prints space-separated pids, or nothing when charon is not running; the empty string
     * is what the callers test for.
     */
    private static String charonPid() throws Exception {
        Process pidof = new ProcessBuilder("pidof", "charon").start();
        // Output is read before waitFor, so the child cannot block on a full pipe.
        String pid = new String(pidof.getInputStream().readAllBytes()).trim();
        pidof.waitFor();
        return pid;
    }

    private static int connections() throws Exception {
        try (Connection conn = DbConnection.getConnection();
                ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM information_schema.PROCESSLIST")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    // A service on loopback, pointed at by iprs.url, that answers Login with the given code and SOAP
    // body and drops every lookup as a broken network does.
    private static HttpServer service(int loginCode, String loginBody) throws Exception {
        // Port 0 lets the system pick a free port, read back below from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request body is consumed before replying or closing.
            exchange.getRequestBody().readAllBytes();
            // String.valueOf turns a missing header into "null", so endsWith needs no null check.
            if (String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).endsWith("/Login")) {
                byte[] reply = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + loginBody
                        + "</s:Body></s:Envelope>").getBytes();
                exchange.sendResponseHeaders(loginCode, reply.length);
                exchange.getResponseBody().write(reply);
            }
            // Non-Login requests reach close with no response headers sent, so the client gets the
            // connection closed with no reply.
            exchange.close();
        });
        server.start();
        // Side effect callers rely on: the next run() talks to this server.
        System.setProperty("iprs.url", url(server.getAddress().getPort()));
        return server;
    }

    private static String url(int port) {
        return "http://127.0.0.1:" + port + "/IPRSServerwcf?wsdl";
    }

    private static int freePort() throws Exception {
        // The socket is closed on return, freeing the port for the process started next.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static Process startStub(int port, String log, String pass) throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        // Launched as a single-file source program with the running JVM's java; the relative path
        // needs the project root as working directory, and inheritIO shows its output with the
        // test's.
        Process process = new ProcessBuilder(java, "stubs/IprsStub.java", String.valueOf(port), log, pass).inheritIO().start();
        // Up to 300 tries at 100 ms, about 30 s.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                // A successful connect proves the server listens; the socket is closed at once.
                return process;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("IPRS stand-in did not start on port " + port);
    }
}
