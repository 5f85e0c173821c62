/*
 * Holds one Unity message (target object, method and payload) and stamps it with a number from a
 * static counter.
 */
package com.ixtenix.unity;

public class UnityMessageWrapper {
    private static int orderGenerator = 0;
    private String objectName;
    private String methodName;
    private String message;
    /**
     * The first wrapper gets 0, and each later one gets the next value, so the numbers follow
     * creation order.
     */
    public final int order;

    public UnityMessageWrapper(String objectName, String methodName, String message) {
        this.objectName = objectName;
        this.methodName = methodName;
        this.message = message;

        order = orderGenerator;
        orderGenerator++;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMessage() {
        return message;
    }
}
