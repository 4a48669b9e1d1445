/*
 * Stand-in for the arity expression engine's Symbols (org.javia.arity), which no registry serves.
 * It has only the members the calculator calls and hands the parsing and evaluation to exp4j.
 */
package org.javia.arity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.function.Function;
import net.objecthunter.exp4j.operator.Operator;

public class Symbols {

    private static final Operator[] OPERATORS = {
        // exp4j's own division throws on a zero divisor; a calculator shows ±Infinity or NaN.
        new Operator("/", 2, true, Operator.PRECEDENCE_DIVISION) {
            public double apply(double... args) {
                return args[0] / args[1];
            }
        },
        new Operator("%", 1, true, Operator.PRECEDENCE_POWER + 1) {
            public double apply(double... args) {
                return args[0] / 100;
            }
        },
        new Operator("!", 1, true, Operator.PRECEDENCE_POWER + 1) {
            public double apply(double... args) {
                if (args[0] < 0 || args[0] != Math.floor(args[0])) {
                    return Double.NaN;
                }
                double factorial = 1;
                for (int i = 2; i <= args[0] && factorial < Double.POSITIVE_INFINITY; i++) {
                    factorial *= i;
                }
                return factorial;
            }
        }
    };

    private final List<Function> functions = new ArrayList<Function>();

    public Symbols() {
        function("log", Math::log10);
        function("ln", Math::log);
        function("asinh", x -> Math.log(x + Math.sqrt(x * x + 1)));
        function("acosh", x -> Math.log(x + Math.sqrt(x * x - 1)));
        function("atanh", x -> 0.5 * Math.log((1 + x) / (1 - x)));
        function("sind", x -> Math.sin(Math.toRadians(x)));
        function("cosd", x -> Math.cos(Math.toRadians(x)));
        function("tand", x -> Math.tan(Math.toRadians(x)));
        function("asind", x -> Math.toDegrees(Math.asin(x)));
        function("acosd", x -> Math.toDegrees(Math.acos(x)));
        function("atand", x -> Math.toDegrees(Math.atan(x)));
    }

    public double eval(String expression) throws SyntaxException {
        try {
            return build(expression).evaluate();
        } catch (RuntimeException e) {
            throw new SyntaxException(e.getMessage());
        }
    }

    /** Compiles a one-variable definition such as "sing(x)=sin(x*pi/200)". */
    public Function compileWithName(String source) throws SyntaxException {
        try {
            int open = source.indexOf('(');
            final String parameter = source.substring(open + 1, source.indexOf(')')).trim();
            final Expression body = build(source.substring(source.indexOf('=') + 1), parameter);
            return new Function(source.substring(0, open).trim(), 1) {
                public double apply(double... args) {
                    return body.setVariable(parameter, args[0]).evaluate();
                }
            };
        } catch (RuntimeException e) {
            throw new SyntaxException(e.getMessage());
        }
    }

    public void define(Function function) {
        functions.add(function);
    }

    private void function(String name, final DoubleUnaryOperator operator) {
        define(new Function(name, 1) {
            public double apply(double... args) {
                return operator.applyAsDouble(args[0]);
            }
        });
    }

    private Expression build(String expression, String... variables) {
        // Euler's e straight after a number is a factor, not the start of an exponent ("2e+1").
        String text = expression.replace('\u2212', '-').replace('\u00D7', '*').replace('\u00F7', '/')
                .replaceAll("(?<=[0-9.])e", "*e");
        return new ExpressionBuilder(text).functions(functions).operator(OPERATORS).variables(variables).build();
    }
}
