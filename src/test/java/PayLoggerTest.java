/*
 * Checks that PayLogger.log writes the given exception's stack trace to System.err, by capturing
 * that stream during the call and restoring it afterwards.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PayLoggerTest {

    @Test
    public void logPrintsTheTraceToStandardError() {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            PayLogger.log(new Exception("payment refused"));
        } finally {
            // Restored in finally, so a throwing log call cannot leave later tests writing into
            // this buffer.
            System.setErr(err);
        }
        assertTrue(printed.toString(), printed.toString().contains("java.lang.Exception: payment refused"));
        assertTrue(printed.toString(), printed.toString().contains("at PayLoggerTest.logPrintsTheTraceToStandardError"));
    }
}
