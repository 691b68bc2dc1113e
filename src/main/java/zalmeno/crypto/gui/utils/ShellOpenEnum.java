package zalmeno.crypto.gui.utils;

/**
 * Shell commands that open a file with the desktop's default program; the file path is their argument.
 */
public enum ShellOpenEnum {
    XDGOPEN("xdg-open");

    private final String command;

    ShellOpenEnum(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}
