package stuff.ast.loose

trait InitNode extends LooseCore {

  /**
    * The boolean identifier true at the first step only.
    */
  case object Init extends Leaf("Init") with IdentLike

}
