// Stand-in for the kd.bos platform: kinds of DataSet join.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
