/*
 * A callback that takes two arguments and returns nothing.
 */
package csdk.gluads.util;

public interface IAction2<A, B> {
    void apply(A arg1, B arg2);
}
