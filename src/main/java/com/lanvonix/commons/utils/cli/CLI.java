package com.lanvonix.commons.utils.cli;

import com.lanvonix.commons.utils.cli.annotations.Option;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

/**
 * Parses the agent argument string and injects it through {@link Option} setters.
 */
public class CLI {

    /**
     * Splits on a comma only when "name=" follows, so values may contain commas, e.g. "a=1,2,b=3"
     * gives "a=1,2" and "b=3". The same rule as AgentConfig's OPTION_SPLIT.
     */
    private static final Pattern OPTION_SPLIT = Pattern.compile(",(?=[a-zA-Z0-9_\\-]+=)");

    /**
     * Parses "key=value" pairs joined by commas. Each pair splits at its first '=', so a value may
     * hold '=' too. A part without '=' (only possible before the first key) is skipped. Null or
     * empty input gives empty options.
     */
    public TypedOptions parse(String args) {
        TypedOptions options = new TypedOptions();
        if (args == null || args.isEmpty()) {
            return options;
        }
        // A comma stays in the value unless a key follows; a key with other characters does not
        // start a pair, e.g. "x=1,a.b=2" is one pair with value "1,a.b=2".
        for (String pair : OPTION_SPLIT.split(args)) {
            int eq = pair.indexOf('=');
            // eq == 0 is an empty key ("=v"), skipped like a part without '='.
            if (eq <= 0) {
                continue;
            }
            // The key is trimmed, the value is kept exactly, spaces included.
            options.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
        }
        return options;
    }

    /**
     * Calls every public method of the target annotated with {@link Option} whose key was given,
     * passing the option's value. Options not given leave their setter uncalled; unknown keys are
     * ignored.
     */
    public void inject(Object target, TypedOptions options) throws InvocationTargetException, IllegalAccessException {
        // getMethods includes inherited public methods, so annotated setters of superclasses are
        // called too, in no fixed order.
        for (Method method : target.getClass().getMethods()) {
            Option option = method.getAnnotation(Option.class);
            if (option != null && options.has(option.key())) {
                // The setter must take exactly one String; another signature makes invoke throw
                // IllegalArgumentException.
                method.invoke(target, options.get(option.key()));
            }
        }
    }
}
