/*
 * Lets a stuff system carry constraint expressions: a stackable builder layer keeps Constraint
 * elements and forwards all others down the stack.
 */
package stuff.system.loose

trait StuffSystemConstraintsT extends StuffSystemT {
  case class Constraint(e: Expr) extends StuffElement

  trait Constraints extends StuffSystem {
    this: stuffSystem =>

    val constraints: List[Constraint]
  }

  trait ConstraintsBuilder extends StuffSystemBuilder {
    this: stuffSystemBuilder =>

    private var _constraints: List[Constraint] = Nil

    def constraints = _constraints

    // Collects constraints itself; every other element goes to the next builder in the stack
    abstract override def add(elem: stuffElement): stuffSystemBuilder = { elem match {
      // Prepending keeps the list newest first, so adding c1 then c2 yields List(c2, c1).
      case c: Constraint => _constraints = c :: _constraints
      case e => super.add(e)
    }; this }
  }

  type stuffSystemBuilder <: StuffSystemBuilder
  type stuffSystem <: StuffSystem
  type stuffElement <: StuffElement
}
