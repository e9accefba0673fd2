package j4;

/**
 * Provider that always returns the instance given at construction.
 */
public final class c_2<T> implements b_2<T> {
  public final T c;

  public c_2(T instance) {
    this.c = instance;
  }

  @Override
  public final T get() {
    return this.c;
  }
}
