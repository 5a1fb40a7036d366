package kd.drp.mdr.common.util;

import kd.bos.context.RequestContext;

public class UserUtil {

    /**
     * The current user's id, or null when no user is set.
     */
    public static Long getUserID() {
        RequestContext context = RequestContext.get();
        String userId = context == null ? null : context.getUserId();
        if (userId == null || userId.trim().isEmpty()) {
            return null;
        }
        return Long.valueOf(userId.trim());
    }
}
