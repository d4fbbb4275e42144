// Stand-in of the host platform's formula engine (kd.bos): hands on to Apache Commons JEXL 3.
package kd.bos.formula.platform.engine;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

/** Variables from the map; a data object's properties read by name, an entry by index. */
public class FormulaEngine {
    private static final Map<String, Object> FUNCTIONS = new HashMap<>();

    public static void registerFunctions(Object functions) {
        FUNCTIONS.put(null, functions);
    }

    public static Object runFormula(String formula, Map<String, Object> vars) {
        return new JexlBuilder().permissions(JexlPermissions.UNRESTRICTED).namespaces(FUNCTIONS).strict(true).create()
                .createExpression(formula).evaluate(new MapContext(vars));
    }
}
