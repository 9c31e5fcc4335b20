/*
 * Generic one-argument function returning a value of type S.
 */
package velvovan.multiplephotoresizer.ui.OptionalFunction;

public interface Function<T, S> {

    S apply(T t);

}
