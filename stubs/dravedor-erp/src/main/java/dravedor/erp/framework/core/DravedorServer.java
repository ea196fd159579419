// Stands in for the Dravedor ERP platform's server start (its main and web container setup).
package dravedor.erp.framework.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.web.client.RestTemplate;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ServerStartedEvent;

/**
 * Starts a domain server from a settings folder: Spring Boot with embedded Tomcat on Config.xml's
 * server.port, context path /DravedorERP, Spring MVC at /web/*, component scan of dravedor and
 * com.calvito, one bean per type bound in META-INF/dravedor/*objects*.properties. When the web
 * server is up, ServerStat is started and ServerStartedEvent is published.
 */
@SpringBootApplication(scanBasePackages = { "dravedor", "com.calvito" })
public class DravedorServer {

	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("usage: DravedorServer <settings folder>");
			System.exit(2);
		}
		start(new File(args[0]));
	}

	/** starts the server; close() of the answered context stops it */
	public static ConfigurableApplicationContext start(File dravedorDir) {
		FrameworkEnvironment.init(dravedorDir);
		ConfigurationSection server = FrameworkEnvironment.getConfiguration().getSection("server");
		String port = server == null ? null : server.getProperty("server.port");
		ClassLoader classLoader = DravedorServer.class.getClassLoader();
		SpringApplication application = new SpringApplication(new DefaultResourceLoader(classLoader), DravedorServer.class);
		Map<String, Object> properties = new HashMap<>();
		properties.put("server.port", port == null ? "8080" : port);
		properties.put("server.servlet.context-path", "/DravedorERP");
		properties.put("spring.mvc.servlet.path", "/web");
		properties.put("spring.main.banner-mode", "off");
		application.setDefaultProperties(properties);
		application.addInitializers(context -> {
			ObjectContainer.setApplicationContext(context);
			context.addBeanFactoryPostProcessor(new ObjectsBinder(classLoader));
			context.addApplicationListener(event -> {
				if (event instanceof ContextClosedEvent && ObjectContainer.getApplicationContext() == context) {
					ServerStat.getStat().setStarted(false);
					ObjectContainer.setApplicationContext(null);
				}
			});
		});
		ConfigurableApplicationContext context = application.run();
		SolutionLoaderManagerImpl.loadBoundSolutions();
		ServerStat.getStat().setStarted(true);
		ApplicationEventHelper.publishApplicationEvent(new ServerStartedEvent(DravedorServer.class.getName()));
		return context;
	}

	@Bean
	public RestTemplate restTemplate() {
		return new RestTemplate();
	}

	@Bean
	public FilterRegistrationBean<UserSessionFilter> userSessionFilter() {
		FilterRegistrationBean<UserSessionFilter> registration = new FilterRegistrationBean<>(new UserSessionFilter());
		registration.addUrlPatterns("/*");
		return registration;
	}

	/**
	 * Registers one bean per type listed in META-INF/dravedor/platform-objects*.properties (the
	 * stand-in's defaults) and then META-INF/dravedor/objects.properties (the modules'); a module's
	 * line for a type replaces the default. Bean name = type FQN; an impl listed under several types
	 * is one bean with aliases.
	 */
	static class ObjectsBinder implements BeanDefinitionRegistryPostProcessor {
		private final ClassLoader classLoader;

		ObjectsBinder(ClassLoader classLoader) {
			this.classLoader = classLoader;
		}

		@Override
		public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
			Map<String, String> bindings = new LinkedHashMap<>();
			PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(classLoader);
			try {
				for (String pattern : new String[] { "classpath*:META-INF/dravedor/platform-objects*.properties", "classpath*:META-INF/dravedor/objects.properties" }) {
					for (Resource resource : resolver.getResources(pattern)) {
						Properties properties = new Properties();
						try (InputStream in = resource.getInputStream()) {
							properties.load(in);
						}
						properties.stringPropertyNames().forEach(type -> bindings.put(type, properties.getProperty(type).trim()));
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException("objects.properties unreadable", e);
			}
			Map<String, List<String>> typesByImpl = new LinkedHashMap<>();
			bindings.forEach((type, impl) -> typesByImpl.computeIfAbsent(impl, k -> new ArrayList<>()).add(type));
			typesByImpl.forEach((impl, types) -> {
				GenericBeanDefinition definition = new GenericBeanDefinition();
				try {
					definition.setBeanClass(Class.forName(impl, false, classLoader));
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException("bound class missing: " + impl, e);
				}
				registry.registerBeanDefinition(types.get(0), definition);
				types.subList(1, types.size()).forEach(alias -> registry.registerAlias(types.get(0), alias));
			});
		}

		@Override
		public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
		}
	}
}
