package fr.belmerix.gind.launcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Stand-in for the framework's console launcher: starts the runner with the configuration file
 * named by the first argument, prints its info, then reads the commands info, stop, start and quit
 * at the prompt until quit or the end of input, and ends the program.
 */
public abstract class AbstractLauncher {

    public abstract String getInfo();

    public abstract String getName();

    public abstract String getPromptName();

    public abstract void startRunner(Configuration conf) throws Exception;

    public abstract void stopRunner() throws Exception;

    public void launch(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: " + getName() + " <configuration.properties>");
            System.exit(2);
        }
        Configuration conf = new Configuration(args[0]);
        boolean running = false;
        try {
            startRunner(conf);
            running = true;
            System.out.println(getInfo());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String command;
            System.out.print(getPromptName() + "> ");
            while ((command = in.readLine()) != null && !command.trim().equals("quit")) {
                try {
                    switch (command.trim()) {
                        case "info" -> System.out.println(getInfo());
                        case "stop" -> {
                            stopRunner();
                            running = false;
                        }
                        case "start" -> {
                            if (!running) {
                                startRunner(conf);
                                running = true;
                            }
                            System.out.println(getInfo());
                        }
                        case "" -> { }
                        default -> System.out.println("Commands: info, stop, start, quit");
                    }
                } catch (Exception e) {
                    System.out.println(getName() + ": " + e.getMessage());
                }
                System.out.print(getPromptName() + "> ");
            }
            if (running) {
                stopRunner();
            }
        } catch (Exception e) {
            System.err.println(getName() + " failed: " + e.getMessage());
            System.exit(1);
        }
        // The server's notification executors keep threads alive: ending the program is done here
        System.exit(0);
    }
}
