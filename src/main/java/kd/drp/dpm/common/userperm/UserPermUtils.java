package kd.drp.dpm.common.userperm;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class UserPermUtils {

    /**
     * @Function 校验当前用户是否有某个单据的权限
     * @param billSign 单据号
     * @param permKey 权限标识
     */
    public static Boolean checkUserPerm(String billSign, String permKey) {
        // Uses the organisation of the current request.
        return checkUserPerm(RequestContext.get().getOrgId(), billSign, permKey);
    }

    /**
     * @Function 校验当前用户是否有某个单据的权限
     * @param orgId 组织id
     * @param billSign 单据号
     * @param permKey 权限标识
     */
    public static Boolean checkUserPerm(long orgId, String billSign, String permKey) {
        // The current user id must be numeric text, or parseLong throws.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // The check is made against app "dpm". Any result above zero counts as granted.
        int hasPerm = PermissionServiceHelper.checkPermission(userId, orgId, "dpm", billSign, permKey);
        return hasPerm > 0;
    }

}
