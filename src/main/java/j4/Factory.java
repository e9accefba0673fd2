/*
 * Adds no members to k4.a_2 and only tags implementations such as c_2.
 */
package j4;

public interface Factory<T> extends k4.a_2<T> {}
