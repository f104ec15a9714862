package com.norvivia.shell.util;

/**
 * A Runnable that carries one value: the caller sets it before run, and run reads it.
 */
public abstract class RunnableWithParam implements Runnable {
    private Object data;

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
