/*
 * Boolean literal leaves that print as true or false, with shared True and False values.
 */
package stuff.ast.loose

trait BoolLitNode extends LooseCore {

  case class BoolLit(b: Boolean) extends Leaf(b) with LitLike {
    override def toString = b.toString
  }

  object BoolLit {
    val True = BoolLit(true)
    val False = BoolLit(false)
  }

}
