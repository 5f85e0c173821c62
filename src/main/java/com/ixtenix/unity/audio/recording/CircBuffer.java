package com.ixtenix.unity.audio.recording;

import java.lang.reflect.Array;

public class CircBuffer<E> {

    private E[] data;
    private int head;
    private int tail;
    private Class<E> clazz;

    @SuppressWarnings("unchecked")
    public CircBuffer(Class<E> aClass, int size) {
        clazz = aClass;
        if (size <= 0) {
            throw new IllegalStateException();
        }

        data = (E[]) Array.newInstance(aClass, size);
    }

    public synchronized void push(E e) {
        data[head] = e;
        // Advancing head onto tail means the buffer was full, so the oldest element is dropped by
        // clearing its slot and moving tail along; capacity holds size-1 unread items.
        head = (head + 1) % data.length;

        if (tail == head) {
            data[tail] = null;
            tail = (tail + 1) % data.length;
        }
    }

    public synchronized E pop() {
        E real = null;
        if (data[tail] != null) {
            real = data[tail];
            data[tail] = null;
            // Popping the last item leaves tail on head, so isEmpty() becomes true again.
            if (tail != head) { // stay put once the last one has been taken
                tail = (tail + 1) % data.length;
            }
        }

        return real;
    }

    public synchronized E peek() {
        return data[tail];
    }

    public synchronized boolean isEmpty() {
        return tail == head;
    }

    @SuppressWarnings("unchecked")
    public synchronized void clear() {
        // A fresh array drops every held reference, so pop() and peek() see null afterwards.
        data = (E[]) Array.newInstance(clazz, data.length);
        head = 0;
        tail = 0;
    }
}
