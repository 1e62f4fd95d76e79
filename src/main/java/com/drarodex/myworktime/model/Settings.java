/*
 * Value object pairing a settings_table row's id with its name; both are set once in the
 * constructor and never changed, as there are no setters.
 */
package com.drarodex.myworktime.model;

/**
 * A row of settings_table: its id and name.
 */
public class Settings {
    private int id;
    private String name;

    public Settings(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
