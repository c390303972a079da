/*
 * Runs ls -l on a path through RootTools. Each listing line handed to output becomes a DirEntry
 * appended to the list the caller supplies. Only output does any work; the other callbacks ignore
 * their events.
 */
package com.melnozo.model.utils;

import com.stericson.RootTools.execution.Command;

import java.util.List;

public class LsCommand extends Command {

    public LsCommand(int id, String path, List<DirEntry> dir) {
        // The path is appended to the shell command as given.
        super(id, new String[]{"ls -l " + path});
        this.dir = dir;
    }

    private List<DirEntry> dir;

    @Override
    public void output(int id, String line) {
        // The "total" line of the listing names no entry.
        if (line.startsWith("total ")) {
            return;
        }
        // For example, a line starting "drwxr-x---" and ending "data" yields entry data marked as
        // a directory. The last field is taken as the name.
        String[] fields = line.split("\\s+");
        dir.add(new DirEntry(fields[fields.length-1], fields[0].startsWith("d")));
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

    public class DirEntry {
        private String name;
        boolean directory;

        DirEntry(String name, boolean directory) {
            this.name = name;
            this.directory = directory;
        }

        String getName() {
            return name;
        }

        boolean isDirectory() {
            return directory;
        }
    }
}
