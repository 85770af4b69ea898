/*
 * Collects the fields of a dialog into a JSObject under fixed keys such as "message", "title",
 * "btnPositive" and "showInputText", while the Promise it extends carries the user's answer back.
 * Each setter writes one key and returns this, so calls can be chained in any order; the Type is
 * kept in its own field and never written into the input object.
 */
package digital.layers.Portal.Async;

import com.getcapacitor.JSObject;

public class DialogAction<T> extends Promise<T> {
    public enum Type { PermissionRequest, Network, BarcodeScanning }
    private final JSObject input = new JSObject();
    public Type type;

    public JSObject getInput() {
        return input;
    }
    public DialogAction<T> setMessage(String text) {
        input.put("message", text);
        return this;
    }
    public DialogAction<T> setIcon(String text) {
        input.put("icon", text);
        return this;
    }
    public DialogAction<T> setIcon(int icon) {
        input.put("icon", icon);
        return this;
    }
    public DialogAction<T> setTitle(String text) {
        input.put("title", text);
        return this;
    }
    public DialogAction<T> setSubtitle(String text) {
        input.put("subtitle", text);
        return this;
    }
    public DialogAction<T> setNegativeAction(String text) {
        input.put("btnNegative", text);
        return this;
    }
    public DialogAction<T> setPositiveAction(String text) {
        input.put("btnPositive", text);
        return this;
    }
    /**
     * Sets the flag and its default text together so the two stay in step.
     */
    public DialogAction<T> withInputText(String defValue) {
        input.put("showInputText", true);
        input.put("defaultInputText", defValue);
        return this;
    }
    public DialogAction<T> setType(Type type) {
        this.type = type;
        return this;
    }
}
