/*
 * Parses text marked with <!-- BEGIN: name --> and <!-- END: name --> comments into a tree of
 * named blocks, then renders it by accumulation. Callers assign values, call parse on a dotted
 * block path to append one filled-in copy of that block to its buffer, and finally call out.
 * Parsing a child several times before its parent yields repeated rows, because the parent takes
 * and clears each child buffer when it is parsed. Assigned values persist across parses until they
 * are reassigned or removed.
 */
package com.talnora.android.followme.Template;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class Template {

    private Map<String, String> properties;
    private TemplateBlockChunk tree;

    public Template(String templateString) {
        initTree(templateString);
    }

    public Template(InputStreamReader inputStream) throws IOException {
        StringBuilder templateString = new StringBuilder();
        int ch;
        while ((ch = inputStream.read()) != -1) templateString.append((char)ch);
        initTree(templateString.toString());
    }

    public void assign(String key) {
        assign(key, null);
    }

    /**
     * A null value removes the key, so a later render leaves {key} in place instead of
     * substituting it.
     */
    public void assign(String key, String value) {
        if (value != null) properties.put(key, value);
        else if (properties.containsKey(key)) properties.remove(key);
    }

    /**
     * Each path segment picks the first direct child block with that name, so "main.item" descends
     * root, then main, then item; an unknown segment makes the call return without rendering
     * anything.
     */
    public void parse(String blockName) {
        String[] pathParts = blockName.split("\\.");
        TemplateBlockChunk current = tree;
        for (String name: pathParts) {
            TemplateBlockChunk next = null;
            for (TemplateChunk child: current.getContents()) {
                if (name.equals(child.getName()) && child instanceof TemplateBlockChunk) {
                    next = (TemplateBlockChunk) child;
                    break;
                }
            }

            if (next == null) return;
            else current = next;
        }
        current.prepareWithProperties(properties);
    }

    public String out() {
        tree.prepareWithProperties(properties);
        return tree.getOutput();
    }

    private void initTree(String templateString) {
        this.properties = new HashMap<String, String>();
        this.tree = new TemplateBlockChunk();

        String[] chunks = templateString.split("<!--");
        // The text before the first comment is content of the root, not a comment body.
        chunks[0] = "-->" + chunks[0];
        Stack<TemplateBlockChunk> blockStack = new Stack<TemplateBlockChunk>();
        blockStack.push(tree);
        // Pieces look like "body-->text": BEGIN or END in the body opens or closes a block before
        // the text is added, so text after BEGIN lands inside the new block and text after END
        // lands in the parent.
        for (String s: chunks) {
            String[] parts = s.split("-->");
            if (parts.length == 0) continue;

            String[] commandParts = parts[0].split(":");
            String command = commandParts[0].trim();
            if ("BEGIN".equals(command)) {
                TemplateBlockChunk subsection = new TemplateBlockChunk(commandParts[1].trim());
                blockStack.peek().addContent(subsection);
                blockStack.push(subsection);
            } else if ("END".equals(command)) {
                blockStack.pop();
            }

            StringBuilder blockContent = new StringBuilder();
            for (int i = 1; i < parts.length; i++) {
                if (i > 1) blockContent.append("-->");
                blockContent.append(parts[i]);
            }
            TemplateRawChunk content = new TemplateRawChunk(blockContent.toString());
            blockStack.peek().getContents().add(content);
        }
    }

}
