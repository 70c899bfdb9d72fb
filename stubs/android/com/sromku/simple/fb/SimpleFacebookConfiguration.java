/*
 * Stand-in for sromku's Simple Facebook (simple-fb 4.x), a sign-in service that is not rebuilt
 * here: the settings of logins. With no Facebook to reach, only the permissions are kept.
 */
package com.sromku.simple.fb;

import java.util.Arrays;
import java.util.List;

public class SimpleFacebookConfiguration {

    final List<Permission> permissions;

    private SimpleFacebookConfiguration(List<Permission> permissions) {
        this.permissions = permissions;
    }

    public static class Builder {
        private Permission[] permissions = {};

        public Builder setAppId(String appId) {
            return this;
        }

        public Builder setNamespace(String namespace) {
            return this;
        }

        public Builder setPermissions(Permission[] permissions) {
            this.permissions = permissions;
            return this;
        }

        public SimpleFacebookConfiguration build() {
            return new SimpleFacebookConfiguration(Arrays.asList(permissions));
        }
    }
}
