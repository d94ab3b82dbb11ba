package app.calculator.keypad;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Holds a stack of stored operands and one pending operator; evaluate combines the top operand
 * with a new one.
 */
public class Calculator {

    public enum Operator {
        NONE, ADDITION, SUBTRACTION, MULTIPLICATION, DIVISION
    }

    // Private fields
    private final Stack<Double> operands;
    private Operator operator;

    public Calculator() {
        operands = new Stack<>();
        operator = Operator.NONE;
    }

    /**
     * Performs the arithmetic operation indicated by operator on
     * operand.
     * @param operand the operand on which to perform the operation
     * @return the calculation result if operands are available; otherwise the original input operand value
     * <p>
     * Note: In the case that the result of calculation is a negative value, the result will be converted to positive before returning
     */
    public double evaluate(double operand) {
        Double result;
        double value1;

        // Stack.pop throws on an empty stack. With nothing stored, the input comes back unchanged
        // (not made absolute) and the operator is kept.
        try {
            value1 = popOperand();
        } catch (EmptyStackException e) {
            return operand;
        }

        switch (operator) {
            case ADDITION:
                result = value1 + operand;
                break;
            case SUBTRACTION:
                result = value1 - operand;
                break;
            case MULTIPLICATION:
                result = value1 * operand;
                break;
            case DIVISION:
                // Double division by zero gives Infinity, or NaN for 0/0, never an exception.
                result = value1 / operand;
                break;
            // With NONE the popped operand is dropped and the input becomes the result.
            default:
                result = operand;
        }

        // reset after evaluation
        operator = Operator.NONE;

        // Example: stored 10, SUBTRACTION, evaluate(15) gives -5, returned as 5.
        operand = Math.abs(result);
        return operand;
    }

    // Helper functions
    public void clear() {
        operands.clear();
        operator = Operator.NONE;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public Operator getOperator() {
        return this.operator;
    }

    public void pushOperand(double operand) {
        operands.push(operand);
    }

    public boolean hasOperands() {
        return operands.size() > 0;
    }

    public double popOperand() {
        return operands.pop();
    }
}
