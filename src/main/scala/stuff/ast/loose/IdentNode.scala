/*
 * Named identifier leaves, which print as their bare name.
 */
package stuff.ast.loose

trait IdentNode extends LooseCore {

  case class Ident(name: String) extends Leaf(name) with IdentLike {
    override def toString = name
  }

}
