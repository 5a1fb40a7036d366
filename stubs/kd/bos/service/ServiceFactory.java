// Stand-in for the kd.bos platform: looks up platform services; only the org service exists.
package kd.bos.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.org.api.IOrgService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Service lookup. Only {@link IOrgService} is available; any other type throws.
 */
public final class ServiceFactory {

    private static final IOrgService ORG_SERVICE = new StoreOrgService();

    private ServiceFactory() {
    }

    /**
     * Returns the implementation of a service interface.
     *
     * @throws KDException when the stand-in has no implementation for the type
     */
    public static <T> T getService(Class<T> serviceType) {
        if (serviceType == IOrgService.class) {
            return serviceType.cast(ORG_SERVICE);
        }
        throw new KDException("No stand-in service for " + serviceType.getName());
    }

    /**
     * Walks the "parent" references of stored "bos_org" records. The view number is ignored, so
     * every view shares the one parent chain. The walk stops at a record without a parent, at a
     * parent that is not stored, or when an id repeats.
     */
    private static final class StoreOrgService implements IOrgService {

        @Override
        public List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
            List<Long> superiors = new ArrayList<>();
            Set<Long> seen = new HashSet<>();
            seen.add(orgId);
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
            while (org != null) {
                DynamicObject parent = org.getDynamicObject("parent");
                if (parent == null) {
                    break;
                }
                Long parentId = parent.getLong("id");
                if (!seen.add(parentId)) {
                    break;
                }
                superiors.add(parentId);
                org = BusinessDataServiceHelper.loadSingle(parentId, "bos_org");
            }
            return superiors;
        }
    }
}
