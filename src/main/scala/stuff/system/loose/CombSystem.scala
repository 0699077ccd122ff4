/*
 * Builds boolean combinational systems. A builder passes every element to its mixed-in
 * declaration, constraint, objective and usage builders, and also keeps each Def in its own list.
 * get then copies the collected state into a CombSystem. CombModel prints a variable assignment.
 * The builder's constructor adds the Init input, so Init is recorded before any element a caller
 * adds.
 */
package stuff.system.loose

import java.io.Writer
import scala.collection.immutable.{ HashMap => ImmutableHashMap }
import scala.collection.mutable.{ HashMap => MutableHashMap }
import stuff.ast.loose.{ BoolTypeNode, BoolLitNode, IdentNode, InitNode }

trait CombSystemT
  extends StuffSystemT
  with BoolTypeNode
  with BoolLitNode
  with IdentNode
  with InitNode
  with StuffSystemDeclarationsT
  with StuffSystemConstraintsT
  with StuffSystemProofObjectivesT
  with StuffSystemSatObjectivesT
  with StuffSystemIdentUsageT
{
  // StuffElement

  type stuffElement = StuffElement

  // Definitions

  type definition = Def

  case class Def(override val id: IdentLike, e: Expr) extends Definition(id)

  // CombModel

  abstract class CombModel(values: MutableHashMap[IdentLike, Option[LitLike]]) extends StuffModel
  {
    /**
     * Writes one "id : value" line per entry, with "-" for an entry that has no value. Lines come
     * out in the hash map's iteration order, not in the order entries were added.
     */
    def write(out: Writer): Unit =
    {
      for ((id, value) <- values.iterator)
      {
        out write (id toString)
        out write " : "
        value match {
          case None    => out write "-"
          case Some(x) => out write (x toString)
        }
        out write "\n"
      }
    }
  }

  // StuffSystem

  type stuffSystem = CombSystem

  abstract class CombSystem extends StuffSystem with Declarations with Constraints with ProofObjectives with SatObjectives with IdentUsage { this: stuffSystem =>
    val isOrdered: Boolean
    val combs: List[Def]
  }

  // StuffSystemBuilder

  type stuffSystemBuilder = CombSystemBuilder

  class CombSystemBuilder extends StuffSystemBuilder
    with DeclarationsBuilder
    with ConstraintsBuilder
    with ProofObjectivesBuilder
    with SatObjectivesBuilder
    with IdentUsageBuilder
  { this: stuffSystemBuilder =>

    private var _combs: List[Def] = Nil
    def combs = _combs

    override def add(elem: stuffElement): stuffSystemBuilder = {

      elem match {

        case c: Def =>
          // The Def still goes to the mixed-in builders, so they record it too; a duplicate
          // throws there, before combs changes.
          super.add(elem)
          // Prepending puts the newest Def first. get hands this list over without reversing it.
          _combs ::= c

        case _ =>
          super.add(elem)
      }

      this
    }

    def get: stuffSystem = new CombSystem {
      // Every system that get builds reports itself as unordered.
      val isOrdered = false
      val combs = _combs
      // Copies the maps into new immutable maps, so changes to the builder's maps after get do not
      // reach the returned system.
      val _identUsageMap = new ImmutableHashMap[IdentLike, UsageInfo]() ++ CombSystemBuilder.this._identUsageMap.iterator
      val _declarationsMap = new ImmutableHashMap[IdentLike, Declaration]() ++ CombSystemBuilder.this._declarationsMap.iterator
      val _definitionsMap = new ImmutableHashMap[IdentLike, Def]() ++ CombSystemBuilder.this._definitionsMap.iterator
      val definitions = CombSystemBuilder.this.definitions
      // These lists are reversed before they are handed over, while definitions, locals and combs
      // are passed as they stand.
      val satObjectives = CombSystemBuilder.this.satObjectives.reverse
      val proofObjectives = CombSystemBuilder.this.proofObjectives.reverse
      val inputs = CombSystemBuilder.this.inputs.reverse
      val locals = CombSystemBuilder.this.locals
      val outputs = CombSystemBuilder.this.outputs.reverse
      val constraints = CombSystemBuilder.this.constraints.reverse
    }

    // Constructor: every system starts with the boolean Init input

    add(In(Init, BoolType))
  }
}
