package kd.imc.rim.common.utils;

/**
 * Evaluates the boolean expressions callers build from filter rows: true and false, !, &&, ||
 * (&& binds tighter than ||) and parentheses, with blanks allowed. Anything else, unbalanced
 * brackets included, throws IllegalArgumentException.
 */
public class ScriptUtils {

    private ScriptUtils() {
    }

    /** the value of the expression */
    public static boolean eval(String expression) {
        if (expression == null) {
            throw new IllegalArgumentException("no expression");
        }
        Parser p = new Parser(expression);
        boolean value = p.or();
        p.skipBlanks();
        if (p.pos != expression.length()) {
            throw p.error();
        }
        return value;
    }

    private static final class Parser {
        private final String s;
        private int pos;

        Parser(String s) {
            this.s = s;
        }

        boolean or() {
            boolean v = and();
            while (take("||")) {
                boolean r = and();
                v = v || r;
            }
            return v;
        }

        boolean and() {
            boolean v = unary();
            while (take("&&")) {
                boolean r = unary();
                v = v && r;
            }
            return v;
        }

        boolean unary() {
            if (take("!")) {
                return !unary();
            }
            if (take("(")) {
                boolean v = or();
                if (!take(")")) {
                    throw error();
                }
                return v;
            }
            if (take("true")) {
                return true;
            }
            if (take("false")) {
                return false;
            }
            throw error();
        }

        boolean take(String token) {
            skipBlanks();
            if (s.startsWith(token, pos)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        void skipBlanks() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        IllegalArgumentException error() {
            return new IllegalArgumentException("expression error at " + pos + ": " + s);
        }
    }
}
