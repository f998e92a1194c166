/* Stand-in in stubs/: the start's steps; what the runner asks the device, Chrome or a peer app to do before or after the boot, by name. */
package host;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A step is named on the start's command line as {@code --before NAME[:ARG,ARG...]} (run before
 * the boot) or {@code --do NAME[:ARG,ARG...]} (run after Chrome received the package list). Each
 * area of the host registers its steps here; a step prints what came back.
 */
public final class Steps {
    /** One step: acts on the device with the given arguments. */
    public interface Step {
        void run(Device device, List<String> args) throws Exception;
    }

    private static final Map<String, Step> STEPS = new HashMap<>();

    static {
        AppsSteps.register();
        TaskSteps.register();
        ProvisioningSteps.register();
        PlayStoreSteps.register();
        InputSteps.register();
        IconShortcutSteps.register();
    }

    private Steps() {
    }

    static void register(String name, Step step) {
        STEPS.put(name, step);
    }

    /** Runs the step written as {@code NAME[:ARG,ARG...]}. */
    static void run(Device device, String spec) throws Exception {
        String[] nameAndArgs = spec.split(":", 2);
        Step step = STEPS.get(nameAndArgs[0]);
        if (step == null) {
            throw new IllegalArgumentException("Unknown step: " + nameAndArgs[0]
                    + "; known: " + STEPS.keySet());
        }
        step.run(device, nameAndArgs.length > 1
                ? Arrays.asList(nameAndArgs[1].split(",", -1)) : List.of());
    }
}
