package j4;

public final class a_2<T> implements k4.a_2<T> {
  public static final Object e = new Object();

  public volatile k4.a_2<T> c;
  public volatile Object d = e;

  public a_2(b_2<T> factory) {
    this.c = factory;
  }

  public static k4.a_2 a(b_2 factory) {
    return (Object) factory instanceof a_2 ? factory : new a_2<>(factory);
  }

  @Override
  public final T get() {
    Object result = d;
    // Volatile read skips the lock once a value is cached; the recheck inside the lock stops two
    // threads both calling c.
    if (result == e) {
      synchronized (this) {
        result = d;
        if (result == e) {
          result = c.get();
          Object currentInstance = d;
          if (currentInstance != e && currentInstance != result) {
            throw new IllegalStateException("Scoped provider was invoked recursively returning "
                + "different results: " + currentInstance + " & " + result + ". This is likely "
                + "due to a circular dependency.");
          }
          d = result;
          // Drop the provider; d no longer equals e, so c is never read again.
          c = null;
        }
      }
    }
    return (T) result;
  }
}
