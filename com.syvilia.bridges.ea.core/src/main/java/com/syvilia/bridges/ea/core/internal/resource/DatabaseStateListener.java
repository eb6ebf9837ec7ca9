/*
 * Empty default hooks that a subclass can override to react when the database is modified,
 * committed or rolled back.
 */
package com.syvilia.bridges.ea.core.internal.resource;

public abstract class DatabaseStateListener {

    void databaseModified() {
    }

    void databaseCommitted() {
    }

    void databaseRollback() {
    }

}
