// Stand-in for the kd.bos platform: evaluates true/false formulas joined by AND and OR.
package kd.bos.formula;

import kd.bos.exception.KDBizException;

/**
 * Formula engine. Only boolean formulas are understood: the words {@code true} and
 * {@code false} joined by {@code AND} and {@code OR}, separated by whitespace, with AND binding
 * before OR. For example {@code " true AND false  OR  true "} gives {@code true}.
 */
public final class FormulaEngine {

    private FormulaEngine() {
    }

    /**
     * Evaluates a boolean formula.
     *
     * @param expr the formula text
     * @return a {@link Boolean}
     * @throws KDBizException when the text is empty, has an unknown word, or operands and
     *         operators do not alternate
     */
    public static Object execExcelFormula(String expr) {
        if (expr == null || expr.trim().isEmpty()) {
            throw new KDBizException("Empty formula");
        }
        String[] tokens = expr.trim().split("\\s+");
        // Sum of products: anyTrue collects finished AND-groups, group is the one being built.
        boolean anyTrue = false;
        boolean group = operand(tokens[0], expr);
        for (int i = 1; i < tokens.length; i += 2) {
            String operator = tokens[i];
            if (!"AND".equals(operator) && !"OR".equals(operator)) {
                throw new KDBizException("Expected AND or OR but found '" + operator + "' in formula: " + expr);
            }
            if (i + 1 == tokens.length) {
                throw new KDBizException("Formula ends with an operator: " + expr);
            }
            boolean next = operand(tokens[i + 1], expr);
            if ("AND".equals(operator)) {
                group = group && next;
            } else {
                anyTrue = anyTrue || group;
                group = next;
            }
        }
        return anyTrue || group;
    }

    private static boolean operand(String token, String expr) {
        switch (token) {
            case "true":
                return true;
            case "false":
                return false;
            default:
                throw new KDBizException("Expected true or false but found '" + token + "' in formula: " + expr);
        }
    }
}
