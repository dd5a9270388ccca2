/*
 * Stand-in for the host platform's DB: runs SQL through JDBC on the route's database, at the URL of the
 * setting kd.db.<route>.url, by default an in-memory H2 database set up by db/<route>.sql.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class DB {
	public static void execute(DBRoute route, String sql) {
		String name = route.getName();
		String url = System.getProperty("kd.db." + name + ".url", "jdbc:h2:mem:" + name
				+ ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:db/" + name + ".sql'");
		try (Connection connection = DriverManager.getConnection(url);
				Statement statement = connection.createStatement()) {
			statement.execute(sql);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
