package ak.im.module;

import com.google.gson.annotations.SerializedName;

/**
 * A field of an approval workflow's form, as the workflow definition gives it: its id (the key
 * its value is submitted under), the name shown, its type ("input", "textarea", "select", "user",
 * "department", "datetime", "attachment") and whether it must be filled. BaseWorkflow reads each
 * field into the subclass of its type.
 */
public class BaseField {
    @SerializedName("id")
    protected String id;

    @SerializedName("name")
    protected String name;

    @SerializedName("type")
    protected String type;

    @SerializedName("required")
    protected boolean required;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isRequired() {
        return required;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", name=" + name + ", type=" + type + ", required=" + required + "}";
    }
}
