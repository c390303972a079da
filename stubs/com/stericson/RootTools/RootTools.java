/*
 * Stand-in for RootTools (com.stericson.RootTools), which no registry serves. The root shell is
 * the system shell; root access is given when that shell runs as user 0.
 */
package com.stericson.RootTools;

import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.CommandCapture;
import com.stericson.RootTools.execution.Shell;

public class RootTools {
    private static final Shell SHELL = new Shell("sh");

    public static Shell getShell(boolean root) throws RootDeniedException {
        if (root && !isAccessGiven()) {
            throw new RootDeniedException("Root access was not given");
        }
        return SHELL;
    }

    public static boolean isAccessGiven() {
        try {
            CommandCapture id = new CommandCapture(0, "id -u");
            SHELL.add(id);
            return id.toString().trim().equals("0");
        } catch (Exception e) {
            return false;
        }
    }
}
