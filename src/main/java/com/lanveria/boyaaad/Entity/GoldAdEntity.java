/*
 * Holds a task state and a task length as two int fields that default to 0 and are public as well
 * as reachable through getters and setters.
 */
package com.lanveria.boyaaad.Entity;

public class GoldAdEntity {
    public int taskState;
    public int taskLength;

    public int getTaskState() {
        return taskState;
    }

    public void setTaskState(int taskState) {
        this.taskState = taskState;
    }

    public int getTaskLength() {
        return taskLength;
    }

    public void setTaskLength(int taskLength) {
        this.taskLength = taskLength;
    }

}
