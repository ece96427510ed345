package xdbc.trans.expression.column;

/**
 * 这里的column是指各种运算过之后得到的对象，在运算完之后，是虚拟的（现存于内存中）的
 * 与原来的datasource中的物理列定义不同。
 * 但是……严格来讲，这应该是“字段”的概念。
 *
 */
public class XColumn {

}
