package j4;

public final class a_2<T> implements k4.a_2<T> {
  public static final Object UNINITIALIZED = new Object();

  public volatile k4.a_2<T> provider;
  public volatile Object instance = UNINITIALIZED;

  public a_2(Factory<T> factory) {
    this.provider = factory;
  }

  public static k4.a_2 a(Factory factory) {
    return (Object) factory instanceof a_2 ? factory : new a_2<>(factory);
  }

  @Override
  public final T get() {
    Object result = instance;
    // Volatile read skips the lock once a value is cached; the recheck inside the lock stops two
    // threads both calling provider.
    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = instance;
        if (result == UNINITIALIZED) {
          result = provider.get();
          Object currentInstance = instance;
          if (currentInstance != UNINITIALIZED && currentInstance != result) {
            throw new IllegalStateException("Scoped provider was invoked recursively returning "
                + "different results: " + currentInstance + " & " + result + ". This is likely "
                + "due to a circular dependency.");
          }
          instance = result;
          // Drop the provider; instance no longer equals UNINITIALIZED, so provider is never read
          // again.
          provider = null;
        }
      }
    }
    return (T) result;
  }
}
