/*
 * Stand-in for the Bmob SDK's row base class: a table's rows are read into its subclasses.
 */
package cn.bmob.v3;

public class BmobObject {
}
