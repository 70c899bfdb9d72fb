/*
 * Stand-in for sromku's Simple Facebook (simple-fb 4.x), a sign-in service that is not rebuilt
 * here: the permissions a login asks for.
 */
package com.sromku.simple.fb;

public enum Permission {
    EMAIL
}
