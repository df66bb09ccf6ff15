/*
 * Base for template pieces: an optional name used for path lookup, and a render step that appends
 * its output to a given prefix.
 */
package com.talnora.android.followme.Template;

import java.util.Map;

public abstract class TemplateChunk {

    protected String name;

    public TemplateChunk() {
        this.name = null;
    }

    public TemplateChunk(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public abstract String renderWithVariables(Map<String, String> variables, String initialString);

}
