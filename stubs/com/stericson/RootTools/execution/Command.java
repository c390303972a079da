/*
 * Stand-in for RootTools (com.stericson.RootTools), which no registry serves: a shell command
 * whose output lines are handed to output(), one call each.
 */
package com.stericson.RootTools.execution;

public abstract class Command {
    final int id;
    final String[] command;
    private volatile boolean finished = false;

    public Command(int id, String... command) {
        this.id = id;
        this.command = command;
    }

    public Command(int id, boolean handlerEnabled, String... command) {
        this(id, command);
    }

    public abstract void output(int id, String line);

    public abstract void commandOutput(int id, String line);

    public abstract void commandTerminated(int id, String reason);

    public abstract void commandCompleted(int id, int exitCode);

    public boolean isFinished() {
        return finished;
    }

    void finish() {
        finished = true;
    }
}
