/*
 * Builds an HTML form by filling blocks of a Template and drives that form inside a WebView
 * through javascript: URLs. The item methods assign the variables their block reads, parse the
 * specific block under main.item and then main.item, so each call appends one item in call order;
 * option blocks are parsed once per option before their container. createSubmitButton fills
 * main.submitbutton instead. Page values are changed with jQuery-style selector scripts, and
 * completeness checks come back through a bridge object registered as "Android" to the
 * JavascriptCallbacks listener.
 */
package com.talnora.android.followme.Template;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateForm {
    public interface JavascriptCallbacks {
        public void onCompleteCheck(boolean complete);
    }

    /**
     * Shared template whose property map carries over between calls, so a variable set for one
     * item stays visible to later items until it is reassigned.
     */
    Template tpl;
    Object javascriptInterface;
    WebView webview;
    JavascriptCallbacks callbacks;

    public TemplateForm(Template tpl) {
        this.tpl = tpl;
        this.webview = null;
        this.callbacks = null;
        this.javascriptInterface = new TemplateFormJavascriptInterface();
    }

    /**
     * Registers the bridge under the name "Android"; an injected object only appears to page
     * scripts after the next page load, so call this before loading the form.
     */
    public void setWebview(WebView view) {
        this.webview = view;
        this.webview.addJavascriptInterface(this.javascriptInterface, "Android");
    }

    /**
     * A null argument restores the default bridge; a replacement registered under the same name
     * also takes effect on the next page load.
     */
    public void setJavascriptInterface(Object o) {
        if (o == null) o = new TemplateFormJavascriptInterface();
        this.javascriptInterface = o;
        if (this.webview != null) {
            this.webview.addJavascriptInterface(this.javascriptInterface, "Android");
        }
    }

    public void setCallbacks(JavascriptCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setFormMethod(String method) {
        tpl.assign("FORMMETHOD", method);
    }

    public void setFormAction(String action) {
        tpl.assign("FORMACTION", action);
    }

    /**
     * The inner block is parsed first so the paragraph is in the item's buffer when main.item
     * copies it out; the reverse order would emit an empty item and carry the paragraph into the
     * next one.
     */
    public void createParagraph(String text) {
        tpl.assign("TEXT", text);
        tpl.parse("main.item.paragraph");
        tpl.parse("main.item");
    }

    public void createSingleline(String name, String placeholder, String value, boolean required) {
        createSingleline(name, null, placeholder, value, required);
    }

    public void createSingleline(String name, String inputType, String placeholder, String value, boolean required) {
        createSingleline(name, inputType, placeholder, value, null, required);
    }

    /**
     * Null or "default" becomes "text". ATTR is inserted as given, without HTML encoding, so it
     * can carry whole attribute markup; the other values are encoded, and REQUIRED renders as
     * "true" or "false".
     */
    public void createSingleline(String name, String inputType, String placeholder, String value, String attr, boolean required) {
        String type;
        if (inputType == null || inputType.equals("default")) type = "text";
        else type = inputType;

        tpl.assign("REQUIRED", Boolean.toString(required));
        tpl.assign("INPUTTYPE", escapeHtml(type));
        tpl.assign("NAME", escapeHtml(name));
        tpl.assign("PLACEHOLDER", placeholder == null ? "" : escapeHtml(placeholder));
        tpl.assign("VALUE", value == null ? "" : escapeHtml(value));
        tpl.assign("ATTR", attr == null ? "" : attr);
        tpl.parse("main.item.singleline");
        tpl.parse("main.item");
    }

    public void createMultiline(String name, String placeholder, String value, String attr, boolean required) {
        tpl.assign("REQUIRED", Boolean.toString(required));
        tpl.assign("NAME", escapeHtml(name));
        tpl.assign("PLACEHOLDER", placeholder == null ? "" : escapeHtml(placeholder));
        tpl.assign("VALUE", value == null ? "" : escapeHtml(value));
        tpl.assign("ATTR", attr == null ? "" : attr);
        tpl.parse("main.item.multiline");
        tpl.parse("main.item");
    }

    /**
     * The option block is parsed once per array entry, so options appear in array order; CHECKED
     * is "checked" only for the entry equal to selectedName, and a null selectedName checks none.
     */
    public void createSingleSelect(JSONArray options, String name, String caption, String selectedName, String attr, boolean required) throws JSONException {
        String option;

        tpl.assign("REQUIRED", Boolean.toString(required));
        // A null caption comes back null from escapeHtml, which removes CAPTION, so {CAPTION}
        // stays literal in the output.
        tpl.assign("CAPTION", escapeHtml(caption));
        for (int i = 0; i < options.length(); i++) {
            option = options.getString(i);
            tpl.assign("NAME", escapeHtml(name));
            tpl.assign("CHECKED", selectedName != null && selectedName.equals(option) ? "checked" : "");
            tpl.assign("LABEL", escapeHtml(option));
            tpl.assign("VALUE", escapeHtml(option));
            tpl.assign("ATTR", attr != null ? attr : "");
            tpl.parse("main.item.singleselect.option");
        }
        tpl.parse("main.item.singleselect");
        tpl.parse("main.item");
    }

    /**
     * selectedNames must be non-null, since it is copied without a check; membership is an exact
     * string match against each option.
     */
    public void createMultiSelect(JSONArray options, String name, String caption, String attr, String[] selectedNames, boolean required) throws JSONException {
        String option;
        List<String> selected = new ArrayList<String>();
        for (int i = 0; i < selectedNames.length; i++) selected.add(selectedNames[i]);

        tpl.assign("REQUIRED", Boolean.toString(required));
        tpl.assign("CAPTION", escapeHtml(caption));
        for (int i = 0; i < options.length(); i++) {
            option = options.getString(i);
            tpl.assign("NAME", escapeHtml(name));
            tpl.assign("CHECKED", selected.contains(option) ? "checked" : "");
            tpl.assign("LABEL", escapeHtml(option));
            tpl.assign("VALUE", escapeHtml(option));
            tpl.assign("ATTR", attr != null ? attr : "");
            tpl.parse("main.item.multiselect.option");
        }
        tpl.parse("main.item.multiselect");
        tpl.parse("main.item");

    }

    /**
     * ON is "on" or empty and VALUE is "true" or "false", the same pair that setToggleByName later
     * rewrites on the page as the class and the input value.
     */
    public void createToggle(String name, String label, String attr, boolean isOn, boolean required) {
        tpl.assign("REQUIRED", Boolean.toString(required));
        tpl.assign("LABEL", escapeHtml(label));
        tpl.assign("NAME", escapeHtml(name));
        tpl.assign("ON", isOn ? "on" : "");
        tpl.assign("VALUE", Boolean.toString(isOn));
        tpl.assign("ATTR", attr == null ? "" : attr);
        tpl.parse("main.item.toggle.option");
        tpl.parse("main.item.toggle");
        tpl.parse("main.item");
    }

    public void createButton(String label, String url) {
        tpl.assign("BUTTONTEXT", escapeHtml(label));
        tpl.assign("BUTTONURL", escapeHtml(url));
        tpl.parse("main.item.button");
        tpl.parse("main.item");
    }

    public void createSeparator(String label) {
        tpl.assign("TEXT", label == null ? "" : escapeHtml(label));
        tpl.parse("main.item.separator");
        tpl.parse("main.item");
    }

    public void createSubmitButton(String label) {
        tpl.assign("BUTTONTEXT", escapeHtml(label));
        tpl.parse("main.submitbutton");
    }

    // Encodes a plain text value for use in HTML content or a quoted attribute.
    private static String escapeHtml(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    // Escapes a value for use inside a quoted JavaScript string literal.
    private static String escapeJs(String s) {
        // Backslashes are doubled first so the backslashes added for quotes are not doubled again;
        // for example a'b becomes a\'b. String.valueOf turns null into the text "null".
        return String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Needs setWebview first, because webview is used here without a null check, and the page must
     * define $ with jQuery-style selectors.
     */
    public void setTextFieldByName(String name, String value) {
        this.webview.loadUrl("javascript:$(\"[name='" + escapeJs(name) + "']\").val('" + escapeJs(value) + "')");
    }

    public void setSingleselectByName(String name, String value) {
        // All inputs of the group are unchecked before the one with a matching value is checked,
        // so an unknown value leaves nothing selected.
        String deselectAll = "$(\"input[name='" + escapeJs(name) + "']\").each(function(){ this.checked = false; }); ";
        String selectOption = "$(\"input[name='" + escapeJs(name) + "'][value='" + escapeJs(value) + "']\").prop('checked', true); ";
        this.webview.loadUrl("javascript:(function(){ " + deselectAll + selectOption + "})()");
    }

    public void setMultiselectByName(String name, String[] values) {
        String deselectAll = "$(\"input[name='" + escapeJs(name) + "']\").each(function(){ this.checked = false; }); ";
        String selectOptions = "";
        for (String value: values) {
            selectOptions += "$(\"input[name='" + escapeJs(name) + "'][value='" + escapeJs(value) + "']\").prop('checked', true); ";
        }
        // An empty values array runs no script at all, so the current checks stay instead of being
        // cleared.
        if (selectOptions.length() > 0) this.webview.loadUrl("javascript:(function(){ " + deselectAll + selectOptions + "})()");
    }

    public void setToggleByName(String name, boolean on) {
        // toggleClass adds "on" when its second argument is the non-empty string and removes it
        // for the empty, falsy one.
        this.webview.loadUrl(
                "javascript:(function(){ var input = $(\"input[name='" + escapeJs(name) + "']\");" +
                        "input.val('" + Boolean.toString(on) + "');" +
                        "input.closest(\"a\").toggleClass(\"on\",\"" + (on ? "on" : "") + "\");" +
                        "})()"
        );
    }

    /**
     * The page's Template.formIsComplete() result is sent to Android.onCompleteCheck, which with
     * the default bridge reaches the registered callbacks; without a webview nothing runs.
     */
    public void checkFormComplete() {
        this.executeJavascript("Android.onCompleteCheck( Template.formIsComplete() );");
    }

    public void executeJavascript(String javascript) {
        if (this.webview != null) this.webview.loadUrl("javascript:" + javascript);
    }

    private class TemplateFormJavascriptInterface {
        @JavascriptInterface
        public void onCompleteCheck(boolean result) {
            if (callbacks != null) callbacks.onCompleteCheck(result);
        }
    }

    /**
     * Example: "p?x=1&x=2&y=a+b%2B" gives {"x":["1","2"],"y":"a b+"}. A '+' becomes a space before
     * percent-decoding, so an encoded plus survives, and a repeated key turns its string into an
     * array.
     */
    public static JSONObject getQueryParams(String url) throws JSONException {
        JSONObject params = new JSONObject();
        String[] urlParts = url.split("\\?");
        String key, value;
        String[] pair;
        if (urlParts.length > 1) {
            for (String s: urlParts[1].split("&")) {
                // Keys are not decoded, only the text up to a second '=' is kept as the value, and
                // every pair must contain '='.
                pair = s.split("=", -1);
                key = pair[0];
                value = Uri.decode(pair[1].replaceAll("\\+", " "));
                if (params.has(key)) {
                    Object existing = params.get(key);
                    if (existing instanceof JSONArray) {
                        ((JSONArray) existing).put(value);
                        params.put(key, existing);
                    } else if (existing instanceof String) {
                        JSONArray values = new JSONArray();
                        values.put(existing);
                        values.put(value);
                        params.put(key, values);
                    }
                } else {
                    params.put(key, value);
                }
            }
        }
        return params;
    }
}
