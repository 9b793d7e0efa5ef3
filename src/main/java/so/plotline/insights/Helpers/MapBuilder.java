/*
 * Builds two-entry maps; LinkedHashMap keeps key order, and a repeated key keeps the second value.
 */
package so.plotline.insights.Helpers;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {
    public static Map<String, Object> of(String k1, Object v1, String k2, Object v2) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }
}
