/*
 * One-argument callback that takes a T and returns nothing.
 */
package velvovan.multiplephotoresizer.ui.OptionalFunction;

public interface UnitFunction<T> {

    void apply(T t);

}
