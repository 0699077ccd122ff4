/*
 * Adds the single boolean type expression used by loose systems.
 */
package stuff.ast.loose

trait BoolTypeNode extends LooseCore {

  case object BoolType extends TypeExpr

}
