package stuff.ast.core

/**
  * The shapes of expression trees: leaves and nodes with one, two, three or any number of
  * sub-expressions, each node named by its operator and optionally given type parameters.
  */
trait Core {

  trait Expr

  trait TypeExpr

  abstract class Leaf(val t: Any) extends Expr

  object Leaf {
    def unapply(l: Leaf): Option[Any] = Some(l.t)
  }

  abstract class LeafParam(val ta: List[TypeExpr]) extends Expr

  object LeafParam {
    def unapply(l: LeafParam): Option[List[TypeExpr]] = Some(l.ta)
  }

  case class Node1(f: String, k1: Expr) extends Expr
  case class Node1Param(f: String, ta: List[TypeExpr], k1: Expr) extends Expr
  case class Node11(f: String, k1: Expr, k2: Expr) extends Expr
  case class Node11Param(f: String, ta: List[TypeExpr], k1: Expr, k2: Expr) extends Expr
  case class Node111(f: String, k1: Expr, k2: Expr, k3: Expr) extends Expr
  case class Node111Param(f: String, ta: List[TypeExpr], k1: Expr, k2: Expr, k3: Expr) extends Expr
  case class NodeN(f: String, ks: List[Expr]) extends Expr
  case class NodeNParam(f: String, ta: List[TypeExpr], ks: List[Expr]) extends Expr
  case class NodeN1(f: String, ks: List[Expr], k: Expr) extends Expr
  case class Node1N(f: String, k: Expr, ks: List[Expr]) extends Expr

}

object Core extends Core
