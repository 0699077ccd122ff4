/*
 * Defines proof objectives: expressions whose status is Indet, Valid or Falsifiable, each holding
 * its analysis results. The builder is a stackable trait. Its add keeps ProofObjective elements in
 * a private list and hands every other element to super.add, so it must be mixed over a concrete
 * builder. The built system exposes the objectives as a plain list.
 */
package stuff.system.loose

trait StuffSystemProofObjectivesT
  extends StuffSystemT
{
  type stuffSystemBuilder <: StuffSystemBuilder
  type stuffSystem <: StuffSystem
  type stuffElement <: StuffElement

  // //////////////////////////////////////////////////////////////////////

  object ProofObjectiveStatus extends Enumeration {
    type ProofObjectiveStatus = Value
    val Indet, Valid, Falsifiable = Value
  }

  case class ProofObjective(e: Expr)
    extends StuffElement with StuffObjective
  {
    /**
     * Every objective starts as Indet; nothing in this code moves it to another status.
     */
    var status: ProofObjectiveStatus.ProofObjectiveStatus  = ProofObjectiveStatus.Indet
    // analysis
    var analysisResults: List[StuffResult] = Nil
    /**
     * Prepends, so analysisResults lists the newest result first.
     */
    def addResult(result: StuffResult): Unit = { analysisResults = result :: analysisResults }
  }

  // //////////////////////////////////////////////////////////////////////

  trait ProofObjectives
    extends StuffSystem
  {
    this: stuffSystem =>

    val proofObjectives: List[ProofObjective]
  }

  // //////////////////////////////////////////////////////////////////////

  trait ProofObjectivesBuilder
    extends StuffSystemBuilder
  {
    this: stuffSystemBuilder =>

    private var _proofObjectives: List[ProofObjective] = Nil
    /**
     * Empties only this builder's objective list; elements passed on to other builders keep their
     * places.
     */
    def clearProofObjectives: Unit = _proofObjectives = Nil
    def proofObjectives: List[ProofObjective] = _proofObjectives

    // Proof objectives are collected here; other elements go to the next builder in the stack
    abstract override def add(elem: stuffElement): stuffSystemBuilder = {
      elem match {
        case e: ProofObjective =>
          // Prepending means proofObjectives yields them newest first, and adding the same
          // objective twice keeps both entries.
          _proofObjectives = e :: _proofObjectives
        case _ =>
          super.add(elem)
      }
      // Both branches return this builder and discard what super.add returned, so add calls can be
      // chained.
      this
    }

  }
}
