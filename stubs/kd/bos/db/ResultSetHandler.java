// Stand-in for the kd.bos platform: reads the rows of a SQL query.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
