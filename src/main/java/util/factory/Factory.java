/*
 * Produces new T instances and declares the reflection exceptions that ReflectionFactory can
 * raise.
 */
package util.factory;

public interface Factory<T> {
    T create() throws IllegalAccessException, InstantiationException;
}
