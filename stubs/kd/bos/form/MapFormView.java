// Stand-in for the kd.bos platform: a form view that records control state in plain maps.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.MapDataModel;

/**
 * Form view for hosts and tests. It holds a {@link MapDataModel} and remembers the enabled state
 * set for each control (per row for entry controls) and the last metadata sent to each control.
 */
public class MapFormView implements IFormView {

    private final MapDataModel model;

    private final Map<String, Boolean> enabled = new HashMap<>();

    private final Map<Integer, Map<String, Boolean>> rowEnabled = new HashMap<>();

    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();

    /** A view over a new, empty model. */
    public MapFormView() {
        this(new MapDataModel());
    }

    /** A view over the given model. */
    public MapFormView(MapDataModel model) {
        this.model = model;
    }

    @Override
    public MapDataModel getModel() {
        return model;
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int index, String... keys) {
        Map<String, Boolean> row = rowEnabled.computeIfAbsent(index, k -> new HashMap<>());
        for (String key : keys) {
            row.put(key, value);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        controlMetadata.put(key, config);
    }

    /** Last enabled state set for a header control, or null if never set. */
    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    /** Last enabled state set for an entry control in a row, or null if never set. */
    public Boolean isEnabled(int index, String key) {
        Map<String, Boolean> row = rowEnabled.get(index);
        return row == null ? null : row.get(key);
    }

    /** Last metadata sent to a control, or null if none was sent. */
    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }
}
