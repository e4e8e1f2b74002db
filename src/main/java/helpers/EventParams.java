package helpers;

import com.lanretro.joulebug.data.Pin;

import java.util.LinkedHashMap;

/**
 * The parameters of an analytics event about a pin: its id and name, plus whatever the caller
 * puts. Null values are left out.
 */
public class EventParams {
    private final LinkedHashMap<String, String> params = new LinkedHashMap<>();

    public EventParams(Pin pin) {
        if (pin != null) {
            put("pinID", pin.id);
            put("pinName", pin.name);
        }
    }

    public void put(String key, String value) {
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
