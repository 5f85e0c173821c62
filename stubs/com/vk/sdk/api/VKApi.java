/* Stand-in for the VK SDK's com.vk.sdk.api.VKApi: a() users, b() friends, f() groups, each making a request. */
package com.vk.sdk.api;

public class VKApi {
    public static class Method {
        private final String name;

        Method(String name) {
            this.name = name;
        }

        public VKRequest a(VKParameters parameters) {
            return new VKRequest(name, parameters);
        }
    }

    /** users.get: the signed-in player. */
    public static Method a() {
        return new Method("users.get");
    }

    /** friends.getAppUsers: the player's friends who use the app. */
    public static Method b() {
        return new Method("friends.getAppUsers");
    }

    /** groups.join: joins the group group_id. */
    public static Method f() {
        return new Method("groups.join");
    }
}
