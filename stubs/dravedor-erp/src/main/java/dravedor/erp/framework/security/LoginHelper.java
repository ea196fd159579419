// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.security.LoginHelper.
package dravedor.erp.framework.security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.services.UserSessionService;

/**
 * Password sign-in. The stand-in's user store is the settings folder's users.properties: one line
 * per user, {@code <userId>=<SHA-256 hex of the password>}.
 */
public class LoginHelper {
	private static final String USERS_FILE = "users.properties";

	/** checks the password, then signs the user in to the data area (language is not used by the stand-in) */
	public static UserSession login(String userId, String password, String language, String dataArea) {
		String stored = users().getProperty(userId == null ? "" : userId);
		String given = DigestUtils.sha256Hex(password == null ? "" : password);
		if (stored == null || !MessageDigest.isEqual(stored.trim().toLowerCase().getBytes(StandardCharsets.UTF_8),
				given.getBytes(StandardCharsets.UTF_8))) {
			throw new ERPException("用户名或密码错误");
		}
		ObjectContainer.getInstance(UserSessionService.class).login(userId, dataArea);
		return UserSession.current();
	}

	public static void logout() {
		ObjectContainer.getInstance(UserSessionService.class).logout();
	}

	private static Properties users() {
		Properties users = new Properties();
		File file = new File(FrameworkEnvironment.getDravedorDir(), USERS_FILE);
		if (file.isFile()) {
			try (InputStream in = Files.newInputStream(file.toPath())) {
				users.load(in);
			} catch (IOException e) {
				throw new ERPException("用户文件读取失败：" + file, e);
			}
		}
		return users;
	}
}
