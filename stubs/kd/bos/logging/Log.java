// Stand-in for the kd.bos platform: the logger handed out by LogFactory.
package kd.bos.logging;

/**
 * A named logger. Only the level the library uses is offered.
 */
public interface Log {

    /** Logs an informational message. */
    void info(String message);
}
