/*
 * Stores and returns the current domain's record-event configuration through MQService, under
 * /os/domain/mq/SyncRecordEventConfig and /os/domain/mq/GetRecordEventConfig. Both endpoints look
 * up the current domain first and answer with an error response when none exists; otherwise its
 * name keys the MQService call.
 */
package dravedor.os.web;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.os.domain.DomainInfo;
import dravedor.os.service.MQService;
import dravedor.os.utils.DomainUtils;
import dravedor.os.web.model.DomainResponse;

import java.util.Map;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 消息服务控制器
 */
@RestController
@RequestMapping("/os/domain")
public class MQController {

    static final String MappingPrefix = "/mq";//Controller路由前缀

    public static final String Mapping_Sync_RecordEvent=MappingPrefix+"/SyncRecordEventConfig";

    public static final String Mapping_Get_RecordEvent=MappingPrefix+"/GetRecordEventConfig";

    /**
     * The body is a map of maps ending in Boolean flags, passed to MQService unchanged together
     * with the current domain's name. The success reply carries no data.
     */
    @RequestMapping(Mapping_Sync_RecordEvent)
    public DomainResponse<?> syncRecordEventConfig(@RequestBody Map<String, Map<String, Boolean>> recordEventConfig) {

        //当前域
        DomainInfo domain = DomainUtils.getCurrentDomain();
        if(domain==null) return DomainResponse.error("获取环境域信息错误");

        MQService mqService = ObjectContainer.getInstance(MQService.class);
        mqService.syncRecordEventConfig(domain.getName(), recordEventConfig);

        return DomainResponse.ok();
    }

    @RequestMapping(Mapping_Get_RecordEvent)
    public DomainResponse<?> getRecordEventConfig() {

        //当前域
        DomainInfo domain = DomainUtils.getCurrentDomain();
        if(domain==null) return DomainResponse.error("获取环境域信息错误");

        MQService mqService = ObjectContainer.getInstance(MQService.class);
        // Reads back the nested map for the same domain name the sync endpoint writes under.
        Map<String, Map<String, Boolean>> recordEventConfig = mqService.getRecordEventConfig(domain.getName());

        return DomainResponse.ok(recordEventConfig);
    }


}
