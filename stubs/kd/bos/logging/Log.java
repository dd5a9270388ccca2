/* Stand-in for the host platform's Log: the helper keeps one and writes nothing to it. */
package kd.bos.logging;

public interface Log {
}
