// Stand-in for the kd.bos platform: the data behind a form.
package kd.bos.entity.datamodel;

/**
 * Field values of a form: header fields, and entry fields addressed by row index.
 */
public interface IDataModel {

    /** Value of a header field. */
    Object getValue(String key);

    /** Value of an entry field in the given row. */
    Object getValue(String key, int index);

    /** Sets a header field. */
    void setValue(String key, Object value);

    /** Sets an entry field in the given row. */
    void setValue(String key, Object value, int index);
}
