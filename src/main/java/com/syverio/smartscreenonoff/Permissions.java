/*
 * Holds the permission name string for acting across device users.
 */
package com.syverio.smartscreenonoff;

public final class Permissions {

    public static final class InteractPermissions {

        public static final String INTERACT_ACROSS_USERS_PERMISSION = "android.permission.INTERACT_ACROSS_USERS_FULL";

    }
}
