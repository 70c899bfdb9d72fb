/*
 * Stand-in for sromku's Simple Facebook (simple-fb 4.x), a sign-in service that is not rebuilt
 * here: the signed-in person's Facebook profile.
 */
package com.sromku.simple.fb.entities;

public class Profile {

    private final String id;

    public Profile(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
