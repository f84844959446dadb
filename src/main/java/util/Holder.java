package util;

/** Holds one instance, which may be set later or replaced. */
public class Holder<T> {
  private T instance;

  public T get() {
    return instance;
  }

  public void set(T instance) {
    this.instance = instance;
  }
}
