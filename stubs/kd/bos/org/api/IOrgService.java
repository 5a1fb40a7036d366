// Stand-in for the kd.bos platform: organisation structure service.
package kd.bos.org.api;

import java.util.List;

/**
 * Organisation structure queries.
 */
public interface IOrgService {

    /**
     * Returns the ids of all superiors of an organisation, nearest first, not including the
     * organisation itself.
     *
     * @param viewNumber the organisation view
     * @param orgId the organisation
     */
    List<Long> getAllSuperiorOrgs(String viewNumber, long orgId);
}
