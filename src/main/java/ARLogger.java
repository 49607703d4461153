/*
 * Reports errors: every exception overload prints its stack trace to standard error, and plain
 * messages print to standard output.
 */
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXParseException;

class ARLogger{

    static void log(ParserConfigurationException e){
        e.printStackTrace();
    }

    static void log(SAXParseException e){
        e.printStackTrace();
    }

    static void log(Exception e){
        e.printStackTrace();
    }

    static void log(String message){
         System.out.println(message);
    }
}
