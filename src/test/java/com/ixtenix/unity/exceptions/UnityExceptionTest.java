/*
 * Checks that UnityException turns a Unity message and frame text into a Java exception with
 * parsed stack frames.
 */
package com.ixtenix.unity.exceptions;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnityExceptionTest {
    @Test
    public void gameExceptionBecomesJavaExceptionWithItsFrames() {
        UnityException e = UnityException.getUnityException("NullReferenceException: no player",
                "Game.Player.Jump (Int32 height) (at Assets/Scripts/Player.cs:42)\nGame.Level.Update ()");

        assertEquals("NullReferenceException: no player", e.getMessage());
        StackTraceElement[] frames = e.getStackTrace();
        assertEquals(2, frames.length);
        assertEquals(new StackTraceElement("Game.Player", "Jump", "Player", 42), frames[0]);
        // A frame without an "(at file:line)" part gets file "UnparsedFile" and line −99.
        assertEquals(new StackTraceElement("Game.Level", "Update", "UnparsedFile", -99), frames[1]);
    }
}
