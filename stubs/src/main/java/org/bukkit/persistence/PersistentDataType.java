// Stand-in of the Paper API: value types of a persistent data container.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);
    PersistentDataType<Long, Long> LONG = new Primitive<>(Long.class);

    Class<P> getPrimitiveType();
    Class<C> getComplexType();

    /** A type whose stored and used values are the same class. */
    final class Primitive<T> implements PersistentDataType<T, T> {
        private final Class<T> type;

        private Primitive(Class<T> type) { this.type = type; }

        @Override public Class<T> getPrimitiveType() { return type; }
        @Override public Class<T> getComplexType() { return type; }
    }
}
