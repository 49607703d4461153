package telriria;

import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;

import java.sql.Connection;
import java.sql.SQLException;

public class DbConnection {

    /**
     * Opens a new connection on each call, and the caller must close it. A failure is printed and
     * thrown on to the caller.
     */
    public static Connection getConnection() throws SQLException {
        Connection conn = null;
        try {
            MysqlDataSource datasource = new MysqlDataSource();
            datasource.setServerName(System.getProperty("db.host", "203.0.113.10"));
            datasource.setDatabaseName("demo_db_local");
            datasource.setPort(3306);
            conn = datasource.getConnection("root", System.getProperty("db.password", "YOUR_DB_PASSWORD"));
        } catch (SQLException ex) {
            System.out.println("Connection error :: "+ex.toString());
            throw ex;
        }
        return conn;
    }
}
