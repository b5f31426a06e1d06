/*
 * Converter bound to the agent_name placeholder.
 */
package com.lanvonix.core.logging.core.converters;

import com.lanvonix.core.logging.core.Converter;
import com.lanvonix.core.logging.core.em.LogEvent;

public class AgentNameConverter implements Converter {
    @Override
    public String convert(LogEvent logEvent) {
        // Every event renders as an empty string, so the placeholder contributes no text.
        return "";
    }

    @Override
    public String getKey() {
        return "agent_name";
    }
}
