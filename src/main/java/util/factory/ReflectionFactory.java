/*
 * Builds each T by calling Class.newInstance on the stored class, which needs an accessible
 * no-argument constructor and returns a fresh object on every call.
 */
package util.factory;

public final class ReflectionFactory<T> implements Factory<T> {
    public final Class<? extends T> cls;

    public ReflectionFactory(Class<? extends T> cls) {
        this.cls = cls;
    }

    @Override
    public T create() throws IllegalAccessException, InstantiationException {
        return cls.newInstance();
    }
}
