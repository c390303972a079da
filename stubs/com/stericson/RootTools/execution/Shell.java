/*
 * Stand-in for RootTools (com.stericson.RootTools), which no registry serves: runs each command
 * it is given, in order, in the system shell, and hands its output lines to the command.
 */
package com.stericson.RootTools.execution;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Shell {
    private final String shell;

    public Shell(String shell) {
        this.shell = shell;
    }

    public synchronized Command add(Command command) throws IOException {
        for (String line : command.command) {
            Process process = new ProcessBuilder(shell, "-c", line).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String out;
                while ((out = reader.readLine()) != null) {
                    command.output(command.id, out);
                }
            }
            try {
                command.commandCompleted(command.id, process.waitFor());
            } catch (InterruptedException e) {
                command.commandTerminated(command.id, e.getMessage());
                Thread.currentThread().interrupt();
            }
        }
        command.finish();
        return command;
    }
}
