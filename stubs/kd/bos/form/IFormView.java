// Stand-in for the kd.bos platform: the view of an open form.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

/**
 * An open form: its data model and the state of its controls.
 */
public interface IFormView {

    /** The form's data. */
    IDataModel getModel();

    /** Enables or locks header controls. */
    void setEnable(Boolean value, String... keys);

    /** Enables or locks entry controls in the given row. */
    void setEnable(Boolean value, int index, String... keys);

    /** Sends new metadata (e.g. precision) to a control. */
    void updateControlMetadata(String key, Map<String, Object> config);
}
