/*
 * Chooses which applications to load and checks each one before loading it. loadSolutions starts
 * from registry applications that are enabled and have a valid license. In debug mode it also adds
 * solutions found on disk that the registry does not know, then passes every name to loadSolution.
 * loadSolution checks the registry entry and, only if those checks pass, hands the name to the
 * inherited loader.
 */
package dravedor.os.core.impl;

import com.calvito.Application;
import com.calvito.core.ApplicationRegistry;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.SolutionLoaderManagerImpl;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class ApplicationLoaderManagerImpl extends SolutionLoaderManagerImpl {

	private static Logger log = Logger.getLogger(ApplicationLoaderManagerImpl.class);

	public void loadSolutions() {
		ApplicationRegistry registryManager = ObjectContainer.getInstance(ApplicationRegistry.class);
		// Collectors.toMap throws IllegalStateException if two registry applications share an id.
		Map<String, Application> applications = registryManager.loadApplications().stream().collect(Collectors.toMap(application -> application.getId(), application -> application));

		List<String> loadSolutions = applications.values().stream().filter(application -> application.getStatus() == Application.State.Enable).filter(application -> application.isValidLicense()).map(application -> application.getId()).collect(Collectors.toList());

		if (FrameworkEnvironment.isDebug()) {
			File solutionsRootDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionsRoot();
			// File.listFiles returns null when the root is not a readable directory, which is why
			// the result is checked before use.
			File[] solutionFiles = solutionsRootDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					SolutionResolver solutionResolver = ObjectContainer.getInstance(SolutionResolver.class);
					if (file.isFile()) {
						return solutionResolver.isSolutionFile(file);
					} else if (file.isDirectory()) {
						return solutionResolver.isSolutionDir(file);
					} else {
						return false;
					}
				}
			});
			if (solutionFiles != null) {
				// 存在同名应用包文件的目录不重复加载
				Arrays.stream(solutionFiles).filter(solutionFile -> {
					if (solutionFile.isFile()) {
						return true;
					}
					for (File file : solutionFiles) {
						if (solutionFile != file && file.isFile() && FilenameUtils.getBaseName(file.getName()).equalsIgnoreCase(solutionFile.getName())) {
							return false;
						}
					}
					return true;
				}).map(solutionFile -> {
					if (solutionFile.isFile()) {
						return FilenameUtils.getBaseName(solutionFile.getName());
					} else {
						return solutionFile.getName();
					}
				}).filter(name -> !applications.containsKey(name)).forEach(name -> loadSolutions.add(name));
			}
		}

		// In debug mode the first failure is thrown and stops the loop. Otherwise each failure is
		// logged and loading goes on with the next name.
		for (String solutionName : loadSolutions) {
			try {
				this.loadSolution(solutionName);
			} catch (Exception e) {
				if (FrameworkEnvironment.isDebug()) {
					throw new ERPException(String.format("加载【%s】应用错误", solutionName), e);
				}
				log.warn(String.format("加载【%s】应用错误", solutionName), e);
			}
		}
	}
	@Override
	public void loadSolution(String solutionName) {
		Application application = null;
		try {
			ApplicationRegistry registryManager = ObjectContainer.getInstance(ApplicationRegistry.class);
			application = registryManager.loadApplication(solutionName);
		} catch (Exception e) {
			// In debug mode a registry read failure is swallowed and application stays null, so an
			// unregistered on-disk solution can still load.
			if (!FrameworkEnvironment.isDebug()) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("读取应用注册信息错误：%s", solutionName), e);
			}
		}

		// Outside debug mode a missing registry entry is fatal. In debug mode a null entry skips
		// the state and license checks.
		if (!FrameworkEnvironment.isDebug() && application == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("应用【%s】注册信息未找到，无法执行加载", solutionName));
		} else if (application != null) {
			// The disabled state is checked before the license, so a disabled application reports
			// being disabled even if its license has also expired.
			if (application.getStatus() == Application.State.Disable) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("应用【%s】已停用，不允许进行加载", solutionName));
			} else if (!application.isValidLicense()) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("应用【%s】授权无效或已过期，不允许进行加载", solutionName));
			}
		}
		super.loadSolution(solutionName);
	}
}
