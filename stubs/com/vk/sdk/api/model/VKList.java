/* Stand-in for the VK SDK's com.vk.sdk.api.model.VKList: a parsed list; a(i) is item i. */
package com.vk.sdk.api.model;

import java.util.ArrayList;

public class VKList<T> extends ArrayList<T> {
    public T a(int index) {
        return get(index);
    }
}
