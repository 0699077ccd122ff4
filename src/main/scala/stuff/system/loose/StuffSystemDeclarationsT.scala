/*
 * Adds input, local and output declarations to a stuff system and its builder. The builder's add
 * takes In and Loc elements, records each in one id-keyed map, and hands any other element to the
 * next add in the trait stack. The built system offers the same lists and lookup over an immutable
 * map.
 */
package stuff.system.loose

import stuff.ast.core.Core._
import stuff.ast.loose.LooseCore._
import scala.collection.immutable.HashMap

trait StuffSystemDeclarationsT extends StuffSystemT {
  type stuffSystemBuilder <: StuffSystemBuilder
  type stuffSystem <: StuffSystem
  type stuffElement <: StuffElement

  /**
   * Common base for In and Loc, so both kinds share one id namespace in the declarations map.
   */
  abstract class Declaration(val id:IdentLike,val t:TypeExpr) extends StuffElement
  case class In(override val id:IdentLike,override val t:TypeExpr) extends Declaration(id,t)
  case class Loc(override val id:IdentLike,override val t:TypeExpr) extends Declaration(id,t)
  case class Out(e:Expr) extends StuffElement

  trait Declarations extends StuffSystem {
    this : stuffSystem => 
    val _declarationsMap:HashMap[IdentLike,Declaration]
    val inputs:List[In]
    val locals:List[Loc]
    /**
     * Yields all inputs first, then all locals.
     */
    def declarations : Iterator[Declaration] = inputs.iterator ++ locals.iterator
    val outputs:List[Out]
    def getDeclaration(id:IdentLike):Option[Declaration] = _declarationsMap.get(id)
  }

  trait DeclarationsBuilder extends StuffSystemBuilder {
    this:stuffSystemBuilder =>
    
    var _inputs:List[In] = Nil
    var _locals:List[Loc] = Nil
    var _outputs:List[Out] = Nil
    val _declarationsMap:collection.mutable.HashMap[IdentLike,Declaration] = new collection.mutable.HashMap[IdentLike,Declaration] 
    def inputs:List[In] = _inputs
    def locals:List[Loc] = _locals
    def declarations : Iterator[Declaration] = inputs.iterator ++ locals.iterator
    def outputs:List[Out] = _outputs
    def getDeclaration(id:IdentLike):Option[Declaration] = _declarationsMap.get(id)
    abstract override def add(elem:stuffElement):stuffSystemBuilder = {
      elem match {
        // An id already used by any In or Loc throws before anything is stored. Prepending keeps
        // the lists newest first, so adding a then b gives List(b, a).
        case i@In(id,t) => { if (_declarationsMap.contains(id)) throw new Exception("multiple declaration for " + id); _declarationsMap(id)=i; _inputs = i::_inputs }
        case l@Loc(id,t) => { if (_declarationsMap.contains(id)) throw new Exception("multiple declaration for " + id); _declarationsMap(id)=l; _locals = l::_locals }
        // Outputs carry no id, so they are never checked for duplicates.
        case o@Out(e) => { _outputs = o::_outputs }
        case _ => super.add(elem)
      }
      this
    }
    
  }
}
