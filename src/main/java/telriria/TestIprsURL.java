/*
 * Polls a SOAP identity service once a second. Each run logs in, then takes every table row still
 * waiting for a lookup and posts a query chosen by that row's identity type. It cuts the returned
 * fields out of the raw reply text with plain string searches and writes them back to the same
 * table; on success it also decodes the returned photo and saves it as a PNG through photoPath.
 * main schedules run() on a Timer, and run() opens fresh HTTP and database connections each time,
 * so the only state carried between runs is the rows' status columns, which decide what the next
 * run selects. Failures at each stage are caught and printed rather than rethrown, and an I/O
 * failure during the login exchange also stops and restarts a system service.
 */
package telriria;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;

import java.util.Base64;

/**
 * Runs as a TimerTask, so all the work happens inside run(). The class declares no fields, so each
 * run starts with nothing left over from the previous one, and a run that failed halfway cannot
 * pass partial state to the next.
 */
public class TestIprsURL extends TimerTask {

    // Escapes a value for use as XML element text in the SOAP request.
    private static String escapeXml(String value) {
        // Only this one overload fits a String argument, String.valueOf(Object), and it turns a
        // null into the four-letter text null instead of throwing, so the envelope built around
        // the result is still well formed.
        String text = String.valueOf(value);
        // The ampersand must be replaced first. If it came later, the ampersand inside an already
        // written &lt; would become &amp;lt;. For example, a<b&c becomes a&lt;b&amp;c, and a value
        // with none of the five characters comes back unchanged.
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    // Builds the photo file path for an identity number inside the photos folder.
    private static String photoPath(String identityNumber) throws IOException {
        // Every saved photo goes into this one folder. The check below compares resolved paths
        // against it, so the folder's own canonical form is the reference point.
        File base = new File("/opt/lampp/htdocs/pidva/html/searches/photos/");
        // The file name is the identity value with .png added, so 12345678 becomes 12345678.png
        // inside the folder. A value containing separators or .. segments would resolve somewhere
        // else, which is what the next check tests.
        File file = new File(base, identityNumber + ".png");
        // getCanonicalPath resolves .. segments and symbolic links before the prefix test.
        // Appending the separator stops a sibling folder whose name only begins with the base
        // folder's name from passing. A value such as ../x resolves outside the folder and fails.
        if (!file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
            // The exception reaches the per-row catch in run(). Because photoPath is called after
            // the row's status '11' update has already run, that row keeps status 11 and simply
            // gets no photo_generated_status and no file.
            throw new IOException("Invalid photo file name: " + identityNumber);
        }
        // Returns the path as built, not the canonical form. The caller passes it straight to File
        // for the PNG write.
        return file.getPath();
    }

    /**
     * Runs the whole cycle on the Timer's single thread: login first, then one lookup per pending
     * row. Checked and runtime exceptions are all caught inside, which matters because an
     * exception escaping a TimerTask ends the Timer thread and cancels every later run.
     */
    @Override
    public void run() {

        try {

            // responseString holds the current line in the read loop. outputString collects the
            // whole reply, starting empty, so a reply with no body gives an empty string and makes
            // the later tag slicing throw.
            String responseString = "";
            String outputString = "";
            // Takes the endpoint from the iprs.url system property when it is set, otherwise from
            // the built-in default. Each row below repeats this lookup, so a property change
            // between runs takes effect on the next run.
            String wsURL = System.getProperty("iprs.url", "http://10.1.1.5:9004/IPRSServerwcf?wsdl");
            // A malformed address makes this constructor throw MalformedURLException. That skips
            // straight to the outermost catch, so the run ends without any network or database
            // work.
            URL url = new URL(wsURL);
            URLConnection connection = null;

            //Open the URL to a Connection  
            try {
                // openConnection does not contact the server yet. The exchange begins at
                // getOutputStream further down, which is why every request property and the method
                // are set before that call.
                connection = url.openConnection();
                // The cast assumes an http or https address. Any other scheme gives a
                // ClassCastException, a RuntimeException that only the outermost catch handles,
                // ending the run.
                HttpURLConnection httpConn = (HttpURLConnection) connection;

                // The body goes through this buffer only to produce a byte array. That same array
                // supplies both the Content-Length value and the bytes written, so the two always
                // agree.
                ByteArrayOutputStream bout = new ByteArrayOutputStream();

                // The login request body is a SOAP 1.1 envelope whose body holds only the
                // credential pair. The LoginResult text in the reply decides whether any lookups
                // happen in this run.
                String xmlInput = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\">\n"
                        + "   <soapenv:Header/>\n"
                        + "   <soapenv:Body>\n"
                        + "      <tem:Login>\n"
                        + "         <!--Optional:-->\n"
                        + "         <tem:log>IPRS_USERNAME</tem:log>\n"
                        + "         <!--Optional:-->\n"
                        + "         <tem:pass>IPRS_PASSWORD</tem:pass>\n"
                        + "      </tem:Login>\n"
                        + "   </soapenv:Body>\n"
                        + "</soapenv:Envelope>";
                // Encodes with the platform default charset. Content-Length below is computed from
                // these same bytes after they pass through the buffer.
                byte[] buffer = xmlInput.getBytes();
                try {
                    bout.write(buffer);
                    byte[] b = bout.toByteArray();
                    // SOAP 1.1 services route a request on this header, so it has to name the
                    // Login operation that matches the body element. Each lookup request sets its
                    // own value the same way.
                    String SOAPAction = "http://tempuri.org/IServiceIPRS/Login";
                    //Set the appropriate HTTP parameters.  
                    httpConn.setRequestProperty("Content-Length",
                            String.valueOf(b.length));
                    // Declares the body as XML in UTF-8, the content type a SOAP 1.1 endpoint
                    // expects together with the SOAPAction header.
                    httpConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                    httpConn.setRequestProperty("SOAPAction", SOAPAction);
                    try {
                        // setRequestMethod throws ProtocolException for an unknown method, or once
                        // the connection is already connected. It therefore has to stay before
                        // getOutputStream; its catch is the ProtocolException block further down.
                        httpConn.setRequestMethod("POST");
                        // Without doOutput set to true, getOutputStream throws instead of
                        // returning a stream. doInput is already true by default and is set here
                        // only explicitly.
                        httpConn.setDoOutput(true);
                        httpConn.setDoInput(true);
                        OutputStream out = null;
                        String loginResult = "";

                        try {
                            // Connects and sends the headers. Any network failure from here until
                            // the reply has been read lands in the IOException catch that restarts
                            // the system service.
                            out = httpConn.getOutputStream();
                            //Write the content of the request to the outputstream of the HTTP Connection.  
                            out.write(b);
                            // Closing the stream completes the request body. Only after this does
                            // getResponseCode wait for the server's reply.
                            out.close();
                            //Ready with sending the request.  

                            //Read the response.  
                            InputStreamReader isr = null;
                            // getResponseCode blocks until the status line arrives. For any code
                            // other than 200 the body is read from the error stream, so a fault
                            // reply is still printed before the slicing below fails on it.
                            if (httpConn.getResponseCode() == 200) {
                                isr = new InputStreamReader(httpConn.getInputStream());
                            } else {
                                // When the server sends no error body, getErrorStream returns
                                // null. The InputStreamReader constructor then throws
                                // NullPointerException, which the outermost RuntimeException catch
                                // logs.
                                isr = new InputStreamReader(httpConn.getErrorStream());
                            }

                            // Wraps the chosen stream for line reading. The reader is never
                            // closed, and nothing after this reads from the login connection
                            // again.
                            BufferedReader in = new BufferedReader(isr);

                            //Write the SOAP message response to a String.  
                            while ((responseString = in.readLine()) != null) {
                                // readLine strips line terminators, so the lines are joined with
                                // nothing between them. A reply of several lines becomes one
                                // string, and the tag searches below run across all of it.
                                outputString = outputString + responseString;
                            }

                            // Prints the whole login reply, whatever the status code, before any
                            // parsing. A failed parse can then be matched against the printed
                            // text.
                            System.out.println("----------------RESPONSE XML-------------------------");
                            System.out.println(outputString);
                            System.out.println("-----------------------------------------");

                            // The slice runs from the opening tag up to the closing tag. If either
                            // tag is missing, indexOf returns -1 and substring throws; run() logs it
                            // as a login request error, and the Timer runs again.
                            String Envelope = outputString.substring(outputString.indexOf("<LoginResponse xmlns=\"http://tempuri.org/\">"), outputString.indexOf("</LoginResponse>"));
                            // The +13 skips the 13 characters of <LoginResult>. For example, if
                            // that tag starts at index 40 in the slice, the text runs from 53 up
                            // to the closing tag at 57, giving true.
                            loginResult = Envelope.substring(Envelope.indexOf("<LoginResult>") + 13, Envelope.indexOf("</LoginResult>"));
                            System.out.println("----------------LOGIN RESULT-------------------------");
                            System.out.println(loginResult);
                            System.out.println("-----------------------------------------");

                            // Only the text true, in any letter case, leads on to the lookups.
                            // Anything else, including an empty element, goes to the LOGIN BROUGHT
                            // FALSE branch and the run ends there.
                            if (loginResult.equalsIgnoreCase("true")) {
                                // Releases the login connection before the lookups start. Each row
                                // opens its own connection and carries the credentials again in
                                // its own body, so no lookup depends on this connection.
                                httpConn.disconnect();

                                //####################### GET IDENTITIES STATUSES
                                try (Connection conn = DbConnection.getConnection()) {
                                    // A single variable is reused for every update. Each branch
                                    // prepares, executes and closes its statement before the
                                    // variable is assigned again, so at most one statement is open
                                    // at a time.
                                    PreparedStatement preparedStmt;
                                    // A plain Statement is enough here because the select takes no
                                    // parameters. Every value taken from a row goes into a
                                    // prepared statement.
                                    Statement stmt = conn.createStatement();
                                    // Selects rows with a non-empty identity number whose status
                                    // is 00 or 44. The branches below set a row to 11 or 22, which
                                    // drops it from later runs, or to 44, which keeps it selected.
                                    // A row left unchanged after an error also stays selected and
                                    // is retried a second later.
                                    ResultSet rs = stmt.executeQuery("SELECT identity_number, identity_type from pel_individual_id WHERE identity_number != '' AND status IN ('00', '44')");

                                    // Handles rows one at a time, each with a complete request and
                                    // reply before the next. A network failure inside the loop but
                                    // outside the per-row try ends the whole loop, not just that
                                    // row.
                                    while (rs.next()) {

                                        // The same value goes into the request, the WHERE clause
                                        // of every update, and the photo file name.
                                        String identity_number = rs.getString("identity_number");
                                        // A NULL type column gives null here. The first
                                        // equalsIgnoreCase call below then throws
                                        // NullPointerException, which ends the loop through the
                                        // connection-level catch.
                                        String identity_type = rs.getString("identity_type");

                                        // Per-row copies of the login variables, reset on every
                                        // pass, so one row's reply text never leaks into the next
                                        // row's parsing.
                                        String responseString2 = "";
                                        String outputString2 = "";
                                        // Looked up again for each row. Each lookup therefore goes
                                        // to the same endpoint as the login unless the property
                                        // changes during the run.
                                        String wsURL2 = System.getProperty("iprs.url", "http://10.1.1.5:9004/IPRSServerwcf?wsdl");
                                        URL url2 = new URL(wsURL2);
                                        // Each row gets a new connection and posts only once on
                                        // it. A connection that has already sent its body cannot
                                        // be reused for another POST through this API.
                                        URLConnection connection2 = url2.openConnection();
                                        HttpURLConnection httpConn2 = (HttpURLConnection) connection2;
                                        ByteArrayOutputStream bout2 = new ByteArrayOutputStream();

                                        // 00 is the body and action used when no type branch
                                        // matches. That request is still posted, but no processing
                                        // block below matches such a type either, so the row's
                                        // status stays as it was and the row is selected again
                                        // next run.
                                        String xmlInput2 = "00";
                                        String SOAPAction2 = "00";
                                        // The type text picks both the operation and which request
                                        // element carries the number. Matching ignores letter case
                                        // but not extra spaces, so a value with a trailing space
                                        // falls through to the 00 fallback.
                                        if (identity_type.equalsIgnoreCase("NATIONAL IDENTITY")) {

                                            // Sends the number in id_number with serial_number
                                            // left empty. The reply is parsed below as
                                            // GetDataByIdCardResult.
                                            xmlInput2 = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\">\n"
                                                    + "   <soapenv:Header/>\n"
                                                    + "   <soapenv:Body>\n"
                                                    + "      <tem:GetDataByIdCard>\n"
                                                    + "         <!--Optional:-->\n"
                                                    + "         <tem:log>IPRS_USERNAME</tem:log>\n"
                                                    + "         <!--Optional:-->\n"
                                                    + "         <tem:pass>IPRS_PASSWORD</tem:pass>\n"
                                                    + "         <!--Optional:-->\n"
                                                    + "         <tem:id_number>" + escapeXml(identity_number) + "</tem:id_number>\n"
                                                    + "         <!--Optional:-->\n"
                                                    + "         <tem:serial_number></tem:serial_number>\n"
                                                    + "      </tem:GetDataByIdCard>\n"
                                                    + "   </soapenv:Body>\n"
                                                    + "</soapenv:Envelope>";
                                            // The SOAPAction must name the same operation as the
                                            // body element, here the ID-card operation.
                                            SOAPAction2 = "http://tempuri.org/IServiceIPRS/GetDataByIdCard";
                                            System.out.println("----------------STARTING GET IDENTITY-------------------------");
                                        } else if (identity_type.equalsIgnoreCase("SERIAL NUMBER")) {

                                            // Uses the same ID-card operation as the national
                                            // identity case, but the value moves to serial_number
                                            // and id_number is left empty.
                                            xmlInput2 = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\">\n"
                                                    + "   <soapenv:Header/>\n"
                                                    + "   <soapenv:Body>\n"
                                                    + "      <tem:GetDataByIdCard>\n"
                                                    + "         <!--Optional:-->\n"
                                                    + "         <tem:log>IPRS_USERNAME</tem:log>\n"
                                                    + "         <!--Optional:-->\n"
                                                    + "         <tem:pass>IPRS_PASSWORD</tem:pass>\n"
                                                    + "         <!--Optional:-->\n"
                                                    + "         <tem:id_number></tem:id_number>\n"
                                                    + "         <!--Optional:-->\n"
                                                    + "         <tem:serial_number>" + escapeXml(identity_number) + "</tem:serial_number>\n"
                                                    + "      </tem:GetDataByIdCard>\n"
                                                    + "   </soapenv:Body>\n"
                                                    + "</soapenv:Envelope>";
                                            SOAPAction2 = "http://tempuri.org/IServiceIPRS/GetDataByIdCard";
                                            System.out.println("----------------STARTING GET SERIAL NUMBER-------------------------");
                                        } else if (identity_type.equalsIgnoreCase("PASSPORT")) {

                                            // Passport lookups have their own operation and carry
                                            // the value in passport_number with id_number empty.
                                            // Their reply is parsed below for fewer fields than
                                            // the card types.
                                            xmlInput2 = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\">\n"
                                                    + "   <soapenv:Header/>\n"
                                                    + "   <soapenv:Body>\n"
                                                    + "      <tem:GetDataByPassport>\n"
                                                    + "         <!--Optional:-->\n"
                                                    + "         <tem:log>IPRS_USERNAME</tem:log>\n"
                                                    + "         <!--Optional:-->\n"
                                                    + "         <tem:pass>IPRS_PASSWORD</tem:pass>\n"
                                                    + "         <!--Optional:-->\n"
                                                    + "         <tem:id_number></tem:id_number>\n"
                                                    + "         <!--Optional:-->\n"
                                                    + "         <tem:passport_number>" + escapeXml(identity_number) + "</tem:passport_number>\n"
                                                    + "      </tem:GetDataByPassport>\n"
                                                    + "   </soapenv:Body>\n"
                                                    + "</soapenv:Envelope>";
                                            SOAPAction2 = "http://tempuri.org/IServiceIPRS/GetDataByPassport";
                                            System.out.println("----------------STARTING GET PASSPORT-------------------------");

                                        } else if (identity_type.equalsIgnoreCase("ALIEN ID")) {

                                            // Alien cards use a separate operation and carry the
                                            // number in id_number, the same layout as the national
                                            // identity request.
                                            xmlInput2 = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\">\n"
                                                    + "   <soapenv:Header/>\n"
                                                    + "   <soapenv:Body>\n"
                                                    + "      <tem:GetDataByAlienCard>\n"
                                                    + "         <!--Optional:-->\n"
                                                    + "         <tem:log>IPRS_USERNAME</tem:log>\n"
                                                    + "         <!--Optional:-->\n"
                                                    + "         <tem:pass>IPRS_PASSWORD</tem:pass>\n"
                                                    + "         <!--Optional:-->\n"
                                                    + "         <tem:id_number>" + escapeXml(identity_number) + "</tem:id_number>\n"
                                                    + "         <!--Optional:-->\n"
                                                    + "         <tem:serial_number></tem:serial_number>\n"
                                                    + "      </tem:GetDataByAlienCard>\n"
                                                    + "   </soapenv:Body>\n"
                                                    + "</soapenv:Envelope>";
                                            SOAPAction2 = "http://tempuri.org/IServiceIPRS/GetDataByAlienCard";
                                            System.out.println("----------------STARTING GET ALIEND ID-------------------------");

                                        } else if (identity_type.equalsIgnoreCase("SERIAL NUMBER ALIEN")) {

                                            // The same alien-card operation as ALIEN ID, with the
                                            // value in serial_number. Its reply is parsed against
                                            // the same GetDataByAlienCardResult element.
                                            xmlInput2 = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\">\n"
                                                    + "   <soapenv:Header/>\n"
                                                    + "   <soapenv:Body>\n"
                                                    + "      <tem:GetDataByAlienCard>\n"
                                                    + "         <!--Optional:-->\n"
                                                    + "         <tem:log>IPRS_USERNAME</tem:log>\n"
                                                    + "         <!--Optional:-->\n"
                                                    + "         <tem:pass>IPRS_PASSWORD</tem:pass>\n"
                                                    + "         <!--Optional:-->\n"
                                                    + "         <tem:id_number></tem:id_number>\n"
                                                    + "         <!--Optional:-->\n"
                                                    + "         <tem:serial_number>" + escapeXml(identity_number) + "</tem:serial_number>\n"
                                                    + "      </tem:GetDataByAlienCard>\n"
                                                    + "   </soapenv:Body>\n"
                                                    + "</soapenv:Envelope>";
                                            SOAPAction2 = "http://tempuri.org/IServiceIPRS/GetDataByAlienCard";
                                            System.out.println("----------------STARTING GET SERIAL ALIEND ID-------------------------");
                                        } else {
                                            // Repeats the initial defaults, so an unmatched type
                                            // posts the two-character body with a 00 SOAPAction.
                                            xmlInput2 = "00";
                                            SOAPAction2 = "00";
                                            System.out.println("----------------PROBLEM STATEMENT-------------------------");
                                        }

                                        // Same buffering as the login request. The Content-Length
                                        // set next is computed from the bytes that are written.
                                        byte[] buffer2 = xmlInput2.getBytes();
                                        bout2.write(buffer2);
                                        byte[] b2 = bout2.toByteArray();
                                        //Set the appropriate HTTP parameters.  

                                        httpConn2.setRequestProperty("Content-Length", String.valueOf(b2.length));
                                        // The content type and SOAPAction must be set before
                                        // getOutputStream, because headers cannot be changed once
                                        // the connection is open.
                                        httpConn2.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                                        httpConn2.setRequestProperty("SOAPAction", SOAPAction2);
                                        // Unlike the login call, this call has no
                                        // ProtocolException catch around it. Any failure here
                                        // passes to the catch after the loop and ends the
                                        // remaining rows for this run.
                                        httpConn2.setRequestMethod("POST");
                                        httpConn2.setDoOutput(true);
                                        httpConn2.setDoInput(true);
                                        // An IOException from here until the reply has been read
                                        // is not caught per row. It reaches the catch after the
                                        // loop, so the rest of the rows wait for the next run.
                                        OutputStream out2 = httpConn2.getOutputStream();
                                        //Write the content of the request to the outputstream of the HTTP Connection.  
                                        out2.write(b2);
                                        // Closing the stream completes the request body before the
                                        // status is read.
                                        out2.close();
                                        //Ready with sending the request.  
                                        System.out.println("----------------STARTING GET REQUEST PROCESS-------------------------");
                                        //Read the response.  
                                        InputStreamReader isr2 = null;
                                        // Same choice as for the login: a non-200 reply is read
                                        // from the error stream, printed, and then fails the
                                        // result slicing in the per-row try.
                                        if (httpConn2.getResponseCode() == 200) {
                                            isr2 = new InputStreamReader(httpConn2.getInputStream());
                                        } else {
                                            // A null error stream makes the reader constructor
                                            // throw NullPointerException. That happens outside the
                                            // per-row try, so it ends the loop.
                                            isr2 = new InputStreamReader(httpConn2.getErrorStream());
                                        }
                                        // The reader is never closed. The connection is released
                                        // by disconnect once the row has been processed.
                                        BufferedReader in2 = new BufferedReader(isr2);

                                        //Write the SOAP message response to a String.  
                                        while ((responseString2 = in2.readLine()) != null) {
                                            // Joins the lines with no separator, as for the login
                                            // reply.
                                            outputString2 = outputString2 + responseString2;
                                        }

                                        // This banner prints for any reply, including a fault body
                                        // read from the error stream, so it does not mean the
                                        // lookup succeeded.
                                        System.out.println("---------GET REQUEST RESPONSE SUCCESS------------------------");
                                        System.out.println(outputString2);
                                        System.out.println("-----------------------------------------");

                                        //################ PROCESSING IDENTITY GETTING STATUS ######################################################################################################################################################
                                        try {

                                            // Each processing block is guarded by its own if on
                                            // the same type, so at most one block runs per row. An
                                            // unmatched type runs none, and nothing is updated for
                                            // it.
                                            if (identity_type.equalsIgnoreCase("NATIONAL IDENTITY")) {

                                                // Every field starts as empty text, so a field whose
                                                // element is missing still leaves the update with an
                                                // empty value instead of null.
                                                String gender2 = "";
                                                String DateofBirth = "";
                                                String firstname = "";
                                                String surname = "";
                                                String othernames = "";
                                                String gender = "";
                                                String signature = "";
                                                String photo = "";
                                                String fingerprint = "";

                                                // Cuts the result element out of the reply. If
                                                // either end tag is missing, indexOf gives -1 and
                                                // substring throws; the catch at the end of this try
                                                // logs it with the row's status unchanged, so the
                                                // row is retried next run.
                                                String Envelope2 = outputString2.substring(outputString2.indexOf("<GetDataByIdCardResult xmlns:a=\"http://schemas.datacontract.org/2004/07/IPRSManager\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"), outputString2.indexOf("</GetDataByIdCardResult>"));
                                                // The +16 skips the 16 characters of
                                                // <a:ErrorOcurred>, the spelling the search uses.
                                                // For <a:ErrorOcurred>false</a:ErrorOcurred> the
                                                // slice is exactly false.
                                                String ErrorOccured2 = Envelope2.substring(Envelope2.indexOf("<a:ErrorOcurred>") + 16, Envelope2.indexOf("</a:ErrorOcurred>"));
                                                // The error text picks one of three outcomes. false
                                                // stores the identity, ISB-108 sets status 44, and
                                                // any other text sets 22.
                                                if (ErrorOccured2.equalsIgnoreCase("false")) {

                                                    //####################### GET IDENTITY DETAILS
                                                    try {
                                                        // The +17 skips <a:Date_of_Birth>. Each field has
                                                        // its own try, so a missing closing tag (indexOf -1,
                                                        // then a substring exception) empties only that
                                                        // field instead of abandoning the row.
                                                        DateofBirth = Envelope2.substring(Envelope2.indexOf("<a:Date_of_Birth>") + 17, Envelope2.indexOf("</a:Date_of_Birth>"));
                                                    } catch (Exception e) {
                                                        DateofBirth = "";
                                                    }

                                                    try {
                                                        // The +10 skips <a:Gender>, so
                                                        // <a:Gender>M</a:Gender> slices to M. Only the first
                                                        // occurrence inside the result element is read.
                                                        gender = Envelope2.substring(Envelope2.indexOf("<a:Gender>") + 10, Envelope2.indexOf("</a:Gender>"));
                                                    } catch (Exception e) {
                                                        gender = "";
                                                    }

                                                    try {
                                                        // The +14 is the length of <a:First_Name>.
                                                        firstname = Envelope2.substring(Envelope2.indexOf("<a:First_Name>") + 14, Envelope2.indexOf("</a:First_Name>"));
                                                    } catch (Exception e) {
                                                        firstname = "";
                                                    }

                                                    try {
                                                        // The +11 is the length of <a:Surname>.
                                                        surname = Envelope2.substring(Envelope2.indexOf("<a:Surname>") + 11, Envelope2.indexOf("</a:Surname>"));
                                                    } catch (Exception e) {
                                                        surname = "";
                                                    }

                                                    try {
                                                        // The +14 is the length of <a:Other_Name>, the same
                                                        // length as the first-name tag.
                                                        othernames = Envelope2.substring(Envelope2.indexOf("<a:Other_Name>") + 14, Envelope2.indexOf("</a:Other_Name>"));
                                                    } catch (Exception e) {
                                                        othernames = "";
                                                    }
                                                    try {
                                                        // The +13 skips <a:Signature>. The text is stored as
                                                        // received, without decoding.
                                                        signature = Envelope2.substring(Envelope2.indexOf("<a:Signature>") + 13, Envelope2.indexOf("</a:Signature>"));
                                                    } catch (Exception e) {
                                                        signature = "";
                                                    }
                                                    try {
                                                        // The +9 skips <a:Photo>. The raw base64 text is
                                                        // stored in the table and also decoded into the PNG
                                                        // below.
                                                        photo = Envelope2.substring(Envelope2.indexOf("<a:Photo>") + 9, Envelope2.indexOf("</a:Photo>"));
                                                    } catch (Exception e) {
                                                        photo = "";
                                                    }
                                                    try {
                                                        // The +15 skips <a:Fingerprint>. Like the signature,
                                                        // it is stored only as the raw text.
                                                        fingerprint = Envelope2.substring(Envelope2.indexOf("<a:Fingerprint>") + 15, Envelope2.indexOf("</a:Fingerprint>"));
                                                    } catch (Exception e) {
                                                        fingerprint = "";
                                                    }

                                                    // Joins the names surname first with single spaces,
                                                    // and empty parts still add their space. For
                                                    // example, surname DOE, first name JOHN and no other
                                                    // name give DOE JOHN followed by one trailing space.
                                                    String allnames = surname + " " + firstname + " " + othernames;
                                                    // Only the codes M and F are mapped, in either case.
                                                    // Any other code, or an empty one, leaves gender2
                                                    // empty, and that empty text is written to the
                                                    // gender column.
                                                    if (gender.equalsIgnoreCase("M")) {
                                                        gender2 = "MALE";
                                                    }

                                                    if (gender.equalsIgnoreCase("F")) {
                                                        gender2 = "FEMALE";
                                                    }

                                                    // One statement marks the row done and stores every
                                                    // parsed field. It matches on identity_number alone,
                                                    // so every row with that number, of any type, is
                                                    // updated.
                                                    String query = "update pel_individual_id set status = '11', identity_name= ?,date_of_birth= ?,gender= ?,iprs_photo=?,iprs_signature=?,iprs_fingerprint=? where identity_number = ?";
                                                    // Binding values as parameters means that quotes or
                                                    // other SQL text in the reply are stored as data and
                                                    // cannot change the statement.
                                                    preparedStmt = conn.prepareStatement(query);
                                                    preparedStmt.setString(1, allnames);
                                                    preparedStmt.setString(2, DateofBirth);
                                                    preparedStmt.setString(3, gender2);
                                                    preparedStmt.setString(4, photo);
                                                    preparedStmt.setString(5, signature);
                                                    preparedStmt.setString(6, fingerprint);
                                                    preparedStmt.setString(7, identity_number);
                                                    // Runs before the photo is decoded, so a failure in
                                                    // decoding or saving leaves status 11 set and only
                                                    // the photo status missing. Such a row is not
                                                    // selected again.
                                                    preparedStmt.executeUpdate();
                                                    preparedStmt.close();

                                                    String base64String = photo;
                                                    // The MIME decoder skips characters outside the
                                                    // base64 alphabet, such as line breaks inside a long
                                                    // photo value, where the basic decoder would throw.
                                                    Base64.Decoder decoder = Base64.getMimeDecoder();
                                                    // Bad padding still throws IllegalArgumentException,
                                                    // which the per-row catch handles. An empty photo
                                                    // decodes to zero bytes.
                                                    byte[] decodedBytes = decoder.decode(base64String);
                                                    // Logs the decoded size, so a zero here points to an
                                                    // empty photo element.
                                                    System.out.println("Decoded upload data : " + decodedBytes.length);

                                                    // The name is checked before the image is read. A
                                                    // rejected name throws here, so neither photo status
                                                    // branch runs.
                                                    String uploadFile = photoPath(identity_number);
                                                    System.out.println("File save path : " + uploadFile);
                                                    // ImageIO.read returns null when no installed reader
                                                    // recognises the bytes, which includes the zero-byte
                                                    // result of an empty photo.
                                                    BufferedImage image = ImageIO.read(new ByteArrayInputStream(decodedBytes));
                                                    if (image == null) {
                                                        System.out.println("Buffered Image is null");
                                                        // Status 22 in photo_generated_status records that
                                                        // the photo could not be read. No file is written.
                                                        String queryphoto = "update pel_individual_id set photo_generated_status = '22' where identity_number = ?";
                                                        preparedStmt = conn.prepareStatement(queryphoto);
                                                        preparedStmt.setString(1, identity_number);
                                                        preparedStmt.executeUpdate();
                                                        preparedStmt.close();
                                                    } else {
                                                        File f = new File(uploadFile);
                                                        // Re-encodes whatever format was received as PNG and
                                                        // replaces any file already saved for this number.
                                                        ImageIO.write(image, "png", f);
                                                        // Set only after the write has returned. A failed
                                                        // write throws first, so 11 is never recorded
                                                        // without a file having been written.
                                                        String queryphoto = "update pel_individual_id set photo_generated_status = '11' where identity_number = ?";
                                                        preparedStmt = conn.prepareStatement(queryphoto);
                                                        preparedStmt.setString(1, identity_number);
                                                        preparedStmt.executeUpdate();
                                                        preparedStmt.close();
                                                    }

                                                } else if (ErrorOccured2.equalsIgnoreCase("ISB-108")) {
                                                    // ISB-108 is the one error code treated on its own.
                                                    // Status 44 keeps the row in the select, so it is
                                                    // looked up again on the next run.
                                                    String query = "update pel_individual_id set status = '44' where identity_number = ?";
                                                    preparedStmt = conn.prepareStatement(query);
                                                    preparedStmt.setString(1, identity_number);
                                                    preparedStmt.executeUpdate();
                                                    preparedStmt.close();

                                                } else {
                                                    // Any other error text sets 22, which removes the
                                                    // row from every later run.
                                                    String query = "update pel_individual_id set status = '22' where identity_number = ?";
                                                    preparedStmt = conn.prepareStatement(query);
                                                    preparedStmt.setString(1, identity_number);
                                                    preparedStmt.executeUpdate();
                                                    preparedStmt.close();
                                                }

                                            }

                                            // Same parsing and updates as the national identity
                                            // block, but the reply is cut at
                                            // GetDataByAlienCardResult.
                                            if (identity_type.equalsIgnoreCase("ALIEN ID")) {

                                                String gender2 = "";
                                                String DateofBirth = "";
                                                String firstname = "";
                                                String surname = "";
                                                String othernames = "";
                                                String gender = "";
                                                String signature = "";
                                                String photo = "";
                                                String fingerprint = "";

                                                // The tag must carry both namespace declarations,
                                                // character for character, as written here. Any
                                                // difference in the reply makes indexOf fail, which
                                                // is caught per row.
                                                String Envelope2 = outputString2.substring(outputString2.indexOf("<GetDataByAlienCardResult xmlns:a=\"http://schemas.datacontract.org/2004/07/IPRSManager\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"), outputString2.indexOf("</GetDataByAlienCardResult>"));
                                                String ErrorOccured2 = Envelope2.substring(Envelope2.indexOf("<a:ErrorOcurred>") + 16, Envelope2.indexOf("</a:ErrorOcurred>"));
                                                // The same three outcomes as for ID cards: full
                                                // update, status 44 for ISB-108, status 22
                                                // otherwise.
                                                if (ErrorOccured2.equalsIgnoreCase("false")) {

                                                    //####################### GET IDENTITY DETAILS
                                                    try {
                                                        // The tag offsets in this block are the same as in
                                                        // the national identity block, since the field
                                                        // elements have the same names.
                                                        DateofBirth = Envelope2.substring(Envelope2.indexOf("<a:Date_of_Birth>") + 17, Envelope2.indexOf("</a:Date_of_Birth>"));
                                                    } catch (Exception e) {
                                                        DateofBirth = "";
                                                    }

                                                    try {
                                                        gender = Envelope2.substring(Envelope2.indexOf("<a:Gender>") + 10, Envelope2.indexOf("</a:Gender>"));
                                                    } catch (Exception e) {
                                                        gender = "";
                                                    }

                                                    try {
                                                        firstname = Envelope2.substring(Envelope2.indexOf("<a:First_Name>") + 14, Envelope2.indexOf("</a:First_Name>"));
                                                    } catch (Exception e) {
                                                        firstname = "";
                                                    }

                                                    try {
                                                        surname = Envelope2.substring(Envelope2.indexOf("<a:Surname>") + 11, Envelope2.indexOf("</a:Surname>"));
                                                    } catch (Exception e) {
                                                        surname = "";
                                                    }

                                                    try {
                                                        othernames = Envelope2.substring(Envelope2.indexOf("<a:Other_Name>") + 14, Envelope2.indexOf("</a:Other_Name>"));
                                                    } catch (Exception e) {
                                                        othernames = "";
                                                    }
                                                    try {
                                                        signature = Envelope2.substring(Envelope2.indexOf("<a:Signature>") + 13, Envelope2.indexOf("</a:Signature>"));
                                                    } catch (Exception e) {
                                                        signature = "";
                                                    }
                                                    try {
                                                        photo = Envelope2.substring(Envelope2.indexOf("<a:Photo>") + 9, Envelope2.indexOf("</a:Photo>"));
                                                    } catch (Exception e) {
                                                        photo = "";
                                                    }
                                                    try {
                                                        fingerprint = Envelope2.substring(Envelope2.indexOf("<a:Fingerprint>") + 15, Envelope2.indexOf("</a:Fingerprint>"));
                                                    } catch (Exception e) {
                                                        fingerprint = "";
                                                    }

                                                    // Builds the stored name the same way as the other
                                                    // card types, surname first.
                                                    String allnames = surname + " " + firstname + " " + othernames;
                                                    if (gender.equalsIgnoreCase("M")) {
                                                        gender2 = "MALE";
                                                    }

                                                    if (gender.equalsIgnoreCase("F")) {
                                                        gender2 = "FEMALE";
                                                    }

                                                    // The same update as for national identity cards.
                                                    // individual_id is left unchanged, unlike in the two
                                                    // serial-number blocks.
                                                    String query = "update pel_individual_id set status = '11', identity_name= ?,date_of_birth= ?,gender= ?,iprs_photo=?,iprs_signature=?,iprs_fingerprint=? where identity_number = ?";
                                                    preparedStmt = conn.prepareStatement(query);
                                                    preparedStmt.setString(1, allnames);
                                                    preparedStmt.setString(2, DateofBirth);
                                                    preparedStmt.setString(3, gender2);
                                                    preparedStmt.setString(4, photo);
                                                    preparedStmt.setString(5, signature);
                                                    preparedStmt.setString(6, fingerprint);
                                                    preparedStmt.setString(7, identity_number);
                                                    preparedStmt.executeUpdate();
                                                    preparedStmt.close();

                                                    String base64String = photo;
                                                    Base64.Decoder decoder = Base64.getMimeDecoder();
                                                    byte[] decodedBytes = decoder.decode(base64String);
                                                    System.out.println("Decoded upload data : " + decodedBytes.length);
                                                    String uploadFile = photoPath(identity_number);
                                                    System.out.println("File save path : " + uploadFile);
                                                    // A null image leads to photo status 22, and a
                                                    // readable one is written out and gets 11, as for
                                                    // the other card types.
                                                    BufferedImage image = ImageIO.read(new ByteArrayInputStream(decodedBytes));
                                                    if (image == null) {
                                                        System.out.println("Buffered Image is null");
                                                        String queryphoto = "update pel_individual_id set photo_generated_status = '22' where identity_number = ?";
                                                        preparedStmt = conn.prepareStatement(queryphoto);
                                                        preparedStmt.setString(1, identity_number);
                                                        preparedStmt.executeUpdate();
                                                        preparedStmt.close();
                                                    } else {
                                                        File f = new File(uploadFile);
                                                        ImageIO.write(image, "png", f);
                                                        String queryphoto = "update pel_individual_id set photo_generated_status = '11' where identity_number = ?";
                                                        preparedStmt = conn.prepareStatement(queryphoto);
                                                        preparedStmt.setString(1, identity_number);
                                                        preparedStmt.executeUpdate();
                                                        preparedStmt.close();
                                                    }

                                                } else if (ErrorOccured2.equalsIgnoreCase("ISB-108")) {
                                                    String query = "update pel_individual_id set status = '44' where identity_number = ?";
                                                    preparedStmt = conn.prepareStatement(query);
                                                    preparedStmt.setString(1, identity_number);
                                                    preparedStmt.executeUpdate();
                                                    preparedStmt.close();

                                                } else {
                                                    // An unrecognised error text sets 22, so this alien
                                                    // card is never requested again.
                                                    String query = "update pel_individual_id set status = '22' where identity_number = ?";
                                                    preparedStmt = conn.prepareStatement(query);
                                                    preparedStmt.setString(1, identity_number);
                                                    preparedStmt.executeUpdate();
                                                    preparedStmt.close();
                                                }
                                            }

                                            // Serial-number alien cards share the alien-card
                                            // result element. They differ from ALIEN ID only in
                                            // the update statement.
                                            if (identity_type.equalsIgnoreCase("SERIAL NUMBER ALIEN")) {

                                                String gender2 = "";
                                                String DateofBirth = "";
                                                String firstname = "";
                                                String surname = "";
                                                String othernames = "";
                                                String gender = "";
                                                String signature = "";
                                                String photo = "";
                                                String fingerprint = "";

                                                // The same result element as ALIEN ID, since both
                                                // requests use the same operation.
                                                String Envelope2 = outputString2.substring(outputString2.indexOf("<GetDataByAlienCardResult xmlns:a=\"http://schemas.datacontract.org/2004/07/IPRSManager\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"), outputString2.indexOf("</GetDataByAlienCardResult>"));
                                                String ErrorOccured2 = Envelope2.substring(Envelope2.indexOf("<a:ErrorOcurred>") + 16, Envelope2.indexOf("</a:ErrorOcurred>"));
                                                // An error text of false is the only case that
                                                // stores data and marks the row 11.
                                                if (ErrorOccured2.equalsIgnoreCase("false")) {

                                                    //####################### GET IDENTITY DETAILS
                                                    try {
                                                        DateofBirth = Envelope2.substring(Envelope2.indexOf("<a:Date_of_Birth>") + 17, Envelope2.indexOf("</a:Date_of_Birth>"));
                                                    } catch (Exception e) {
                                                        DateofBirth = "";
                                                    }

                                                    try {
                                                        gender = Envelope2.substring(Envelope2.indexOf("<a:Gender>") + 10, Envelope2.indexOf("</a:Gender>"));
                                                    } catch (Exception e) {
                                                        gender = "";
                                                    }

                                                    try {
                                                        firstname = Envelope2.substring(Envelope2.indexOf("<a:First_Name>") + 14, Envelope2.indexOf("</a:First_Name>"));
                                                    } catch (Exception e) {
                                                        firstname = "";
                                                    }

                                                    try {
                                                        surname = Envelope2.substring(Envelope2.indexOf("<a:Surname>") + 11, Envelope2.indexOf("</a:Surname>"));
                                                    } catch (Exception e) {
                                                        surname = "";
                                                    }

                                                    try {
                                                        othernames = Envelope2.substring(Envelope2.indexOf("<a:Other_Name>") + 14, Envelope2.indexOf("</a:Other_Name>"));
                                                    } catch (Exception e) {
                                                        othernames = "";
                                                    }
                                                    try {
                                                        signature = Envelope2.substring(Envelope2.indexOf("<a:Signature>") + 13, Envelope2.indexOf("</a:Signature>"));
                                                    } catch (Exception e) {
                                                        signature = "";
                                                    }
                                                    try {
                                                        photo = Envelope2.substring(Envelope2.indexOf("<a:Photo>") + 9, Envelope2.indexOf("</a:Photo>"));
                                                    } catch (Exception e) {
                                                        photo = "";
                                                    }
                                                    try {
                                                        fingerprint = Envelope2.substring(Envelope2.indexOf("<a:Fingerprint>") + 15, Envelope2.indexOf("</a:Fingerprint>"));
                                                    } catch (Exception e) {
                                                        fingerprint = "";
                                                    }

                                                    // The name order and the trailing-space behaviour
                                                    // are the same as in the other blocks.
                                                    String allnames = surname + " " + firstname + " " + othernames;
                                                    if (gender.equalsIgnoreCase("M")) {
                                                        gender2 = "MALE";
                                                    }

                                                    if (gender.equalsIgnoreCase("F")) {
                                                        gender2 = "FEMALE";
                                                    }

                                                    // This update also copies identity_number into
                                                    // individual_id, so the statement has eight
                                                    // parameters, and parameters 7 and 8 both receive
                                                    // the number.
                                                    String query = "update pel_individual_id set status = '11', identity_name= ?,date_of_birth= ?,gender= ?,iprs_photo=?,iprs_signature=?,iprs_fingerprint=?, individual_id=? where identity_number = ?";
                                                    preparedStmt = conn.prepareStatement(query);
                                                    preparedStmt.setString(1, allnames);
                                                    preparedStmt.setString(2, DateofBirth);
                                                    preparedStmt.setString(3, gender2);
                                                    preparedStmt.setString(4, photo);
                                                    preparedStmt.setString(5, signature);
                                                    preparedStmt.setString(6, fingerprint);
                                                    // Parameter 7 fills individual_id with the serial
                                                    // value that was queried.
                                                    preparedStmt.setString(7, identity_number);
                                                    // Parameter 8 is the WHERE value. It matches every
                                                    // row carrying this number.
                                                    preparedStmt.setString(8, identity_number);
                                                    preparedStmt.executeUpdate();
                                                    preparedStmt.close();

                                                    String base64String = photo;
                                                    Base64.Decoder decoder = Base64.getMimeDecoder();
                                                    byte[] decodedBytes = decoder.decode(base64String);
                                                    System.out.println("Decoded upload data : " + decodedBytes.length);
                                                    // The photo file is named after the serial value,
                                                    // the same value used in the WHERE clause.
                                                    String uploadFile = photoPath(identity_number);
                                                    System.out.println("File save path : " + uploadFile);
                                                    BufferedImage image = ImageIO.read(new ByteArrayInputStream(decodedBytes));
                                                    if (image == null) {
                                                        System.out.println("Buffered Image is null");
                                                        String queryphoto = "update pel_individual_id set photo_generated_status = '22' where identity_number = ?";
                                                        preparedStmt = conn.prepareStatement(queryphoto);
                                                        preparedStmt.setString(1, identity_number);
                                                        preparedStmt.executeUpdate();
                                                        preparedStmt.close();
                                                    } else {
                                                        File f = new File(uploadFile);
                                                        ImageIO.write(image, "png", f);
                                                        String queryphoto = "update pel_individual_id set photo_generated_status = '11' where identity_number = ?";
                                                        preparedStmt = conn.prepareStatement(queryphoto);
                                                        preparedStmt.setString(1, identity_number);
                                                        preparedStmt.executeUpdate();
                                                        preparedStmt.close();
                                                    }

                                                } else if (ErrorOccured2.equalsIgnoreCase("ISB-108")) {
                                                    String query = "update pel_individual_id set status = '44' where identity_number = ?";
                                                    preparedStmt = conn.prepareStatement(query);
                                                    preparedStmt.setString(1, identity_number);
                                                    preparedStmt.executeUpdate();
                                                    preparedStmt.close();

                                                } else {
                                                    // An error text other than false or ISB-108 ends
                                                    // lookups for this serial number.
                                                    String query = "update pel_individual_id set status = '22' where identity_number = ?";
                                                    preparedStmt = conn.prepareStatement(query);
                                                    preparedStmt.setString(1, identity_number);
                                                    preparedStmt.executeUpdate();
                                                    preparedStmt.close();
                                                }
                                            }

                                            // Serial-number ID cards parse GetDataByIdCardResult
                                            // like national identity cards, but update
                                            // individual_id as well.
                                            if (identity_type.equalsIgnoreCase("SERIAL NUMBER")) {

                                                String gender2 = "";
                                                String DateofBirth = "";
                                                String firstname = "";
                                                String surname = "";
                                                String othernames = "";
                                                String gender = "";
                                                String signature = "";
                                                String photo = "";
                                                String fingerprint = "";

                                                // The same result element as the national identity
                                                // case, since both requests use the ID-card
                                                // operation.
                                                String Envelope2 = outputString2.substring(outputString2.indexOf("<GetDataByIdCardResult xmlns:a=\"http://schemas.datacontract.org/2004/07/IPRSManager\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"), outputString2.indexOf("</GetDataByIdCardResult>"));
                                                String ErrorOccured2 = Envelope2.substring(Envelope2.indexOf("<a:ErrorOcurred>") + 16, Envelope2.indexOf("</a:ErrorOcurred>"));
                                                if (ErrorOccured2.equalsIgnoreCase("false")) {

                                                    //####################### GET IDENTITY DETAILS
                                                    try {
                                                        DateofBirth = Envelope2.substring(Envelope2.indexOf("<a:Date_of_Birth>") + 17, Envelope2.indexOf("</a:Date_of_Birth>"));
                                                    } catch (Exception e) {
                                                        DateofBirth = "";
                                                    }

                                                    try {
                                                        gender = Envelope2.substring(Envelope2.indexOf("<a:Gender>") + 10, Envelope2.indexOf("</a:Gender>"));
                                                    } catch (Exception e) {
                                                        gender = "";
                                                    }

                                                    try {
                                                        firstname = Envelope2.substring(Envelope2.indexOf("<a:First_Name>") + 14, Envelope2.indexOf("</a:First_Name>"));
                                                    } catch (Exception e) {
                                                        firstname = "";
                                                    }

                                                    try {
                                                        surname = Envelope2.substring(Envelope2.indexOf("<a:Surname>") + 11, Envelope2.indexOf("</a:Surname>"));
                                                    } catch (Exception e) {
                                                        surname = "";
                                                    }

                                                    try {
                                                        othernames = Envelope2.substring(Envelope2.indexOf("<a:Other_Name>") + 14, Envelope2.indexOf("</a:Other_Name>"));
                                                    } catch (Exception e) {
                                                        othernames = "";
                                                    }
                                                    try {
                                                        signature = Envelope2.substring(Envelope2.indexOf("<a:Signature>") + 13, Envelope2.indexOf("</a:Signature>"));
                                                    } catch (Exception e) {
                                                        signature = "";
                                                    }
                                                    try {
                                                        photo = Envelope2.substring(Envelope2.indexOf("<a:Photo>") + 9, Envelope2.indexOf("</a:Photo>"));
                                                    } catch (Exception e) {
                                                        photo = "";
                                                    }
                                                    try {
                                                        fingerprint = Envelope2.substring(Envelope2.indexOf("<a:Fingerprint>") + 15, Envelope2.indexOf("</a:Fingerprint>"));
                                                    } catch (Exception e) {
                                                        fingerprint = "";
                                                    }

                                                    String allnames = surname + " " + firstname + " " + othernames;
                                                    if (gender.equalsIgnoreCase("M")) {
                                                        gender2 = "MALE";
                                                    }

                                                    if (gender.equalsIgnoreCase("F")) {
                                                        gender2 = "FEMALE";
                                                    }

                                                    // The eight-parameter form, matching the
                                                    // serial-number alien block, with individual_id set
                                                    // to the queried value.
                                                    String query = "update pel_individual_id set status = '11', identity_name= ?,date_of_birth= ?,gender= ?,iprs_photo=?,iprs_signature=?,iprs_fingerprint=?, individual_id=? where identity_number = ?";
                                                    preparedStmt = conn.prepareStatement(query);
                                                    preparedStmt.setString(1, allnames);
                                                    preparedStmt.setString(2, DateofBirth);
                                                    preparedStmt.setString(3, gender2);
                                                    preparedStmt.setString(4, photo);
                                                    preparedStmt.setString(5, signature);
                                                    preparedStmt.setString(6, fingerprint);
                                                    // Parameters 7 and 8 both receive identity_number:
                                                    // one is stored in individual_id, and the other
                                                    // selects the rows.
                                                    preparedStmt.setString(7, identity_number);
                                                    preparedStmt.setString(8, identity_number);
                                                    preparedStmt.executeUpdate();
                                                    preparedStmt.close();

                                                    String base64String = photo;
                                                    Base64.Decoder decoder = Base64.getMimeDecoder();
                                                    byte[] decodedBytes = decoder.decode(base64String);
                                                    System.out.println("Decoded upload data : " + decodedBytes.length);
                                                    // A name rejected here throws after status 11 was
                                                    // written, so the row keeps 11 with no photo status.
                                                    String uploadFile = photoPath(identity_number);
                                                    System.out.println("File save path : " + uploadFile);
                                                    BufferedImage image = ImageIO.read(new ByteArrayInputStream(decodedBytes));
                                                    if (image == null) {
                                                        System.out.println("Buffered Image is null");
                                                        String queryphoto = "update pel_individual_id set photo_generated_status = '22' where identity_number = ?";
                                                        preparedStmt = conn.prepareStatement(queryphoto);
                                                        preparedStmt.setString(1, identity_number);
                                                        preparedStmt.executeUpdate();
                                                        preparedStmt.close();
                                                    } else {
                                                        File f = new File(uploadFile);
                                                        ImageIO.write(image, "png", f);
                                                        String queryphoto = "update pel_individual_id set photo_generated_status = '11' where identity_number = ?";
                                                        preparedStmt = conn.prepareStatement(queryphoto);
                                                        preparedStmt.setString(1, identity_number);
                                                        preparedStmt.executeUpdate();
                                                        preparedStmt.close();
                                                    }

                                                } else if (ErrorOccured2.equalsIgnoreCase("ISB-108")) {
                                                    String query = "update pel_individual_id set status = '44' where identity_number = ?";
                                                    preparedStmt = conn.prepareStatement(query);
                                                    preparedStmt.setString(1, identity_number);
                                                    preparedStmt.executeUpdate();
                                                    preparedStmt.close();

                                                } else {
                                                    // Status 22 drops this serial number from future
                                                    // selects.
                                                    String query = "update pel_individual_id set status = '22' where identity_number = ?";
                                                    preparedStmt = conn.prepareStatement(query);
                                                    preparedStmt.setString(1, identity_number);
                                                    preparedStmt.executeUpdate();
                                                    preparedStmt.close();
                                                }
                                            }
                                            // Passport replies are parsed for names and gender
                                            // only. The date of birth, signature, photo and
                                            // fingerprint defaults stay unused.
                                            if (identity_type.equalsIgnoreCase("PASSPORT")) {

                                                String gender2 = "";
                                                String DateofBirth = "";
                                                String firstname = "";
                                                String surname = "";
                                                String othernames = "";
                                                String gender = "";
                                                String signature = "";
                                                String photo = "";
                                                String fingerprint = "";

                                                // Cut at GetDataByPassportResult, the element named
                                                // after the passport operation.
                                                String Envelope2 = outputString2.substring(outputString2.indexOf("<GetDataByPassportResult xmlns:a=\"http://schemas.datacontract.org/2004/07/IPRSManager\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"), outputString2.indexOf("</GetDataByPassportResult>"));
                                                String ErrorOccured2 = Envelope2.substring(Envelope2.indexOf("<a:ErrorOcurred>") + 16, Envelope2.indexOf("</a:ErrorOcurred>"));
                                                // Same three-way outcome on the error text as the
                                                // card blocks.
                                                if (ErrorOccured2.equalsIgnoreCase("false")) {
                                                    //####################### GET IDENTITY DETAILS
                                                    try {
                                                        // The +10 skips <a:Gender>, and the name offsets
                                                        // below match those in the card blocks.
                                                        gender = Envelope2.substring(Envelope2.indexOf("<a:Gender>") + 10, Envelope2.indexOf("</a:Gender>"));
                                                    } catch (Exception e) {
                                                        gender = "";
                                                    }

                                                    try {
                                                        firstname = Envelope2.substring(Envelope2.indexOf("<a:First_Name>") + 14, Envelope2.indexOf("</a:First_Name>"));
                                                    } catch (Exception e) {
                                                        firstname = "";
                                                    }

                                                    try {
                                                        surname = Envelope2.substring(Envelope2.indexOf("<a:Surname>") + 11, Envelope2.indexOf("</a:Surname>"));
                                                    } catch (Exception e) {
                                                        surname = "";
                                                    }

                                                    try {
                                                        othernames = Envelope2.substring(Envelope2.indexOf("<a:Other_Name>") + 14, Envelope2.indexOf("</a:Other_Name>"));
                                                    } catch (Exception e) {
                                                        othernames = "";
                                                    }

                                                    // Same surname-first join. The stored name may end
                                                    // in a space when other names are empty.
                                                    String allnames = surname + " " + firstname + " " + othernames;
                                                    if (gender.equalsIgnoreCase("M")) {
                                                        gender2 = "MALE";
                                                    }

                                                    if (gender.equalsIgnoreCase("F")) {
                                                        gender2 = "FEMALE";
                                                    }

                                                    // Writes only the name and gender with status 11.
                                                    // The birth date, biometric columns and photo status
                                                    // keep their previous values, and no file is saved.
                                                    String query = "update pel_individual_id set status = '11', identity_name= ?,gender= ? where identity_number = ?";
                                                    preparedStmt = conn.prepareStatement(query);
                                                    preparedStmt.setString(1, allnames);
                                                    preparedStmt.setString(2, gender2);
                                                    preparedStmt.setString(3, identity_number);
                                                    preparedStmt.executeUpdate();
                                                    preparedStmt.close();

                                                } else if (ErrorOccured2.equalsIgnoreCase("ISB-108")) {
                                                    // Status 44 keeps the passport in the select for the
                                                    // next run.
                                                    String query = "update pel_individual_id set status = '44' where identity_number = ?";
                                                    preparedStmt = conn.prepareStatement(query);
                                                    preparedStmt.setString(1, identity_number);
                                                    preparedStmt.executeUpdate();
                                                    preparedStmt.close();

                                                } else {
                                                    // Status 22 removes the passport from future runs.
                                                    String query = "update pel_individual_id set status = '22' where identity_number = ?";
                                                    preparedStmt = conn.prepareStatement(query);
                                                    preparedStmt.setString(1, identity_number);
                                                    preparedStmt.executeUpdate();
                                                    preparedStmt.close();
                                                }

                                            }

                                        } catch (Exception e) {
                                            // Catches anything thrown while parsing or updating
                                            // this row, so the loop moves on to the next row. The
                                            // row keeps whatever status it had reached when the
                                            // failure happened.
                                            System.out.println("\n");
                                            System.out.println("----------------------ERROR READING REQUEST XML-------------------------------------");
                                            System.out.println("----------------------" + e + "-------------------------------------");
                                            System.out.println("\n");
                                        }
                                        //################ PROCESSING IDENTITY GETTING STATUS ENDS ##############################################################################################################################################

                                        httpConn2.disconnect();
                                    }
                                    //####################### GET IDENTITIES STATUSES
                                    stmt.close();
                                    // An exception inside the loop outside the per-row try skips
                                    // these closes; the try then closes the connection, which
                                    // closes its statement and result set.
                                    rs.close();
                                    // The try-with-resources also closes the connection on exit. A
                                    // second close on a closed JDBC connection has no effect, so
                                    // the double close is harmless.
                                    conn.close();

                                } catch (Exception e) {
                                    // Reached through a database failure, a NULL identity type, or
                                    // a network error during any row. The remaining rows wait for
                                    // the next run.
                                    System.out.println("\n");
                                    System.out.println("----------ERROR ON ID GET CONNECTION -------------------------------------");
                                    System.out.println("----------------------" + e + "-------------------------------------");
                                    System.out.println("\n");
                                }

                            } else {
                                // Reached when LoginResult holds anything other than true. No rows
                                // are read, and the next run tries the login again.
                                System.out.println("\n");
                                System.out.println("----------LOGIN BROUGHT FALSE-------------------------------------");
                                System.out.println("----------------------------------------------------------");
                                System.out.println("\n");
                            }
                        } catch (IOException ex) {
                            // Only I/O failures of the login exchange reach this catch: sending
                            // the body, reading the status, or reading the reply.
                            System.out.println("\n");
                            System.out.println("--------GETTING RESPONSE LOGIN ERROR-------------------------------------");
                            System.out.println("----------------------" + ex + "-------------------------------------");
                            System.out.println("\n");

                            try {
                                // Stops and then starts the system service named in the command,
                                // as two separate steps, so a failed stop still lets the start
                                // run.
                                String cmd = "service ipsec stop";
                                Runtime run = Runtime.getRuntime();
                                // exec splits the command on spaces and runs it without a shell.
                                // waitFor blocks the Timer thread until the process exits, which
                                // delays the next run.
                                Process pr = run.exec(cmd);
                                pr.waitFor();
                                // Standard output is read only after the process has finished, and
                                // standard error is never read.
                                BufferedReader buf = new BufferedReader(new InputStreamReader(pr.getInputStream()));
                                String line = "";
                                while ((line = buf.readLine()) != null) {
                                    System.out.println(line);
                                }
                            } catch (IOException | InterruptedException ex3) {
                                // A failed stop is only logged. The start command below runs
                                // regardless.
                                System.out.println("\n");
                                System.out.println("--------STOPPING VPN ERROR-------------------------------------");
                                System.out.println("----------------------" + ex3 + "-------------------------------------");
                                System.out.println("\n");
                            }

                            try {
                                // Runs after the stop attempt whatever its result, so the service
                                // is asked to start even if stopping failed.
                                String cmd = "service ipsec start";
                                Runtime run = Runtime.getRuntime();
                                Process pr = run.exec(cmd);
                                pr.waitFor();
                                BufferedReader buf = new BufferedReader(new InputStreamReader(pr.getInputStream()));
                                String line = "";
                                while ((line = buf.readLine()) != null) {
                                    System.out.println(line);
                                }
                            } catch (IOException | InterruptedException ex4) {
                                // A failed start is logged, and the next Timer run tries the login
                                // again.
                                System.out.println("\n");
                                System.out.println("--------SSTARTING VPN ERROR-------------------------------------");
                                System.out.println("----------------------" + ex4 + "-------------------------------------");
                                System.out.println("\n");
                            }
                        }
                    } catch (ProtocolException ex) {

                        // Thrown by setRequestMethod, so nothing has been sent when this catch
                        // runs.
                        System.out.println("\n");
                        System.out.println("-----------ERROR LOGIN POST XML-------------------------------------");
                        System.out.println("----------------------" + ex + "-------------------------------------");
                        System.out.println("\n");

                    }
                } catch (IOException ex) {
                    // Catches an IOException from the in-memory write of the login body, the only
                    // call in this try that no inner catch covers.
                    System.out.println("\n");
                    System.out.println("------------ERROR WRITING LOGIN XML-------------------------------------");
                    System.out.println("----------------------" + ex + "-------------------------------------");
                    System.out.println("\n");
                }

            } catch (IOException ex) {
                // Catches an I/O failure from openConnection and any IOException that no deeper
                // catch handles.
                System.out.println("\n");
                System.out.println("----------------------KUNA ERROR YA CONNECTION TO WSDL URL-------------------------------------");
                System.out.println("----------------------" + ex + "-------------------------------------");
                System.out.println("\n");
            }
        } catch (MalformedURLException | RuntimeException ex) {
            // The last catch. A bad address and any RuntimeException not caught deeper, such as a
            // failed slice of the login reply, end here, so run() returns normally and the Timer
            // keeps going.
            System.out.println("\n");
            System.out.println("----------------------KUNA ERROR YA LOGIN REQUEST-------------------------------------");
            System.out.println("----------------------" + ex + "-------------------------------------");
            System.out.println("\n");
        }
    }

    /**
     * Starts a Timer whose thread is not a daemon, so the program keeps running after main
     * returns.
     */
    public static void main(String[] args) {
        // schedule with a period is fixed-delay: each run is timed from when the previous one
        // actually started. Runs never overlap because they share one thread, and a run longer
        // than a second is followed at once by the next.
        Timer timer = new Timer();
        // delay of 0 seconds
        // period of 1 seconds
        timer.schedule(new TestIprsURL(), 0, 1000);
    }

}
