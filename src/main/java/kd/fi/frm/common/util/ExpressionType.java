/*
 * The kind of expression being edited: a condition or a formula.
 */
package kd.fi.frm.common.util;

/**
 * 表达式类别：条件或公式
 */
public enum ExpressionType {
    Condition,
    Formula
}
