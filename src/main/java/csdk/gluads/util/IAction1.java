/*
 * A callback that takes one argument and returns nothing.
 */
package csdk.gluads.util;

public interface IAction1<T> {
    void apply(T arg);
}
