package dravedor.osclass;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import com.calvito.Application;
import com.calvito.core.ApplicationRegistry;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

/** Files of installed applications that the pages show. */
public class ART_ComponentClass {

	/**
	 * Writes the icon of an installed application to
	 * &lt;container&gt;/resource/dynamic/application/img/&lt;appId&gt;.png (where the controller reads it);
	 * nothing is written for an unknown application or one without an icon.
	 */
	public static void addimg(String appId) {
		// Looked up on every call, so an application installed later is found.
		Application application = ObjectContainer.getInstance(ApplicationRegistry.class).loadApplication(appId);
		byte[] icon = application == null ? null : application.getIconImage();
		// An unknown application or one without an icon returns here without writing.
		if (icon == null) {
			return;
		}
		File img = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(),
				"resource/dynamic/application/img/" + appId + ".png");
		try {
			// Missing parent directories are created, and an existing icon is overwritten.
			FileUtils.writeByteArrayToFile(img, icon);
		} catch (IOException e) {
			// The message carries the full target path.
			throw new ERPException("应用图标保存失败：" + img, e);
		}
	}
}
