package ak.im.module;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The definition of an approval workflow: its id, name and icon, its form's fields in order
 * (keyed by field id), and its kind: the levelled approval of the 61 institute (is61Suo) or the
 * document approval with signatures (docApprovalAndSignature).
 */
public class BaseWorkflow {
    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName(value = "icon_url", alternate = {"iconurl", "icon"})
    private String iconUrl;

    @SerializedName("fields")
    @JsonAdapter(FieldsDeserializer.class)
    private LinkedHashMap<String, BaseField> fields;

    @SerializedName("is_61suo")
    private boolean is61Suo;

    @SerializedName("doc_approval_and_signature")
    private boolean docApprovalAndSignature;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public LinkedHashMap<String, BaseField> getFields() {
        return fields;
    }

    public boolean is61Suo() {
        return is61Suo;
    }

    public boolean isDocApprovalAndSignature() {
        return docApprovalAndSignature;
    }

    @Override
    public String toString() {
        return "BaseWorkflow{id=" + id + ", name=" + name + ", is61Suo=" + is61Suo
                + ", docApprovalAndSignature=" + docApprovalAndSignature + ", fields=" + fields + "}";
    }

    /** The field class of a field type. */
    static Class<? extends BaseField> fieldClass(String type) {
        if (type == null) return BaseField.class;
        switch (type) {
            case "input":
                return InputField.class;
            case "textarea":
                return TextAreaField.class;
            case "select":
                return SelectField.class;
            case "user":
                return UserField.class;
            case "department":
                return DepartmentField.class;
            case "datetime":
                return DateTimeField.class;
            case "attachment":
                return AttachField.class;
            default:
                return BaseField.class;
        }
    }

    /**
     * Reads the fields (a JSON array of field objects, or an object of them by id) into the
     * subclass of each one's type, keeping their order.
     */
    static class FieldsDeserializer implements JsonDeserializer<LinkedHashMap<String, BaseField>> {
        @Override
        public LinkedHashMap<String, BaseField> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            LinkedHashMap<String, BaseField> result = new LinkedHashMap<>();
            if (json == null || json.isJsonNull()) return result;
            if (json.isJsonArray()) {
                JsonArray array = json.getAsJsonArray();
                for (JsonElement e : array) {
                    add(result, null, e, context);
                }
            } else if (json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                    add(result, e.getKey(), e.getValue(), context);
                }
            }
            return result;
        }

        private void add(LinkedHashMap<String, BaseField> result, String key, JsonElement e, JsonDeserializationContext context) {
            if (!e.isJsonObject()) return;
            JsonObject o = e.getAsJsonObject();
            JsonElement type = o.get("type");
            BaseField field = context.deserialize(o, fieldClass(type != null && type.isJsonPrimitive() ? type.getAsString() : null));
            if (field.id == null) field.id = key;
            if (field.id != null) result.put(field.id, field);
        }
    }
}
