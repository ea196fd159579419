// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.data.DataAreaHelper.
package dravedor.erp.framework.data;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

/**
 * The data area (database) of the server: the one named "dynamic", whose connection settings are the
 * hibernate.connection.* properties of {@code <container>/WEB-INF/config/dataArea/dataArea.dynamic.xml}.
 * Hands out JDBC connections from a small pool and creates the system tables (schema.sql shipped
 * beside this class) the first time the database is reached.
 */
public class DataAreaHelper {
	private static final Logger log = LoggerFactory.getLogger(DataAreaHelper.class);
	private static final String DATA_AREA = "dynamic";
	private static final String SCHEMA = "schema.sql";
	private static final int MAX_IDLE = 8;

	private static final ConcurrentLinkedDeque<Connection> idle = new ConcurrentLinkedDeque<>();
	private static volatile Driver driver;
	private static volatile String url;
	private static volatile Properties credentials;
	private static volatile boolean schemaApplied;

	public static String getCurrentDataArea() {
		return DATA_AREA;
	}

	/** a connection in auto-commit mode; give it back with {@link #releaseConnection(Connection)} */
	static Connection openConnection() {
		Connection connection;
		while ((connection = idle.pollFirst()) != null) {
			try {
				if (connection.isValid(2)) {
					return connection;
				}
			} catch (SQLException e) {
				// dropped below
			}
			closeQuietly(connection);
		}
		try {
			if (driver == null) {
				configure();
			}
			connection = driver.connect(url, credentials);
			if (connection == null) {
				throw new ERPException("数据库连接地址无效：" + url);
			}
		} catch (SQLException e) {
			throw new ERPException("数据库连接失败：" + url, e);
		}
		if (!schemaApplied) {
			try {
				applySchema(connection);
			} catch (RuntimeException e) {
				closeQuietly(connection);
				throw e;
			}
		}
		return connection;
	}

	static void releaseConnection(Connection connection) {
		if (connection == null) {
			return;
		}
		try {
			if (!connection.getAutoCommit()) {
				connection.rollback();
				connection.setAutoCommit(true);
			}
		} catch (SQLException e) {
			closeQuietly(connection);
			return;
		}
		if (idle.size() < MAX_IDLE) {
			idle.addFirst(connection);
		} else {
			closeQuietly(connection);
		}
	}

	private static synchronized void configure() {
		if (driver != null) {
			return;
		}
		DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
		if (environment == null) {
			throw new ERPException("服务未启动，无法读取数据区配置");
		}
		File file = new File(environment.getContainerDir(), "WEB-INF/config/dataArea/dataArea." + DATA_AREA + ".xml");
		Document document;
		try {
			document = new SAXReader().read(file);
		} catch (DocumentException e) {
			throw new ERPException("数据区配置文件读取失败：" + file, e);
		}
		Properties properties = new Properties();
		for (Element property : document.getRootElement().element("hibernate-configuration")
				.element("session-factory").elements("property")) {
			properties.setProperty(property.attributeValue("name"), property.getTextTrim());
		}
		Properties user = new Properties();
		user.setProperty("user", properties.getProperty("hibernate.connection.username", ""));
		user.setProperty("password", properties.getProperty("hibernate.connection.password", ""));
		String driverClass = properties.getProperty("hibernate.connection.driver_class", "org.mariadb.jdbc.Driver");
		Driver loaded;
		try {
			loaded = (Driver) Class.forName(driverClass, true, DataAreaHelper.class.getClassLoader())
					.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | LinkageError e) {
			// the MySQL drivers the settings may name are not shipped: MariaDB's driver takes jdbc:mysql: too
			loaded = new org.mariadb.jdbc.Driver();
		}
		url = properties.getProperty("hibernate.connection.url");
		credentials = user;
		driver = loaded;
	}

	/** runs schema.sql (CREATE TABLE IF NOT EXISTS ...), so only missing system tables are created */
	private static synchronized void applySchema(Connection connection) {
		if (schemaApplied) {
			return;
		}
		String script;
		try (InputStream in = DataAreaHelper.class.getResourceAsStream(SCHEMA)) {
			script = IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (IOException | NullPointerException e) {
			throw new ERPException("系统表结构文件缺失：" + SCHEMA, e);
		}
		try (Statement statement = connection.createStatement()) {
			for (String sql : script.replaceAll("(?m)^--.*$", "").split(";")) {
				if (!sql.trim().isEmpty()) {
					statement.execute(sql);
				}
			}
		} catch (SQLException e) {
			throw new ERPException("系统表创建失败", e);
		}
		schemaApplied = true;
		log.info("data area {}: system tables ready", DATA_AREA);
	}

	/** opens the database once (creating the missing system tables); a database that cannot be reached is only logged */
	static void prepare() {
		try {
			Connection connection = openConnection();
			try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery("select 1")) {
				rs.next();
			} finally {
				releaseConnection(connection);
			}
		} catch (Exception e) {
			log.warn("data area {} not reachable: {}", DATA_AREA, e.getMessage());
		}
	}

	private static void closeQuietly(Connection connection) {
		try {
			connection.close();
		} catch (SQLException ignore) {
		}
	}
}
