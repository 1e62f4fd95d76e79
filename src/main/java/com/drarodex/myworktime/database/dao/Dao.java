/*
 * Basic row operations for one entity type: insert, update, remove, lookup and listing.
 */
package com.drarodex.myworktime.database.dao;

public interface Dao<T> {

    long insert(String[] args);
    void update(T t);
    void remove(long id);
    T get(long id);
    T[] getAll();
}
