package com.syvilia.bridges.ea.core.internal.utils;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for retrieving values from the Windows registry. This class uses 'reg query' commands in a command line
 * to invoke the Windows Registry.
 */
public class WinRegistry {

    public static final String PROP_MOCK_REG_COMMAND = "eaBridgeRegScript";
    public static final String PATH_MOCK_EA_PATH_LIST = "EA_PATH_LIST";
    public static final String PATH_MOCK_EA_INSTALLATION = "EA_INSTALL_PATH";

    /**
     * Default registry command. For testing, it can be replaced by a script given in the
     * system property {@link #PROP_MOCK_REG_COMMAND}.
     * <p>
     * The script receives the same arguments like "reg" and is expected to print the same output.
     */
    private static final String REGISTRY_COMMAND = "reg";
    /**
     * Matches reg query output of the form "name    REG_SZ    value"; the group takes everything
     * after the type. Only REG_SZ entries match.
     */
    private static final Pattern REGISTRY_COMMAND_RESULT_PATTERN = Pattern.compile(".+\\s\\S+\\s{4,}REG_SZ(.*)", Pattern.DOTALL | Pattern.MULTILINE);

    public static String getValueFromRegistry(String keyPath, String keyName) throws IOException, InterruptedException {
        // Passing arguments as an array avoids shell splitting, so key paths with spaces stay one
        // argument.
        final String[] command = new String[] {getRegistryCommand(), "query", keyPath, "/v", keyName};
        final String[] envVars = getEnvVarsForRegistryCommand();

        final Process process = Runtime.getRuntime().exec(command, envVars);

        try {
            // Standard output is read to the end before waiting, so a full output pipe cannot stall
            // the child.
            String output = getStringOfStream(process.getInputStream());
            process.waitFor();
            int exitValue = process.exitValue();
            if (output != null && exitValue == 0) {
                Matcher matcher = REGISTRY_COMMAND_RESULT_PATTERN.matcher(output);
                if (matcher.matches()) {
                    final String value = matcher.group(1).trim();
                    // An empty value is reported as null, the same as a missing one.
                    return value.isEmpty() ? null : value;
                }
            }

            if (EABridgeActivator.DEBUG_MODE) {
                // Error output is read only in debug mode and only after the process has exited.
                final String err = getStringOfStream(process.getErrorStream());
                final String msg = "Failed to run: " + Arrays.toString(command) + " (return code: " + exitValue + ")"
                        + ((output == null || output.trim().isEmpty()) ? "" : "\nOutput:\n" + output)
                        + ((err == null ||  err.trim().isEmpty()) ? "" : "\nErrors:\n" + err);
                System.err.println("WindowsEAPaths.getValueFromRegistry() " + msg);
            }
            return null;
        } finally {
            process.destroy();
            process.getOutputStream().close();
            process.getInputStream().close();
            process.getErrorStream().close();
        }
    }

    private static String getStringOfStream(InputStream inputStream) throws IOException {
        // Uses the platform default charset; trim removes the trailing line break.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String readLine;
        final StringBuffer buffer = new StringBuffer();
        while ((readLine = reader.readLine()) != null) {
            buffer.append(readLine + "\n");
        }
        return buffer.toString().trim();
    }

    private static String getRegistryCommand() {
        final String scriptPath = System.getProperty(PROP_MOCK_REG_COMMAND);
        // A blank property falls back to the built-in reg command.
        return (scriptPath != null && !scriptPath.trim().isEmpty()) ? scriptPath : REGISTRY_COMMAND;
    }

    /**
     * For TEST!: Get environment variables for registry command. This is to test with shell script
     * instead of the built-in registry command line tool. In order to support manual and CI testing,
     * some environment variables must be passed to the command.
     *
     * @return the environment variables for the mock script, or <code>null</code> if the built-in
     *         registry command is used
     */
    private static String[] getEnvVarsForRegistryCommand() {
        // Null makes the child inherit this process's environment. A script gets only the two mock
        // variables, and an unset property is passed as the text "null".
        if (isRegCmdUsed()) {
            return null; // use application's/process' default environment variables
        } else {
            // Use environment variables to pass (mock) registry values
            return new String[] {
                "EA_INSTALL_PATH=" + System.getProperty(PATH_MOCK_EA_INSTALLATION),
                "EA_PATH_LIST=" + System.getProperty(PATH_MOCK_EA_PATH_LIST)
            };
        }
    }

    /**
     * True unless the property names a command other than reg.
     */
    public static boolean isRegCmdUsed() {
        return REGISTRY_COMMAND.equals(getRegistryCommand());
    }
}
