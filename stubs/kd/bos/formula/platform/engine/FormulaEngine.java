// Stand-in of the host platform's formula engine (kd.bos): hands on to Apache Commons JEXL 3.
package kd.bos.formula.platform.engine;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

/**
 * Variables from the map; a data object's properties read by name, an entry by index. An unset
 * value counts as 0 in arithmetic, as the platform's number fields do.
 */
public class FormulaEngine {
    private static final Map<String, Object> FUNCTIONS = new HashMap<>();

    public static void registerFunctions(Object functions) {
        FUNCTIONS.put(null, functions);
    }

    public static Object runFormula(String formula, Map<String, Object> vars) {
        return new JexlBuilder().permissions(JexlPermissions.UNRESTRICTED).namespaces(FUNCTIONS).strict(true)
                .arithmetic(new JexlArithmetic(false)).create()
                .createExpression(formula).evaluate(new MapContext(vars));
    }
}
