/*
 * Checks UserPermUtils against permission grants made directly on PermissionServiceHelper, with
 * the user and org taken from the shared RequestContext. seed grants user 100 one permission on
 * dpm_policy under two apps, and clear resets both the context and the grants after each test.
 */
package kd.drp.dpm.common.userperm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.drp.dpm.common.TestData;

class UserPermUtilsTest {

    /**
     * An opaque permission item id. The tests only pass it along and compare it.
     */
    private static final String PERM = "4715a0df000000ac";

    @BeforeEach
    void seed() {
        TestData.reset();
        PermissionServiceHelper.clearGrants();
        RequestContext.get().setUserId("100");
        RequestContext.get().setOrgId(7L);
        PermissionServiceHelper.grant(100L, 7L, "dpm", "dpm_policy", PERM);
        // This grant is on org 8 but under app bbc, so every org 8 check below fails. That shows
        // the app is part of the match, not just the user, org, entity and permission.
        PermissionServiceHelper.grant(100L, 8L, "bbc", "dpm_policy", PERM);
    }

    @AfterEach
    void clear() {
        // The context is shared, so it is reset here to keep its user and org out of later tests.
        RequestContext.get().setUserId(null);
        RequestContext.get().setOrgId(0L);
        PermissionServiceHelper.clearGrants();
    }

    @Test
    void checkUserPermUsesTheRequestsUserAndOrg() {
        assertTrue(UserPermUtils.checkUserPerm("dpm_policy", PERM));
        assertFalse(UserPermUtils.checkUserPerm("dpm_policy", "other"));
        RequestContext.get().setOrgId(8L);
        assertFalse(UserPermUtils.checkUserPerm("dpm_policy", PERM));
    }

    @Test
    void checkUserPermOnAnOrgChecksTheDpmAppGrantOfTheCurrentUser() {
        assertTrue(UserPermUtils.checkUserPerm(7L, "dpm_policy", PERM));
        assertFalse(UserPermUtils.checkUserPerm(8L, "dpm_policy", PERM));
        // Org 7 and the permission stay the same, but the check now fails, which proves the user
        // is read from the request context.
        RequestContext.get().setUserId("101");
        assertFalse(UserPermUtils.checkUserPerm(7L, "dpm_policy", PERM));
    }
}
