/*
 * Factory whose get() returns the constructor argument every time, null included.
 */
package j4;

public final class c_2<T> implements Factory<T> {
  public final T instance;

  public c_2(T instance) {
    this.instance = instance;
  }

  @Override
  public final T get() {
    return this.instance;
  }
}
