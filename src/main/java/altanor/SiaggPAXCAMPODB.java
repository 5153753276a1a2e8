/*
 * Opens a JDBC connection when constructed, reading the driver class and connection settings from
 * a properties file looked up first at a fixed system path, then under the user's home directory.
 * The constructor argument is used according to the configured server type: as the library list
 * for as400, as a database name appended to the connection string for sqllite, and not at all
 * otherwise. Failures are printed or logged, and the connection is left null.
 */
package altanor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SiaggPAXCAMPODB {

    Connection conn;
    String _Lib = "";

    public SiaggPAXCAMPODB(String _Lib) {
        this._Lib = _Lib;
        // The connection is opened once, here; conn stays null if opening failed.
        conn = getConnection();
    }

    public Connection getConnection() {

        Connection connection = null;

// cerca config.properties prima nel percorso di sistema, poi nella home dell'utente
        FileInputStream in = null;
        try {

            Properties connectionProps = new Properties();

            // Only a missing file at the system path triggers the home-directory fallback; if that
            // file is missing too, the exception reaches the outer handler.
            try {
               in = new FileInputStream("/softwaresirio/siaggpa/config.properties");
            } catch (FileNotFoundException ex) {
				in = new FileInputStream(System.getProperty("user.home")+ File.separator +"SoftwareSirio"+ File.separator +"SiaggPA"+ File.separator +"config.properties");
			}
            connectionProps.load(in);
            in.close();
            Class.forName(connectionProps.getProperty("classForName"));
            if (connectionProps.getProperty("dbserver").trim().equalsIgnoreCase("as400")) {
                connectionProps.put("libraries", _Lib);
                // Every key from the file, plus libraries, is handed to the driver.
                connection = DriverManager.getConnection(connectionProps.getProperty("connectionString"), connectionProps);
                System.out.println("Connessione Avvenuta !!!  lib=" + connectionProps.getProperty("libraries"));
            } else if (connectionProps.getProperty("dbserver").trim().equalsIgnoreCase("sqllite")) {
                // For example, "jdbc:sqlite" with _Lib " data.db " gives "jdbc:sqlite:data.db".
                connection = DriverManager.getConnection(connectionProps.getProperty("connectionString")
                        + ":" + _Lib.trim());
                System.out.println("Connessione Avvenuta !!!  dataBase=" + _Lib);
            } else {
                connection = DriverManager.getConnection(connectionProps.getProperty("connectionString"),
                        connectionProps.getProperty("user"),
                        connectionProps.getProperty("password"));
            }
        } catch (ClassNotFoundException e) {
            System.err.println("Error loading driver: " + e);
        } catch (SQLException sqe) {
            sqe.printStackTrace();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(SiaggPAXCAMPODB.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SiaggPAXCAMPODB.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Null after any caught exception.
        return connection;


    }
}
