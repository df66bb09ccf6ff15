/*
 * Literal template text whose {NAME} placeholders are filled from the property map at render time.
 */
package com.talnora.android.followme.Template;

import java.util.Map;

public class TemplateRawChunk extends TemplateChunk {

    private String chunk;

    public TemplateRawChunk(String chunk) {
        this.chunk = chunk;
    }

    @Override
    public String renderWithVariables(Map<String, String> variables, String initialString) {
        // Example with NAME=Bo: "Hi {NAME}!" splits into "Hi " and "NAME}!", the latter into
        // "NAME" and "!", giving "Hi Bo!"; an unassigned name, or a '{' with no closing '}', is
        // copied back literally.
        String[] chunks= this.chunk.split("\\{");
        StringBuilder output = new StringBuilder(initialString);
        output.append(chunks[0]);
        String[] parts;
        String name;
        for (int i = 1; i < chunks.length; i++) {
            parts = chunks[i].split("\\}", -1);
            if (parts.length == 1) {
                output.append("{").append(chunks[i]);
            } else {
                name = parts[0];
                if (variables.containsKey(name)) output.append(variables.get(name));
                else output.append("{").append(name).append("}");
                for (int j = 1; j < parts.length; j++) {
                    if (j > 1) output.append("}");
                    output.append(parts[j]);
                }
            }
        }
        return output.toString();
    }

}
