/*
 * Serves /os/domain/got/getEntityList. It reads a domain name and an entity type from a JSON map
 * and returns that domain's entity list from GOTService, wrapped in DomainResponse.
 */
package dravedor.os.web;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.os.domain.DomainInfo;
import dravedor.os.service.GOTService;
import dravedor.os.utils.DomainUtils;
import dravedor.os.web.model.DomainResponse;

import java.util.Collection;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * GOT模块控制器
 */
@RestController
@RequestMapping("/os/domain")
public class GOTController {

    static final String MappingPrefix = "/got";//Controller路由前缀

    /**
     * Holds only the part after the class mapping /os/domain.
     */
    public static final String Mapping_Get_EntityList=MappingPrefix+"/getEntityList";

    @RequestMapping(Mapping_Get_EntityList)
    public DomainResponse<?> getEntityList(@RequestBody Map<String, String> request) {

        String domainName = request.get("domainName");//must
        EntityType entityType = EntityType.valueOf(request.get("entityType"));//must

        //当前域
        DomainInfo domain = DomainUtils.getCurrentDomain();
        // The current domain only gates the call: without one, an error response is returned, and
        // the lookup itself uses the requested domainName, not the current domain.
        if(domain==null) return DomainResponse.error("获取环境域信息错误");

        GOTService gotService = ObjectContainer.getInstance(GOTService.class);
        Collection<Map<String, String>> entityList = gotService.getEntityList(domainName, entityType);

        return DomainResponse.ok(entityList);
    }


}
