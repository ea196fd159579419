/*
 * Offers three scheduling endpoints: listing the schedule jobs declared in layer classes,
 * triggering a job by name, and accepting job callbacks. getJobs walks every GOT_Class entity,
 * resolves its class through LayerClassLocator and reads ScheduleJob annotations. triggerJob hands
 * work to the injected SchedulingJobExecutor, and the callback is passed on asynchronously to
 * SchedulingAdmin.
 */
package dravedor.os.web;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.scheduling.annotation.ScheduleJob;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Class;
import dravedor.os.scheduling.SchedulingAdmin;
import dravedor.os.scheduling.SchedulingJobExecutor;
import dravedor.os.web.model.GetJobResponse;
import dravedor.os.web.model.Response;
import dravedor.os.web.model.TriggerJobRequest;
import dravedor.os.web.model.TriggerJobResponse;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 计划作业控制器
 */
@RestController
@RequestMapping("/os/domain/scheduling")
public class SchedulingController {

    /**
     * Equals the class mapping, so the constants below are full paths such as
     * /os/domain/scheduling/jobs, while the method mappings use the relative parts.
     */
    static final String MappingPrefix = "/os/domain/scheduling";//Controller路由前缀

    public static final String Mapping_GetJobs=MappingPrefix+"/jobs";

    public static final String Mapping_triggerJob=MappingPrefix+"/triggerJob";

    public static final String Mapping_triggerJobCallback=MappingPrefix+"/triggerJob/callback";

    @Autowired
    private SchedulingJobExecutor jobExecutor;

    @RequestMapping("/jobs")
    public GetJobResponse getJobs() {
        List<Map<String, String>> scheduleJobs = new ArrayList<>();
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        gotManager.getEntitys(GOT_Class.class).stream().forEach(classEntity->{
            LayerClassLocator layerClassLocator = ObjectContainer.getInstance(LayerClassLocator.class);
            // Each GOT_Class entity's id is mapped to its loaded class, whose public methods,
            // inherited ones included, are scanned.
            Class<?> entityClass = layerClassLocator.getLayerClassById(classEntity.getId());

            Method[] methods = entityClass.getMethods();
            for (Method method : methods) {
                if(method.isAnnotationPresent(ScheduleJob.class) && Modifier.isPublic(method.getModifiers())){
                    Class<?>[] parameterTypes = method.getParameterTypes();

                    // Only methods taking nothing or exactly one Map qualify; for example, run()
                    // and run(Map) are listed, but run(String) and run(Map, String) are skipped.
                    if(parameterTypes == null || parameterTypes.length==0
                            || (parameterTypes.length==1 && parameterTypes[0] == Map.class)) {
                        ScheduleJob scheduleJob = method.getAnnotation(ScheduleJob.class);
                        Map<String, String> scheduleMap = new HashMap<>();
                        // Each job becomes a map holding the annotation value as name plus its
                        // cron text. Nothing is deduplicated, so equal names in two classes appear
                        // twice.
                        scheduleMap.put("name", scheduleJob.value());
                        scheduleMap.put("cron", scheduleJob.cron());
                        scheduleJobs.add(scheduleMap);
                    }
                }
            }
        });
        GetJobResponse response = new GetJobResponse();
        // errcode 200 is set unconditionally, and an exception during the scan escapes before any
        // response is built.
        response.setErrcode(200);
        response.setJobs(scheduleJobs);

        return response;
    }

    @RequestMapping("/triggerJob")
    public Response triggerJob(@RequestBody TriggerJobRequest request) {

        // A blank or missing runUserId falls back to admin before the job is handed to the
        // executor.
        String userId = StringUtils.isBlank(request.getRunUserId()) ? "admin" : request.getRunUserId();
        this.jobExecutor.triggerJob(request.getTriggerId(), request.getJobName(), request.getParams(), userId);

        return Response.success();
    }

    @RequestMapping("/triggerJob/callback")
    public Response triggerJobCallback(@RequestBody TriggerJobResponse response) {

        //触发作业回调
        SchedulingAdmin schedulingAdmin = ObjectContainer.getInstance(SchedulingAdmin.class);
        // With no SchedulingAdmin, the callback is dropped yet success is still returned.
        // Otherwise it runs as admin on ServiceDispatcher's async path, so this reply does not
        // wait for it.
        if(schedulingAdmin != null) {
            ServiceDispatcher.runAsyncService("admin", ()->{
                schedulingAdmin.triggerJobCallback(response);
            });
        }

        return Response.success();
    }

}
