/*
 * Keeps a static registry of named schedule job handlers and runs them on request, reporting each
 * outcome to the master domain. At server start it scans every GOT class entity for public
 * @ScheduleJob methods and registers one handler per method, then adds listeners that register a
 * solution's handlers when it loads and drop them when it unloads. triggerJob runs a handler
 * asynchronously as a given user, times it, and posts a TriggerJobResponse carrying either the
 * duration or the stack trace to the master domain's callback URI. A handler failure rolls back
 * any open transaction before it propagates. The first handler registered under a name keeps it;
 * later duplicates are rejected with a warning.
 */
package dravedor.os.scheduling;

import dravedor.os.utils.DomainUtils;

import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.ServerStartedEvent;
import dravedor.erp.framework.event.SolutionLoadedEvent;
import dravedor.erp.framework.event.SolutionUnLoadedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.scheduling.ScheduleJobHandler;
import dravedor.erp.framework.scheduling.annotation.ScheduleJob;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Class;
import dravedor.os.domain.DomainInfo;
import dravedor.os.web.model.Response;
import dravedor.os.web.model.TriggerJobResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class SchedulingJobExecutor implements ApplicationListener<ServerStartedEvent> {

	private static Logger log = Logger.getLogger(ScheduleJobHandler.class);
	
	@Autowired
	private RestTemplate restTemplate;

	/**
	 * Static, so every instance and the static registration methods share one job-name-to-handler
	 * map.
	 */
	private static Map<String, ScheduleJobHandler> jobHandlerRepository = new ConcurrentHashMap<>();
	
	/**
	 * The duplicate check runs before the null check, so a taken name returns false even with a
	 * null handler, while a new name with a null handler throws NullPointerException; true is
	 * returned only once the handler is stored.
	 */
	public static boolean registJobHandler(String name, ScheduleJobHandler jobHandler) {
		if(jobHandlerRepository.containsKey(name)) {
			log.warn(String.format("调度任务【%s】重复注册：%s", name, jobHandlerRepository.get(name).getClass().getName()));
			return false;
		}
		
		Objects.requireNonNull(jobHandler, String.format("调度任务【%s】处理程序不允许为空", name));
		
		log.info(String.format("register jobhandler success, name:%s, jobHandler:%s", name, jobHandler));
		jobHandlerRepository.put(name, jobHandler);
		return true;
	}
	
	/**
	 * Returns null when no handler is registered under the name.
	 */
	public static ScheduleJobHandler loadJobHandler(String name) {
		return jobHandlerRepository.get(name);
	}
	
	/**
	 * Returns at once; the callback receives the elapsed milliseconds on success, or the failure
	 * (with a null duration) when the job throws, and errors raised while reporting are only
	 * logged.
	 */
	public void triggerJob(String triggerId, String jobName, Map<String, String> params, String runUserId) {
		ServiceDispatcher.supplyAsyncService(runUserId, ()->{
			long startTimeMillis = System.currentTimeMillis();
			doTriggerJob(jobName, params);
			return System.currentTimeMillis() - startTimeMillis;
		}).handleAsync((duration, throwable)->{
			try {
				triggerJobCallback(triggerId, duration, throwable);
			}
			catch(Throwable t) {
				log.warn(String.format("任务调度回调错误：%s", triggerId), t);
			}
			return null;
		});
	}

	/**
	 * An unknown name throws before any handler runs, so nothing is rolled back; ERPExceptions
	 * from the handler pass through unchanged and anything else is wrapped with the job name.
	 */
	private void doTriggerJob(String jobName, Map<String, String> params) {
		if(!jobHandlerRepository.containsKey(jobName)) {
			throw new ERPException(String.format("调度任务【%s】未找到", jobName));
		}
		
		try {
			ScheduleJobHandler jobHandler = jobHandlerRepository.get(jobName);
			jobHandler.execute(params);
		}
		catch(Throwable t) {
			// Rolls back first, so a failed job does not leave its transaction open on this thread
			// while the error propagates.
			rollbackTransactionIfExist();
			if(t instanceof ERPException) {
				throw (ERPException)t;
			}
			throw new ERPException(ERPExceptionType.ERROR, String.format("调度任务【%s】执行错误", jobName), t);
		}
	}

	/**
	 * errcode 200 carries the duration; errcode 500 carries the full stack trace, which replaces
	 * the plain message set first, with class name and message as the fallback text.
	 */
	private void triggerJobCallback(String triggerId, Long duration, Throwable throwable) {
		TriggerJobResponse response = new TriggerJobResponse();
		response.setTriggerId(triggerId);
		if(throwable == null) {
			response.setErrcode(200);
			response.setDuration(duration);
		}
		else {
			response.setErrcode(500);
			response.setErrmsg(throwable.getMessage());
			/**
			 * 封装异常栈信息到返回报文errmsg中
			 */
			try(StringWriter writer = new StringWriter();
				PrintWriter printWriter = new PrintWriter(writer);){
				
				throwable.printStackTrace(printWriter);
				response.setErrmsg(writer.toString());
			} catch (IOException e) {
				response.setErrmsg(String.format("%s：%s", throwable.getClass().getName(), throwable.getMessage()));
			}
		}
		
		responseMasterDomain("/os/domain/scheduling/triggerJob/callback", response);
	}
	
	/**
	 * Throws when no master domain is known, when the HTTP status is not 200, or when the returned
	 * body's errcode is not 200.
	 */
	private void responseMasterDomain(String uri, Response response) {
		DomainInfo masterDomain = DomainUtils.getMasterDomain();
		if(masterDomain == null) {
			throw new ERPException(ERPExceptionType.ERROR, "获取主域错误");
		}
		// The URL is built from the master domain's ip and port under the /DravedorERP/web prefix,
		// with access_token sent as a header.
		String url = String.format("http://%s:%s/DravedorERP/web%s", masterDomain.getIp(), masterDomain.getPort(), uri);
		HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.add("access_token", masterDomain.getAccessToken());
        requestHeaders.setContentType(MediaType.APPLICATION_JSON_UTF8);
        HttpEntity<Response> httpEntity = new HttpEntity<Response>(response, requestHeaders);
        ResponseEntity<Response> responseEntity = restTemplate.postForEntity(url, httpEntity, Response.class);
		
		if(responseEntity.getStatusCodeValue() != 200) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("响应主域请求错误：uri=%s，httpStatusCode=%s", uri, responseEntity.getStatusCodeValue()));
		}
		
		if(responseEntity.getBody().getErrcode() != 200) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("响应主域请求错误：uri=%s，errcode=%s, errmsg=%s", uri, responseEntity.getBody().getErrcode(), responseEntity.getBody().getErrmsg()));
		}
	}
	
	/**
	 * An ERPException while looking up the session is taken to mean there is none, and rollback
	 * errors are swallowed so the job's original error is the one that propagates.
	 */
	private void rollbackTransactionIfExist() {
		DravedorSession session = null;
		try {
			session = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		} catch(ERPException e) {
		}
		
		if(session != null && session.existsTransaction()) {
			try {
				DravedorSession.ttsrollback();
			}
			catch(Exception ignore) { }
		}
	}

	/**
	 * The load and unload listeners are added only once this start event arrives.
	 */
	@Override
	public void onApplicationEvent(ServerStartedEvent event) {
		ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Class.class).stream()
		.forEach(this::registJobHandler);
		
		
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<SolutionLoadedEvent>() {
			@Override
			public void onApplicationEvent(SolutionLoadedEvent event) {
				ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(event.getSolutinName());
				ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(event.getSolutinName());
				
				ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Class.class).stream()
				.filter(classEntity->{
					// The namespace is the entity id up to its last dot, e.g. "sales.OrderJobs"
					// gives "sales"; app and ext entities match it against the solution name, plg
					// entities match the solution that owns the plugin with that namespace, and
					// other layers are skipped.
					if("app".equals(classEntity.getCreatedLayer()) || "ext".equals(classEntity.getCreatedLayer())) {
						String namespace = classEntity.getId().substring(0, classEntity.getId().lastIndexOf("."));
						return event.getSolutinName().equals(namespace);
					}
					else if("plg".equals(classEntity.getCreatedLayer())) {
						String namespace = classEntity.getId().substring(0, classEntity.getId().lastIndexOf("."));
						SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(namespace);
						return event.getSolutinName().equals(solutionPlugin.getSolutionName());
					}
					return false;
				})
				.forEach(classEntity->registJobHandler(classEntity));
			}
		});
		
		
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<SolutionUnLoadedEvent>() {
			@Override
			public void onApplicationEvent(SolutionUnLoadedEvent event) {
				// Removing through the iterator is how entries leave the ConcurrentHashMap during
				// this scan.
				Iterator<Map.Entry<String, ScheduleJobHandler>> iterator = jobHandlerRepository.entrySet().iterator();
				while(iterator.hasNext()) {
					Map.Entry<String, ScheduleJobHandler> entry = iterator.next();
					ScheduleJobHandler jobHandler = entry.getValue();
					
					// Ownership comes from the handler class's layer loader when it is a
					// LayerAppClassLoader, otherwise from a ClassMethodJobHandler's class id;
					// handlers matching neither path stay registered.
					if( jobHandler.getClass().getClassLoader() instanceof LayerAppClassLoader ) {
						/**
						 * 通过分层类加载器获取命名空间
						 */
						LayerAppClassLoader appClassLoader = (LayerAppClassLoader)jobHandler.getClass().getClassLoader();
						if("app".equals(appClassLoader.getLayerName()) || "ext".equals(appClassLoader.getLayerName())) {
							if(event.getSolutinName().equals(appClassLoader.getAppName())) {
								iterator.remove();
							}
						}
						else if("plg".equals(appClassLoader.getLayerName())) {
							if(event.getSolutionPluginNames().contains(appClassLoader.getAppName())) {
								iterator.remove();
							}
						}
					}
					else if(jobHandler instanceof ClassMethodJobHandler){
						/**
						 * 通过类ID获取命名空间
						 */
						ClassMethodJobHandler methodJobHandler = (ClassMethodJobHandler)jobHandler;
						String classEntityId = methodJobHandler.getClassEntityId();
						// Class ids without a dot have no namespace and are never removed here.
						if(classEntityId.contains(".")) {
							String namespace = classEntityId.substring(0, classEntityId.lastIndexOf("."));
							if(event.getSolutinName().equals(namespace) || event.getSolutionPluginNames().contains(namespace)) {
								iterator.remove();
							}
						}
					}
				}
			}
		});
	}

	/**
	 * If the entity's Java class cannot be located, the failure is logged and the entity yields no
	 * jobs.
	 */
	private void registJobHandler(GOT_Class classEntity) {
		log.info(String.format("加载Class实体【%s %s】对应调度任务", classEntity.getId(), classEntity.getName()));

		Class<?> entityClass = null;
		try {
			entityClass = ObjectContainer.getInstance(LayerClassLocator.class)
					.getLayerClassById(classEntity.getId());
		}
		catch(Exception e) {
			log.warn(String.format("加载Class实体【%s】对应Java类错误", classEntity.getName()), e);
			return;
		}
		
		Method[] methods = entityClass.getMethods();
		for (Method method : methods) {
			// getMethods lists public methods, inherited ones included; only methods with no
			// parameters or with exactly one Map parameter are kept, so run(Map) registers and
			// run(Map, String) is skipped.
			if(!method.isAnnotationPresent(ScheduleJob.class) || !Modifier.isPublic(method.getModifiers())) {
				continue;
			}
			
			Class<?>[] parameterTypes = method.getParameterTypes();
			if(parameterTypes != null && parameterTypes.length != 0) {
				if(parameterTypes.length != 1 || parameterTypes[0] != Map.class) {
					continue;
				}
			}
			
			ScheduleJob scheduleJob = method.getAnnotation(ScheduleJob.class);
			String jobName = scheduleJob.value(); //注册名称
			// The same job name declared by two methods keeps the first one registered;
			// registJobHandler warns about the second and returns false.
			ClassMethodJobHandler jobHandler = new ClassMethodJobHandler(classEntity.getId(), method.getName(), parameterTypes);
			registJobHandler(jobName, jobHandler);
		}
	}
}
