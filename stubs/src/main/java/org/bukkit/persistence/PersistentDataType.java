// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit.persistence;

public final class PersistentDataType<T> {
    public static final PersistentDataType<Byte> BYTE = new PersistentDataType<>();

    private PersistentDataType() {
    }
}
