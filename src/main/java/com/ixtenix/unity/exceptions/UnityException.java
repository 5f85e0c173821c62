/*
 * Turns a Unity (C#) stack trace string into a Java RuntimeException whose stack trace is rebuilt
 * line by line. Each line is first matched against the full pattern (class, method, file, line
 * number), then against a class-and-method fallback, and otherwise gets placeholder values. If any
 * line falls short of the full pattern, the exception carries the raw trace as its message instead
 * of the given message.
 */
package com.ixtenix.unity.exceptions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnityException extends RuntimeException {

    private static Pattern csStackTraceLinePattern = Pattern.compile("(.*)\\.(.*?)\\s*\\(.*\\).*/([^/]*).*\\.cs\\s*:\\s*([0-9]+)\\s*\\)\\s*");
    private static Pattern unknownFilePattern = Pattern.compile("(.*)\\.(.*?)\\s*\\(.*");

    public static UnityException getUnityException(String exceptionMessage, String unityStackTrace) {

        String[] stackLines = unityStackTrace.split("\r\n|\r|\n");
        boolean isStackUnparsed = false;
        StackTraceElement[] newStack = new StackTraceElement[stackLines.length];
        for (int i = 0; i < newStack.length; i++) {
            Matcher matcher = csStackTraceLinePattern.matcher(stackLines[i]);
            String clsName = "UnparsedCls";
            String methodName = "UnparsedMethod";
            String fileName = "UnparsedFile";
            // These placeholders remain for any field the matching pattern does not supply, so a
            // fallback match keeps "UnparsedFile" and -99.
            String lineNumber = "-99";
            if (matcher.find()) {
                try {
                    clsName = matcher.group(1);
                    methodName = matcher.group(2);
                    fileName = matcher.group(3);
                    lineNumber = matcher.group(4);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    isStackUnparsed = true;
                }
            } else {
                Matcher unparsedMatcher = unknownFilePattern.matcher(stackLines[i]);
                if (unparsedMatcher.find()) {
                    try {
                        clsName = unparsedMatcher.group(1);
                        methodName = unparsedMatcher.group(2);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        isStackUnparsed = true;
                    }
                } else {
                    isStackUnparsed = true;
                }
            }
            newStack[i] = new StackTraceElement(clsName, methodName, fileName, Integer.parseInt(lineNumber));
        }

        UnityException unityException;
        // The raw trace is used as the message so that unparsed lines remain readable.
        if (isStackUnparsed) {
            unityException = new UnityException(unityStackTrace, newStack);
        } else {
            unityException = new UnityException(exceptionMessage, newStack);
        }
        return unityException;
    }

    private static final long serialVersionUID = 1L;

    private UnityException(String detailMessage, StackTraceElement[] unparsedStack) {
        super(detailMessage);
        this.setStackTrace(unparsedStack);
    }
}
