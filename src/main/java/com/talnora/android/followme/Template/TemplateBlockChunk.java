/*
 * Holds a block's children and a buffer of rendered copies; the nameless instance serves as the
 * root of the tree.
 */
package com.talnora.android.followme.Template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TemplateBlockChunk extends TemplateChunk {

    private String output;
    private List<TemplateChunk> contents;

    public TemplateBlockChunk() {
        this.output = "";
        this.contents = new ArrayList<TemplateChunk>();
    }

    public TemplateBlockChunk(String name) {
        super(name);
        this.output = "";
        this.contents = new ArrayList<TemplateChunk>();
    }

    public void addContent(TemplateChunk content) {
        this.contents.add(content);
    }

    public List<TemplateChunk> getContents() {
        return this.contents;
    }

    public String getOutput() {
        return this.output;
    }

    /**
     * Appends one rendering of every child to the buffer; a child block contributes and clears its
     * own buffer, so each call adds another copy rather than replacing the last.
     */
    public void prepareWithProperties(Map<String,String> properties) {
        for (TemplateChunk chunk: this.contents) {
            this.output = chunk.renderWithVariables(properties, this.output);
        }
    }

    @Override
    public String renderWithVariables(Map<String, String> variables, String initialString) {
        String renderedString = initialString + this.output;
        this.output = "";
        return renderedString;
    }
}
