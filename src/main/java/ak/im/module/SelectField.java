package ak.im.module;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A field filled by choosing one of its values ("select").
 */
public class SelectField extends BaseField {
    @SerializedName("values")
    private List<String> values = new ArrayList<>();

    public List<String> getValues() {
        return values;
    }
}
