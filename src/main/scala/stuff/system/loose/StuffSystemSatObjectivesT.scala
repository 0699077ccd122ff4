/*
 * Defines satisfiability objectives: expressions whose status is Indet, Sat or Unsat, each
 * gathering analysis results. SatObjectivesBuilder is stackable in the same way as the
 * proof-objective builder. Its add takes SatObjective elements into its own list and passes the
 * rest down through super.add, which the builder it is mixed over must supply. The finished system
 * holds them in satObjectives.
 */
package stuff.system.loose

trait StuffSystemSatObjectivesT
  extends StuffSystemT
{
  type stuffSystemBuilder <: StuffSystemBuilder
  type stuffSystem <: StuffSystem
  type stuffElement <: StuffElement
  type stuffObjective <: StuffObjective
  type stuffResult <: StuffResult
  type definition <: Definition

  // //////////////////////////////////////////////////////////////////////

  object SatObjectiveStatus extends Enumeration {
    type SatObjectiveStatus = Value
    val Indet, Sat, Unsat = Value
  }

  case class SatObjective(e: Expr)
    extends StuffElement with StuffObjective
  {
    /**
     * Starts as Indet; no code here sets Sat or Unsat.
     */
    var status: SatObjectiveStatus.SatObjectiveStatus  = SatObjectiveStatus.Indet
    // analysis
    var analysisResults: List[StuffResult] = Nil
    /**
     * New results go to the front, so after adding r1 and then r2 the list is r2, r1.
     */
    def addResult(result: StuffResult): Unit = { analysisResults = result :: analysisResults }
  }

  // //////////////////////////////////////////////////////////////////////

  trait SatObjectives
    extends StuffSystem
  {
    this: stuffSystem =>

    val satObjectives: List[SatObjective]
  }

  // //////////////////////////////////////////////////////////////////////

  trait SatObjectivesBuilder
    extends StuffSystemBuilder
  {
    this: stuffSystemBuilder =>

    private var _satObjectives: List[SatObjective] = Nil
    /**
     * Resets just the collected sat objectives and leaves other collected elements alone.
     */
    def clearSatObjectives: Unit = _satObjectives = Nil
    def satObjectives: List[SatObjective] = _satObjectives

    // Sat objectives are collected here; other elements go to the next builder in the stack
    abstract override def add(elem: stuffElement): stuffSystemBuilder = {
      elem match {
        case e: SatObjective =>
          // Adding a, then b leaves satObjectives as b, a; duplicates are not filtered out.
          _satObjectives = e :: _satObjectives
        case _ =>
          super.add(elem)
      }
      // The result of super.add is dropped; the caller always gets this builder back.
      this
    }
  }
}
