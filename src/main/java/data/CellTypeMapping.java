/*
 * Declares an empty abstract class in the data package with no members.
 */
package data;

abstract class CellTypeMapping {
}
