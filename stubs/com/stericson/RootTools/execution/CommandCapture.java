/*
 * Stand-in for RootTools (com.stericson.RootTools), which no registry serves: a command whose
 * output is collected in a string.
 */
package com.stericson.RootTools.execution;

public class CommandCapture extends Command {
    private final StringBuilder sb = new StringBuilder();

    public CommandCapture(int id, String... command) {
        super(id, command);
    }

    public CommandCapture(int id, boolean handlerEnabled, String... command) {
        super(id, handlerEnabled, command);
    }

    @Override
    public void output(int id, String line) {
        sb.append(line).append('\n');
    }

    @Override
    public void commandOutput(int id, String line) {
    }

    @Override
    public void commandTerminated(int id, String reason) {
    }

    @Override
    public void commandCompleted(int id, int exitCode) {
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
