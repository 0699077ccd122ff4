package stuff.ast.loose

import stuff.ast.core.Core

/**
  * Expressions of loose systems: identifiers and literals are leaves of the core trees.
  */
trait LooseCore extends Core {

  trait IdentLike extends Expr

  trait LitLike extends Expr

}

object LooseCore extends LooseCore
