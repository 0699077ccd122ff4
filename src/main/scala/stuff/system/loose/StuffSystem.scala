/*
 * Declares abstract element, definition and system types, plus a builder that registers
 * definitions by identifier and hands lookups to its map. Definitions are collected through add,
 * and the abstract get is left to produce the finished system, which serves lookups from its own
 * immutable map.
 */
package stuff.system.loose

import stuff.ast.loose.LooseCore

import scala.collection.immutable.HashMap
import scala.collection.mutable

trait StuffSystemT extends LooseCore {

  type definition <: Definition
  type stuffElement <: StuffElement
  type stuffSystem <: StuffSystem
  type stuffSystemBuilder <: StuffSystemBuilder

  trait StuffObjective

  trait StuffResult

  trait StuffModel

  trait StuffElement

  /**
    * A system is composed of a list of Elements
    */
  trait StuffSystemBuilder {

    self:stuffSystemBuilder =>

    var _definitions:List[definition] = Nil
    val _definitionsMap:mutable.HashMap[IdentLike,definition] = new mutable.HashMap[IdentLike,definition]()

    def definitions:List[definition] = _definitions

    def add(elem: stuffElement):stuffSystemBuilder = elem match {
      case d @ Definition(id) =>
        // The check runs before any mutation, so a duplicate id leaves the map and list unchanged.
        if (_definitionsMap.contains(id)) throw new Exception("multiple definition for " + id)
        _definitionsMap(id) = d
        // Prepending keeps the list in reverse order: adding a then b yields List(b, a).
        _definitions = d :: _definitions
        this
    }

    def add(elems: List[stuffElement]):stuffSystemBuilder = {
      // A duplicate stops the loop with an exception, but elements added before it stay
      // registered.
      for (e <- elems) add(e)
      this
    }

    def getDefinition(id:IdentLike):Option[definition] = {
      _definitionsMap.get(id)
    }

    def get:stuffSystem

  }

  abstract class Definition(val id:IdentLike) extends StuffElement

  object Definition {
    /**
     * Always returns Some, so this pattern matches every definition.
     */
    def unapply(d:definition):Option[(IdentLike)] = Some(d.id)
  }

  trait StuffSystem {

    self:stuffSystem =>

    val definitions:List[definition]
    val _definitionsMap: HashMap[IdentLike, definition]

    def getDefinition(id:IdentLike):Option[definition] = {
      _definitionsMap.get(id)
    }

  }

}
