// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.core.SolutionLoaderManagerImpl.
package dravedor.erp.framework.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.SolutionLoadedEvent;
import dravedor.erp.framework.event.SolutionUnLoadedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.FileUtils;

/**
 * Brings solutions of the solutions root into the model: a folder <name>/ or a package <name>.zip (unpacked
 * to <Temp>/solutions/<name>), with model/Application.xml, model/<EntityType>/*.xml, classes/, lib/*.jar,
 * optional extension/ (or extension.zip) and plugins/<plugin>/ (or plugins/<plugin>.zip).
 */
public class SolutionLoaderManagerImpl {
	private static Logger log = Logger.getLogger(SolutionLoaderManagerImpl.class);

	/** the host's start-up call: loads through whatever SolutionLoaderManagerImpl is bound */
	static void loadBoundSolutions() {
		SolutionLoaderManagerImpl loader = ObjectContainer.getInstance(SolutionLoaderManagerImpl.class);
		if (loader != null) {
			loader.loadSolutions();
		}
	}

	/** loads every solution of the solutions root; a folder beside a package of the same name is skipped */
	public void loadSolutions() {
		File[] files = ObjectContainer.getInstance(SolutionLocator.class).getSolutionsRoot().listFiles();
		SolutionResolver resolver = ObjectContainer.getInstance(SolutionResolver.class);
		Set<String> names = new LinkedHashSet<>();
		for (File file : files == null ? new File[0] : files) {
			if (file.isFile() ? resolver.isSolutionFile(file) : resolver.isSolutionDir(file)) {
				names.add(file.isFile() ? FilenameUtils.getBaseName(file.getName()) : file.getName());
			}
		}
		for (String name : names) {
			try {
				loadSolution(name);
			} catch (Exception e) {
				log.warn(String.format("加载【%s】应用错误", name), e);
			}
		}
	}

	/** (re)loads the named solution and publishes SolutionLoadedEvent */
	public void loadSolution(String solutionName) {
		File root = ObjectContainer.getInstance(SolutionLocator.class).getSolutionsRoot();
		SolutionResolver resolver = ObjectContainer.getInstance(SolutionResolver.class);
		File[] packages = root.listFiles(file -> FilenameUtils.getBaseName(file.getName()).equalsIgnoreCase(solutionName) && resolver.isSolutionFile(file));
		File solutionDir;
		if (packages != null && packages.length > 0) {
			solutionDir = unpack(packages[0], new File(FrameworkEnvironment.getTmpDir(), "solutions/" + solutionName));
		}
		else if (resolver.isSolutionDir(new File(root, solutionName))) {
			solutionDir = new File(root, solutionName);
		}
		else {
			throw new ERPException(ERPExceptionType.ERROR, String.format("应用【%s】未找到", solutionName));
		}
		unloadSolution(solutionName);

		Element application = FileUtils.readFileToDocument(new File(solutionDir, "model/Application.xml")).getRootElement();
		SolutionDefinition definition = new SolutionDefinition(solutionName, application.elementTextTrim("name"), application.elementTextTrim("version"));
		ClassLoader hostLoader = SolutionLoaderManagerImpl.class.getClassLoader();
		LoadedSolution solution = new LoadedSolution(definition, new File(solutionDir, "model"), new LayerAppClassLoader(classPath(solutionDir), hostLoader, "app", solutionName));

		File work = new File(FrameworkEnvironment.getTmpDir(), "solutions/" + solutionName + ".parts");
		File extensionDir = part(new File(solutionDir, "extension"), new File(work, "extension"));
		if (extensionDir != null) {
			solution.extensionModelDir = new File(extensionDir, "model");
			solution.extensionClassLoader = new LayerAppClassLoader(classPath(extensionDir), hostLoader, "ext", solutionName);
		}
		File[] pluginFiles = new File(solutionDir, "plugins").listFiles();
		Set<String> pluginNames = new LinkedHashSet<>();
		for (File pluginFile : pluginFiles == null ? new File[0] : pluginFiles) {
			pluginNames.add(pluginFile.isDirectory() ? pluginFile.getName() : FilenameUtils.getBaseName(pluginFile.getName()));
		}
		for (String pluginName : pluginNames) {
			File pluginDir = part(new File(solutionDir, "plugins/" + pluginName), new File(work, "plugins/" + pluginName));
			if (pluginDir != null && new File(pluginDir, "model/ApplicationPlugin.xml").isFile()) {
				Element plugin = FileUtils.readFileToDocument(new File(pluginDir, "model/ApplicationPlugin.xml")).getRootElement();
				SolutionPluginDefinition pluginDefinition = new SolutionPluginDefinition(pluginName, solutionName, plugin.elementTextTrim("version"));
				solution.plugins.add(new LoadedSolution.Plugin(pluginDefinition, new File(pluginDir, "model"),
						new LayerAppClassLoader(classPath(pluginDir), hostLoader, "plg", pluginName)));
			}
		}
		ObjectContainer.getInstance(LayerDefinationManager.class).addSolution(solution);
		ApplicationEventHelper.publishApplicationEvent(new SolutionLoadedEvent(solutionName));
	}

	/** stand-in plumbing: takes a loaded solution out of the model and publishes SolutionUnLoadedEvent with its plugin names */
	public void unloadSolution(String solutionName) {
		LoadedSolution solution = ObjectContainer.getInstance(LayerDefinationManager.class).removeSolution(solutionName);
		if (solution != null) {
			List<String> pluginNames = solution.plugins.stream().map(plugin -> plugin.definition.getName()).collect(Collectors.toList());
			ApplicationEventHelper.publishApplicationEvent(new SolutionUnLoadedEvent(solutionName, pluginNames));
			solution.close();
		}
	}

	/** the folder dir, else dir.zip unpacked to work, else null */
	private static File part(File dir, File work) {
		if (dir.isDirectory()) {
			return dir;
		}
		File zip = new File(dir.getPath() + ".zip");
		return zip.isFile() ? unpack(zip, work) : null;
	}

	private static URL[] classPath(File dir) {
		List<URL> urls = new ArrayList<>();
		try {
			if (new File(dir, "classes").isDirectory()) {
				urls.add(new File(dir, "classes").toURI().toURL());
			}
			for (File jar : FileUtils.listFiles(new File(dir, "lib"), new String[] { "jar" }, false)) {
				urls.add(jar.toURI().toURL());
			}
		} catch (MalformedURLException e) {
			throw new ERPException("应用类路径错误：" + dir, e);
		}
		return urls.toArray(new URL[0]);
	}

	private static File unpack(File zipFile, File targetDir) {
		try {
			if (targetDir.exists()) {
				FileUtils.deleteDirectory(targetDir);
			}
			Path target = targetDir.toPath().toAbsolutePath().normalize();
			try (ZipFile zip = new ZipFile(zipFile)) {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					Path path = target.resolve(entry.getName()).normalize();
					if (!path.startsWith(target)) {
						throw new ERPException("应用包含有非法路径：" + entry.getName());
					}
					if (entry.isDirectory()) {
						Files.createDirectories(path);
						continue;
					}
					Files.createDirectories(path.getParent());
					try (InputStream in = zip.getInputStream(entry)) {
						Files.copy(in, path);
					}
				}
			}
			return targetDir;
		} catch (IOException e) {
			throw new ERPException("应用包解压错误：" + zipFile, e);
		}
	}
}
